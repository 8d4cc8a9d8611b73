/*
 * Encodes a string as a header, its zero-padded UTF-8 bytes and a 16-byte MD5 digest of the
 * unpadded bytes followed by the key. The 8-byte header holds 1, 0, 0, 0 and then the big-endian
 * size of the padded text plus the 16 digest bytes.
 */
package com.zentaro.blpapi.impl.infr.util;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Hasher implements Hasher {

    private byte[] key;
    private byte[] header;
    private MessageDigest md5;

    public Md5Hasher(byte[] key) {
        this.key = key;
        header = new byte[8];
        // bytes 0-3: 1, 0, 0, 0; bytes 4-7: big-endian encoded size
        header[3] = 0;
        header[2] = 0;
        header[1] = 0;
        header[0] = 1;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md5 = null;
        }
    }

    public byte[] hashString(String string) {

        // Without MD5 or UTF-8 support, an empty array is returned.
        if (md5 == null) {
            return new byte[0];
        }

        byte[] bytes = ByteUtil.toUtf8Bytes(string);
        if (bytes == null) {
            return new byte[0];
        }

        int length = bytes.length;
        // Rounds up to a multiple of four: 5 bytes give 8, so the buffer is 8 + 8 + 16 = 32 bytes
        // and the size field is 24.
        int encodedsize = length % 4 == 0 ? length : (length / 4 + 1) * 4;
        // Total size of encoded ByteString.
        byte[] buffer = new byte[encodedsize + 16 + header.length];
        for (int i = length; i < encodedsize; ++i) {
            // fill padding with zero
            buffer[i + header.length] = 0;
        }
        ByteUtil.writeInt(encodedsize + 16, header, 4);
        System.arraycopy(header, 0, buffer, 0, header.length);
        System.arraycopy(bytes, 0, buffer, header.length, length);
        md5.update(bytes);
        md5.update(key);
        try {
            md5.digest(buffer, encodedsize + header.length, 16);
        } catch (DigestException e) {
        }

        return buffer;
    }

}
