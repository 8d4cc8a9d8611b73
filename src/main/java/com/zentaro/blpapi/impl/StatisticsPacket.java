/*
 * Carries thirteen int counters, starting with a version, as a bare 52-byte block with no
 * PacketHeader of its own. readFrom and writeTo walk the fields in the same order, so a field
 * added or moved must change both together. Only the pending and total counts have getters; the
 * rest are package-visible fields.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class StatisticsPacket implements Encodable2 {
    
    int version;
    int sentCount;
    int receivedCount;
    int errorCount;
    int dropCount;
    int retryCount;
    int timeoutCount;
    int pendingCount;
    int activeCount;
    int closedCount;
    int maxCount;
    int minCount;
    int totalCount;
    
    /**
     * Leaves every counter at 0 until readFrom fills them.
     */
    public StatisticsPacket() {
    }

    @Override
    public void readFrom(ByteBufferReader reader) throws IOException {
        version = reader.readInt();
        sentCount = reader.readInt();
        receivedCount = reader.readInt();
        errorCount = reader.readInt();
        dropCount = reader.readInt();
        retryCount = reader.readInt();
        timeoutCount = reader.readInt();
        pendingCount = reader.readInt();
        activeCount = reader.readInt();
        closedCount = reader.readInt();
        maxCount = reader.readInt();
        minCount = reader.readInt();
        totalCount = reader.readInt();
    }
    
    public int getPendingCount() {
        return pendingCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Writes no header, only the thirteen counters in declaration order.
     */
    @Override
    public void writeTo(DataWriter writer) throws IOException {
        writer.writeInt(version);
        writer.writeInt(sentCount);
        writer.writeInt(receivedCount);
        writer.writeInt(errorCount);
        writer.writeInt(dropCount);
        writer.writeInt(retryCount);
        writer.writeInt(timeoutCount);
        writer.writeInt(pendingCount);
        writer.writeInt(activeCount);
        writer.writeInt(closedCount);
        writer.writeInt(maxCount);
        writer.writeInt(minCount);
        writer.writeInt(totalCount);
    }
}
