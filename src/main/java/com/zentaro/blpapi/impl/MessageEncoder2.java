/*
 * Collects encoded elements into one DataWriter behind an 8-byte header that holds a version and
 * an element count. The constructor writes two zero ints to reserve that header. Each encode or
 * encodeBer call appends one element through the native or BER encoder and adds one to the count.
 * toBuffers fills in the header through writeHeaderInt before returning the buffers, so all
 * elements must be encoded before it is called.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * Encodes elements into a message payload preceded by a version and element count
 */
public class MessageEncoder2 {
  private ElementEncoder nativeEncoder;
  private BerElementEncoder berEncoder;

  private DataWriter output;

  /**
   * Nothing in this class changes it, so the header always carries 0.
   */
  private int version = 0;

  private int elementCount = 0;

  public MessageEncoder2() throws IOException {
    output = new DataWriter();
    output.setHeaderSize(8);

    nativeEncoder = new ElementEncoder();
    berEncoder = new BerElementEncoder();

    // Leave space for version and element count
    writePlaceholder();
  }

  /**
   * Two ints fill the 8-byte header size set in the constructor.
   */
  public void writePlaceholder() throws IOException {
    output.writeInt(0);
    output.writeInt(0);
  }

  public void finishHeader() throws IOException {
    output.writeHeaderInt(version);
    output.writeHeaderInt(elementCount);
    output.finish();
  }

  public int getElementCount() {
    return elementCount;
  }

  public void encode(int sourceId, int publisherId, int groupId, int eventFlags,
      E2Framing.E2ExtendedHeader extendedHeader,
      ElementImpl element) throws IOException {
    // Elements that are not native-encodable are cast to Request2, so anything else fails with a
    // ClassCastException.
    if (((TypeDefinition) element.typeDefinition()).isNativeEncodable()) {
      // element can be encoded with native encoder 
      nativeEncoder.populate(sourceId, publisherId, groupId,
          eventFlags, extendedHeader, element);
      nativeEncoder.writeTo(output);
      elementCount++;
    }
    else {
      // Request element cannot be encoded with native encoder, use ber
      encodeBer(sourceId, publisherId, groupId, eventFlags, extendedHeader,
          (Request2)element);
    }
  }
  
  public void encodeBer(int sourceId, int publisherId, int groupId, int eventFlags,
      E2Framing.E2ExtendedHeader extendedHeader,
      Request2 request) throws IOException {
    berEncoder.populate(sourceId, publisherId, groupId,
        eventFlags, PayloadEncoding.BER, extendedHeader, request);
    berEncoder.writeTo(output);
    elementCount++;
  }


  public ByteBuffer[] toBuffers() throws IOException {
    finishHeader();
    return output.getBuffers();
  }

  public int size() {
    return output.size();
  }
}
