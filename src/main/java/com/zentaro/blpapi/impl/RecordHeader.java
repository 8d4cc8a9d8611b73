/*
 * Six unsigned 32-bit values describing a block of records, held in long fields and written or
 * read as six ints in one fixed order. writeTo and readFrom use the same order, so a header
 * written by one reads back through the other.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.Unsigned;

import java.io.IOException;

public class RecordHeader implements Encodable2 {
    public void setFirstTime(long firstTime) {
    	this.firstTime = Unsigned.checkUnsignedInt(firstTime);
	}

	public void setLastTime(long lastTime) {
	  this.lastTime = Unsigned.checkUnsignedInt(lastTime);
	}

	public void writeTo(DataWriter output) throws IOException {
	  output.writeInt(Unsigned.longToUnsignedInt(firstTime));
	  output.writeInt(Unsigned.longToUnsignedInt(recordSize));
	  output.writeInt(Unsigned.longToUnsignedInt(firstRecordIndex));
	  output.writeInt(Unsigned.longToUnsignedInt(blockSize));
	  output.writeInt(Unsigned.longToUnsignedInt(lastRecordIndex));
	  output.writeInt(Unsigned.longToUnsignedInt(lastTime));
  }

	public void readFrom(ByteBufferReader input) throws IOException {
	  // Read as unsigned, so values above Integer.MAX_VALUE stay positive.
	  firstTime = Unsigned.intToUnsignedLong(input.readInt());
	  recordSize = Unsigned.intToUnsignedLong(input.readInt());
	  firstRecordIndex = Unsigned.intToUnsignedLong(input.readInt());
	  blockSize = Unsigned.intToUnsignedLong(input.readInt());
	  lastRecordIndex = Unsigned.intToUnsignedLong(input.readInt());
	  lastTime = Unsigned.intToUnsignedLong(input.readInt());
	}

  private long firstTime;
	/**
	 * These defaults hold only until readFrom overwrites them; this class has no setter for
	 * recordSize, blockSize or the two indexes.
	 */
	private long recordSize = 24L;
	private long firstRecordIndex;
	private long blockSize = 256L;
	private long lastRecordIndex;
	private long lastTime;
}
