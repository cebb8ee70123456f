/*
 * Frames and XOR-ciphers provisioning messages for BLE writes and reassembles incoming frames.
 * crypt XORs bytes against a 256-entry table from a start index taken from rid and bmac, so
 * applying it twice restores the input. encodeRegular and encodeMtuAck encrypt first, then split
 * the result into sequenced packets. Reassembler collects one message's packets and decrypts once
 * a short packet ends it, so both sides must agree on mtu.
 */
package com.fentevel.sdk.core.ble.provisioning;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pure Java implementation of the provision 5.1 BLE codec.
 * Packet framing and encryption remain byte oriented and JVM testable.
 */
public final class ProvisioningV51Codec {
    public static final int PROTOCOL_TYPE = 4;
    public static final int TARGET_MTU = 500;
    public static final int MTU_ACK_CID = 30012;

    private static final int ATT_HEADER_SIZE = 3;
    private static final int REGULAR_FIRST_HEADER_SIZE = 3;
    private static final int REGULAR_NEXT_HEADER_SIZE = 2;
    private static final int ACK_CHUNK_SIZE = 18;

    // 256-byte key dictionary; fill in the device key values.
    private static final byte[] DICTIONARY = new byte[256];

    private ProvisioningV51Codec() {
    }

    /**
     * The start index is the low byte of rid XOR bmac and advances by one per byte, wrapping 255
     * to 0; e.g. rid 0x12 and bmac 0x34 start at 0x26. Null input yields an empty array.
     */
    public static byte[] crypt(byte[] input, int rid, int bmac) {
        if (input == null) {
            return new byte[0];
        }
        byte[] output = new byte[input.length];
        int offset = (rid ^ bmac) & 0xff;
        for (int i = 0; i < input.length; i++) {
            output[i] = (byte) (input[i] ^ DICTIONARY[offset]);
            offset = (offset + 1) & 0xff;
        }
        return output;
    }

    /**
     * Example at mtu 23 (limit 20): 40 bytes become packets of 20, 20 and 7 bytes carrying 17, 18
     * and 5; 35 bytes fill two 20-byte packets plus a 2-byte terminator. Empty or null input still
     * yields one header-only 3-byte packet. Sequence numbers are stored as one byte and wrap after
     * 255.
     */
    public static List<byte[]> encodeRegular(byte[] plainText, int mtu, int sid, int rid, int bmac) {
        byte[] encrypted = crypt(plainText, rid, bmac);
        int packetLimit = attPayloadLimit(mtu);
        int offset = 0;
        int seq = 1;
        List<byte[]> packets = new ArrayList<byte[]>();

        // Only the first packet carries rid, so it has one byte less room for data than the
        // packets that follow.
        int firstLength = Math.min(encrypted.length, packetLimit - REGULAR_FIRST_HEADER_SIZE);
        byte[] first = new byte[firstLength + REGULAR_FIRST_HEADER_SIZE];
        first[0] = (byte) sid;
        first[1] = (byte) seq++;
        first[2] = (byte) rid;
        System.arraycopy(encrypted, 0, first, REGULAR_FIRST_HEADER_SIZE, firstLength);
        packets.add(first);
        offset += firstLength;

        while (offset < encrypted.length) {
            int length = Math.min(encrypted.length - offset, packetLimit - REGULAR_NEXT_HEADER_SIZE);
            byte[] packet = new byte[length + REGULAR_NEXT_HEADER_SIZE];
            packet[0] = (byte) sid;
            packet[1] = (byte) seq++;
            System.arraycopy(encrypted, offset, packet, REGULAR_NEXT_HEADER_SIZE, length);
            packets.add(packet);
            offset += length;
        }

        // When the last packet fills the payload limit, an empty terminator
        // packet marks the end of the message.
        if (!packets.isEmpty()
                && packets.get(packets.size() - 1).length == packetLimit) {
            packets.add(new byte[]{(byte) sid, (byte) seq});
        }
        return packets;
    }

    /**
     * Unlike encodeRegular, the cipher random travels as the first payload byte, chunks are a
     * fixed 18 bytes whatever the MTU, and each header is packetRandom plus sequence. Example: 35
     * plaintext bytes make a 36-byte payload, two 20-byte packets and a terminator, since 36 is a
     * multiple of 18.
     */
    public static List<byte[]> encodeMtuAck(byte[] plainText, int packetRandom, int cipherRandom, int bmac) {
        byte[] encrypted = crypt(plainText, cipherRandom, bmac);
        byte[] ackPayload = new byte[encrypted.length + 1];
        ackPayload[0] = (byte) cipherRandom;
        System.arraycopy(encrypted, 0, ackPayload, 1, encrypted.length);

        List<byte[]> packets = new ArrayList<byte[]>();
        int seq = 1;
        int offset = 0;
        while (offset < ackPayload.length) {
            int length = Math.min(ACK_CHUNK_SIZE, ackPayload.length - offset);
            byte[] packet = new byte[length + REGULAR_NEXT_HEADER_SIZE];
            packet[0] = (byte) packetRandom;
            packet[1] = (byte) seq++;
            System.arraycopy(ackPayload, offset, packet, REGULAR_NEXT_HEADER_SIZE, length);
            packets.add(packet);
            offset += length;
        }
        if (ackPayload.length % ACK_CHUNK_SIZE == 0) {
            packets.add(new byte[]{(byte) packetRandom, (byte) seq});
        }
        return packets;
    }

    /**
     * Never below 20, so MTUs under 23 still allow 20-byte packets, and there is no upper cap.
     */
    public static int attPayloadLimit(int mtu) {
        return Math.max(20, mtu - ATT_HEADER_SIZE);
    }

    /**
     * Holds one partial message; packets of two interleaved messages fed to one instance would
     * reset each other.
     */
    public static final class Reassembler {
        private final ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        private int sid = -1;
        private int rid = -1;
        private int expectedSeq = 1;

        public synchronized byte[] accept(byte[] packet, int mtu, int bmac) {
            if (packet == null || packet.length < REGULAR_NEXT_HEADER_SIZE) {
                return null;
            }
            int packetSid = packet[0] & 0xff;
            int seq = packet[1] & 0xff;
            int bodyOffset;
            // Sequence 1 always starts a new message, discarding any partial one, and must carry
            // the 3-byte header with rid.
            if (seq == 1) {
                if (packet.length < REGULAR_FIRST_HEADER_SIZE) {
                    reset();
                    return null;
                }
                encrypted.reset();
                sid = packetSid;
                rid = packet[2] & 0xff;
                expectedSeq = 2;
                bodyOffset = REGULAR_FIRST_HEADER_SIZE;
            } else {
                // A different sid, no first packet yet, or an out-of-order sequence drops the
                // whole message; the sender must restart at sequence 1.
                if (sid != packetSid || rid < 0 || seq != expectedSeq) {
                    reset();
                    return null;
                }
                // Wraps like the encoder's one-byte sequence, so 255 is followed by 0.
                expectedSeq = (expectedSeq + 1) & 0xff;
                bodyOffset = REGULAR_NEXT_HEADER_SIZE;
            }

            if (packet.length > bodyOffset) {
                encrypted.write(packet, bodyOffset, packet.length - bodyOffset);
            }

            // A packet shorter than the limit, such as the 2-byte terminator, completes the
            // message; full-size packets mean more follow. Decryption uses the rid from the first
            // packet.
            if (packet.length < attPayloadLimit(mtu)) {
                byte[] result = crypt(encrypted.toByteArray(), rid, bmac);
                reset();
                return result;
            }
            return null;
        }

        public synchronized void reset() {
            encrypted.reset();
            sid = -1;
            rid = -1;
            expectedSeq = 1;
        }
    }

    /**
     * Test-only access; returns a copy of the dictionary.
     */
    static byte[] dictionaryForTests() {
        // Returns a copy, so callers cannot alter the table used by crypt.
        return Arrays.copyOf(DICTIONARY, DICTIONARY.length);
    }
}
