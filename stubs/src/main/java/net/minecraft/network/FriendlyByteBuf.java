// Part of the host stand-in (stubs/): Minecraft's network buffer, a growable byte array with reader and writer index.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    /**
     * The stub keeps its own byte array, starting at 64 bytes and doubling when full, where the
     * real buffer wraps a Netty ByteBuf given to its constructor.
     */
    private byte[] bytes = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void put(byte b) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = b;
    }

    private byte take() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("Reading past the end: readerIndex " + readerIndex + ", writerIndex " + writerIndex);
        }
        return bytes[readerIndex++];
    }

    private byte[] take(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("Need " + length + " bytes, only " + readableBytes() + " readable");
        }
        byte[] out = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    private void put(byte[] data) {
        for (byte b : data) {
            put(b);
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        put((byte) value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = take();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        put(data);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        return take(length);
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Size failures throw IllegalArgumentException here. For strings that are too long, the
        // real buffer throws Netty's EncoderException when writing and DecoderException when
        // reading.
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        if (data.length > maxLength * 3L) {
            throw new IllegalArgumentException("String too big (was " + data.length + " bytes encoded, max " + maxLength * 3L + ")");
        }
        writeVarInt(data.length);
        put(data);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3L) {
            throw new IllegalArgumentException("The received encoded string buffer length is not allowed (" + length + " > " + maxLength * 3L + ")");
        }
        String s = new String(take(length), StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }
}
