/*
 * Holds an id together with its read callback, a flag and an attachment. The constructor sets the
 * attachment to null, and flag keeps the Java default of false.
 */
package com.zentaro.blpapi.impl;

final class PendingEntry {

    public int id;
    public Connection.ReadCallback callback;
    public boolean flag;
    public Object attachment;

    public PendingEntry(int id, Connection.ReadCallback callback) {
        this.id = id;
        this.callback = callback;
        attachment = null;
    }
}
