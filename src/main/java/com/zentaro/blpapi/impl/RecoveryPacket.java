/*
 * Builds a type 8 packet with four data words: a constant short 1, the mode's short code, then
 * three int parameters, which default to 0.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class RecoveryPacket extends PacketHeader {

    /**
     * ClientSplit is sent as 0 and ServerResubmit as 1; each code is narrowed to a short when the
     * constant is built.
     */
    public static enum Mode {
        ClientSplit(0), ServerResubmit(1);

        private Mode(int code) {
            this.code = (short) code;
        }

        public short getCode() {
            return code;
        }

        private final short code;
    }
    private Mode mode;
    private int param1;
    private int param2;
    private int param3;

    public RecoveryPacket(Mode mode) {
        this(mode, 0, 0, 0);
    }

    public RecoveryPacket(Mode mode, int param1, int param2, int param3) {
        super(8, 4);

        this.mode = mode;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    @Override
    public void writeTo(DataWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeShort(1);
        writer.writeShort(mode.getCode());
        writer.writeInt(param1);
        writer.writeInt(param2);
        writer.writeInt(param3);
    }

}
