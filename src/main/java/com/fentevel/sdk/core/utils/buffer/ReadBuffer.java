/*
 * Reads big-endian values from a byte array, front to back from the given offset.
 */
package com.fentevel.sdk.core.utils.buffer;

public class ReadBuffer {
    private final byte[] buffer;
    private int position;

    public ReadBuffer(byte[] buffer, int offset) {
        this.buffer = buffer;
        this.position = offset;
    }

    public short readShort() {
        short value = (short) (((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xFF));
        position += 2;
        return value;
    }
}
