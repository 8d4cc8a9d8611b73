/*
 * Declares an empty trait; mixing it in adds no members or behaviour.
 */
package com.telbenor.streamreactor.connect.azure.documentdb

trait HelmHelper {
}
