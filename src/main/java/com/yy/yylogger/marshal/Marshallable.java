/*
 * Builds and reads little-endian binary data in a ByteBuffer whose position is the single cursor
 * for both writing and reading. Each put method first calls ensureCapacity, which swaps in a
 * larger copy when room runs short, while the get methods read at the position without checks.
 * toBytes copies out what has been written, and fromBytes wraps an array for decoding. Strings
 * carry a 16-bit length prefix.
 */
package com.yy.yylogger.marshal;

import com.yy.platform.baseservice.YYServiceCore;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Marshallable implements IProtoPacket {

    protected ByteBuffer buffer;

    public enum ELenType {
        E_SHORT,
        E_INT,
        E_NONE}

    public Marshallable() {
        int sufficientSize = 8192;
        buffer = ByteBuffer.allocate(sufficientSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] toBytes() {
        // Copies bytes 0 to position minus one. The get call moves the position back to where it
        // was, so writing can continue afterwards.
        byte[] data = new byte[buffer.position()];

        buffer.position(0);
        buffer.get(data);
        return data;
    }

    public void fromBytes(byte[] bytes) {
        // After wrapping, the position is 0, so the get methods decode from the start, and the
        // capacity equals the array length.
        buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public void putByte(byte b) {
        ensureCapacity(1);
        buffer.put(b);
    }

    public byte getByte() {
        return buffer.get();
    }

    public void putShort(short s) {
        ensureCapacity(2);
        buffer.putShort(s);
    }

    public short getShort() {
        return buffer.getShort();
    }

    public void putInt(int i) {
        ensureCapacity(4);
        buffer.putInt(i);
    }

    public int getInt() {
        return buffer.getInt();
    }

    public void putString16(String str) {
        if (str == null) {
            ensureCapacity(2);
            buffer.putShort((short) 0);
        } else {
            ensureCapacity(2 + str.getBytes().length);
            // The layout is a two-byte little-endian length followed by the raw bytes, so "ab"
            // takes four bytes. A null string writes only a zero length and reads back as an empty
            // string.
            buffer.putShort((short) str.getBytes().length);
            if (str.getBytes().length > 0)
                buffer.put(str.getBytes());
        }
    }

    public String getString16() {
        String strRet = "";
        int nLen = buffer.getShort() & 0xFFFF;

        // The length is unsigned (up to 65535 bytes) and the bytes are UTF-8, Android's default
        // charset that putString16 writes. A length of 0 yields "".
        if (nLen >= 0) {
            byte[] strBuf = new byte[nLen];
            buffer.get(strBuf);
            try {
                strRet = new String(strBuf, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                YYServiceCore.log("popString16 ex:" + e.getMessage());
            }
        }
        return strRet;
    }

    //expand the backing byte buffer if it does not have enough spare capacity
    //After the expansion, the new buffer will have minimum_increment spare bytes
    private void ensureCapacity(int minIncrement) {
        if (buffer.capacity() - buffer.position() < minIncrement) {
            // Passes only the shortfall. At position 8190 of 8192, a putInt needs 4 bytes but has
            // 2 spare, so expand(2) doubles the capacity to 16384.
            expand(minIncrement - (buffer.capacity() - buffer.position()));
        }
    }

    private void expand(int minIncrement) {
        int currCapacity = buffer.capacity();
        if (currCapacity == 0) {
            YYServiceCore.log("capacity size=0");
            return;
        }
//Increments at least 'minIncrement'. Doubles the capacity if 'minIncrement' does not exceed the current capacity.
        int newSize = minIncrement > currCapacity ? currCapacity + minIncrement
                : 2 * currCapacity;
        ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
        newBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Setting the limit to the written length before rewinding makes put copy just the written
        // bytes, and it leaves the new buffer's position where the old one was.
        buffer.limit(buffer.position());
        buffer.position(0);
        newBuffer.put(buffer);
        buffer = newBuffer;
        YYServiceCore.log("prev capacity=" + currCapacity + ",min increment="
                + minIncrement + ",pos=" + buffer.position() + ",capacity=" + buffer.capacity());

    }
}
