package com.telbenor.streamreactor.connect.azure.documentdb

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/** Job 11: HelmHelper mixes into a class and, declaring no members, adds none to it. */
class HelmHelperTest {
  @Test
  def mixesIntoAClassWithoutAddingMembers(): Unit = {
    val mixed: HelmHelper = new Object with HelmHelper
    assertTrue(mixed.isInstanceOf[HelmHelper])
    assertTrue(classOf[HelmHelper].isInterface)
    assertEquals(0, classOf[HelmHelper].getDeclaredMethods.length)
    assertEquals(0, classOf[HelmHelper].getDeclaredFields.length)
  }
}
