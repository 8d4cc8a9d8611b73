package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * Parses the header of a message and gives access to its body.
 */
public class MessageHeader   {

	private ByteBufferReader buffer = new ByteBufferReader(null);
	private PayloadEncoding		type; 		// BER, SCHEMA, etc
	private int bodyStart; 		// This is the offset from start the buffer to the start of the body
	private int bodyLength; 		// the length of the body
	private boolean extended;
	private ElementIterator extension;

	public MessageHeader(ByteBufferReader buffer, int length) throws IOException {
		parseHeader(buffer,length);
	}

	public ByteBufferReader resetBuffer() {
		try {
			buffer.seek(0L, bodyStart);
		} catch (IOException e) {
			throw new RuntimeException("Error in resetSchemaBasedTickData()");
		}
		return buffer;
	}

  	public int getBodyLength() {
		return bodyLength;
	}

	public PayloadEncoding getType() {
		return type;
	}

	public boolean isExtended() {
		return extended;
	}

	public ElementIterator getExtension() {
		return extension;
	}
	public void parseHeader(ByteBufferReader buffer, int length)  throws IOException
	{
		int messageEnd = buffer.position() + length;

		// peekByte does not advance, so the header byte is still consumed below, either as part of
		// readInt or by readByte.
		byte headerSize = (byte) buffer.peekByte(); // 1 byte of header size

		// get the type from the 4 LSB in the first nibble
		type = PayloadEncoding.fromCode(headerSize & 0x0F);

		// check if the MSB is set, if so, the message has an extended header
		extended = (headerSize & ~0x7F) == -128;
		if (extended)
			bodyLength = (buffer.readInt() & 0x00FFFFFF) - 3 - 1; // subtract 3 bytes for BODYLEN, 1 byte for HEADER_LEN
		else
		{

			buffer.readByte();
			// The short form has only the 1-byte header, so a length of 20 gives a body of 19.
			bodyLength = length - 1;
		}
 		bodyStart = buffer.position();
 		// The duplicate shares the bytes but keeps its own position, so resetBuffer can return to
 		// the body start while the caller's reader moves past the body.
 		ByteBuffer bodyBytes = buffer.getByteBuffer().duplicate();
 		this.buffer.setByteBuffer(bodyBytes);
 		buffer.skip(bodyLength);

		if (extended) {
			// The extension is whatever follows the body. With length 30 and body 12, it is 14
			// bytes long.
			int extensionLength = length - bodyLength - 3 - 1; // subtract 3 bytes for BODYLEN, 1 byte for HEADER_LEN
			// An existing iterator is reopened rather than replaced when the header is parsed
			// again.
			if (extension  == null)
				extension = new ElementIterator(buffer, extensionLength, messageEnd);
			else
				extension.open(buffer, extensionLength, messageEnd);
		}
	}

}
