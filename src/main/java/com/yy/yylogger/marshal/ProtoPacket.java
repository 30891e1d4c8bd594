/*
 * Marshallable that reserves a ten-byte header ahead of the payload and fills that header in
 * toBytes.
 */
package com.yy.yylogger.marshal;

import java.nio.ByteOrder;

public class ProtoPacket extends Marshallable {


    private int sequence;

    private int length;

    private short version;

    public ProtoPacket() {
        super();
        this.sequence = 0;
        this.length = 0;
        this.version = 200;
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(4 + 4 + 2);
    }

    @Override
    public byte[] toBytes() {
        // The length counts the header too, so a 6-byte payload gives 16. Sequence and version
        // keep their constructor values of 0 and 200.
        this.length = buffer.position();
        buffer.putInt(0, this.length);
        buffer.putInt(4, this.sequence);
        buffer.putShort(8, this.version);
        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] buffer) {
        super.fromBytes(buffer);
    }


}
