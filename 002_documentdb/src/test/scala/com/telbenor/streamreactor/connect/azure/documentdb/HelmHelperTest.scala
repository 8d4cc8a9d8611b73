package com.telbenor.streamreactor.connect.azure.documentdb

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

/** Job 11: HelmHelper mixes into a class and, declaring no members, adds none to it. */
class HelmHelperTest {
  private class Chart(val name: String) extends HelmHelper

  @Test
  def mixesIntoAClassWithoutAddingMembers(): Unit = {
    val chart = new Chart("documentdb")
    assertTrue(chart.isInstanceOf[HelmHelper])
    assertEquals("documentdb", chart.name)
    val anonymous: HelmHelper = new Object with HelmHelper
    assertTrue(anonymous.isInstanceOf[HelmHelper])
    assertTrue(classOf[HelmHelper].isInterface)
    assertEquals(0, classOf[HelmHelper].getDeclaredMethods.length)
    assertEquals(0, classOf[HelmHelper].getDeclaredFields.length)
  }
}
