/*
 * Fixed-size byte buffer filled front to back, used to frame BLE packets.
 */
package com.fentevel.sdk.core.utils.buffer;

public class WriteBuffer {
    private final byte[] buffer;
    private int position;

    public WriteBuffer(int capacity) {
        this.buffer = new byte[capacity];
    }

    public void writeByte(int value) {
        buffer[position++] = (byte) value;
    }

    public void writeBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    public byte[] array() {
        return buffer;
    }
}
