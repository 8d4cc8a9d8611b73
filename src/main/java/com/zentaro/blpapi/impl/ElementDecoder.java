/*
 * Walks a flat list of entries in a buffer, decoding each entry's header and, depending on its
 * version, a numeric value and a nested element iterator. The constructor reads an offset and an
 * unsigned element count, then moves to the first entry. next moves forward until the count runs
 * out or an entry fails to read. One MessageHeader4 and one ElementIterator are reused for every
 * entry, so what getEntry and getSubIterator return changes on each advance. With skipValues set,
 * only headers are read.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class ElementDecoder {

    public ElementDecoder(ByteBufferReader reader) {
        this(reader, false);
    }

    public ElementDecoder(ByteBufferReader buffer, boolean skipValues) {
        this.skipValues = skipValues;
        this.buffer = buffer;
        // Read offset and element count
        try {
            // Both ints are read as unsigned, so a count with the top bit set is not treated as
            // negative.
            startOffset = com.zentaro.blpapi.impl.infr.util.Unsigned.intToUnsignedLong(this.buffer.readInt());
            numElements = com.zentaro.blpapi.impl.infr.util.Unsigned.intToUnsignedLong(this.buffer.readInt());
            position = this.buffer.position();
        }
        catch (IOException e) {
            // On a read failure the decoder stays invalid and entry is never created, so getEntry
            // returns null.
            valid = false;
            return;
        }
        
        index = 0;
        valid = (index < numElements);

        if (valid) {
            entry = new MessageHeader4();
            valid = advance();
        }
    }

    public boolean isValid() {
        return valid;
    }

    public MessageHeader4 getEntry() {
        // Returns null once iteration has ended or failed, rather than a stale entry.
        return valid ? entry : null;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public int size() {
        // Holds -1 unless the current entry had version 1 or 2 and values are not skipped.
        return intValue;
    }

    public ElementIterator getSubIterator() {
        return (valid && hasSubIterator) ? subIterator : null;
    }

    public boolean next() {
        // Once valid turns false it never becomes true again, and later calls keep returning
        // false.
        ++index;
        if (index >= numElements) {
            valid = false;
        }
        if (valid) {
            valid = advance();
            return valid;
        } else {
            return false;
        }
    }

    public ByteBufferReader getBuffer() {
        return buffer;
    }

    private boolean advance() {
        try {
            // Seeks from the previous entry's start by that entry's length, so each call lands on
            // the entry after the one read last. position then records the new start for the next
            // call and for setupSubIterator.
            buffer.seek(position, entry.length());
            position = buffer.position();
                
            resetEntry();
    
            entry.readFrom(buffer);
    
            // An entry that claims more payload than remains in the buffer ends iteration.
            if (entry.getPayloadLength() > buffer.available()) {
                return false;
            }
    
            if (skipValues)
                return true;
    
            // Version 0 has only a nested iterator, version 1 only a float and an int, and version
            // 2 both in that order; any other version is accepted with neither.
            switch (entry.getVersion()) {
            case 0:
                break;
            case 1:
                readNumericValue();
                return true;
            case 2:
                readNumericValue();
                break;
            default:
                return true;
            }
    
            setupSubIterator();
            // resetEntry cleared this flag, so an entry that returned before this point reports no
            // sub iterator.
            hasSubIterator = true;
            return true;
        } 
        catch (IOException e) {
            return false;
        }
    }

    private void readNumericValue() throws IOException {
        floatValue = buffer.readFloat();
        intValue = buffer.readInt();
    }

    private void setupSubIterator() {
        // Entry start plus entry length: an entry starting at 24 with length 64 ends at 88.
        int end = position + entry.length();
        // Reuses the iterator through open instead of allocating one per entry.
        if (null == subIterator) {
            subIterator = new ElementIterator(buffer,
                    entry.getPayloadLength(), end);
        } else {
            subIterator.open(buffer, entry.getPayloadLength(), end);
        }
    }

    private void resetEntry() {
        entry.reset();
        floatValue = -1.0f;
        intValue = -1;
        hasSubIterator = false;
    }

    private long startOffset;
    private long numElements;

    private boolean valid;

    private int index;

    // offset of the current entry in buffer
    private int position;
    private MessageHeader4 entry;

    private float floatValue;
    private int intValue;
    private ElementIterator subIterator;
    private boolean hasSubIterator;
    private ByteBufferReader buffer;

    private boolean skipValues;
}
