/*
 * Byte and text helpers of the BLE protocol: walking an advertisement's AD structures, hex
 * conversion, MAC formatting, and the XOR cipher the devices use on the data and provisioning
 * channels (each byte XOR the key bytes given in hex, the key repeating over the text).
 */
package com.fentevel.sdk.core.utils;

import com.fentevel.sdk.v5.model.ParsedAd;

import java.nio.charset.Charset;
import java.util.Locale;

public class Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    /**
     * Walks the AD structures (length, type, content) of a scan record and keeps the content of
     * the manufacturer-specific one (type 0xFF). A zero length, as in the zero padding of a raw
     * scan record, or a structure running past the end stops the walk.
     */
    public static ParsedAd parseData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ParsedAd ad = new ParsedAd();
        int offset = 0;
        while (offset < scanRecord.length) {
            int length = scanRecord[offset] & 0xFF;
            if (length == 0 || offset + 1 + length > scanRecord.length) {
                break;
            }
            if ((scanRecord[offset + 1] & 0xFF) == 0xFF) {
                ad.setFf(subByte(scanRecord, offset + 2, length - 1));
            }
            offset += 1 + length;
        }
        return ad;
    }

    public static byte[] subByte(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    /** Upper-case hex without separators. */
    public static String getHexBinString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String toHex(byte[] bytes) {
        return getHexBinString(bytes);
    }

    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF". */
    public static String formatMac(String mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return sb.toString();
    }

    /** null gives ""; colons, hyphens and blanks are dropped and the rest upper-cased. */
    public static String normalizeMac(String mac) {
        if (mac == null) {
            return "";
        }
        return mac.replaceAll("[:\\-\\s]", "").toUpperCase(Locale.ROOT);
    }

    /** Encrypts the text in the given charset and returns the cipher bytes as hex. */
    public static String xorEncrypt(String plain, Charset charset, String keyHex) {
        return getHexBinString(xor(plain.getBytes(charset), toBytes(keyHex)));
    }

    /** Decrypts cipher bytes given as hex back into text of the given charset. */
    public static String xorDecrypt(String hex, Charset charset, String keyHex) {
        return new String(xor(toBytes(hex), toBytes(keyHex)), charset);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }
}
