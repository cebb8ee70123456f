/*
 * Unit tests of the advertisement walk, the XOR cipher, and the MAC and hex formatting in Utils,
 * using hand-built inputs.
 */
package com.fentevel.sdk.core.utils;

import static org.junit.Assert.*;

import com.fentevel.sdk.v5.model.ParsedAd;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class UtilsTest {

    @Test
    public void parseDataFindsTheManufacturerDataAndStopsAtPaddingOrOverrun() {
        // 02-01-06 and 03-09-4142 are skipped, 05-FF yields the four content bytes 46540304, and
        // the zero padding stops the walk.
        byte[] record = Utils.toBytes("020106" + "03094142" + "05FF46540304" + "0000000000");
        assertEquals("46540304", Utils.getHexBinString(Utils.parseData(record).getFf()));
        // Length 0x0A claims ten more bytes but only three remain, so the walk stops and ff stays
        // null.
        ParsedAd withoutFf = Utils.parseData(Utils.toBytes("020106" + "0AFF4654"));
        assertNull(withoutFf.getFf());
        assertNull(Utils.parseData(null));
    }

    @Test
    public void xorCipherUsesTheKeyBytesAndRoundTrips() {
        // "A" and "B" are 0x41 and 0x42, so key 41 41 gives 00 03 and key 41 42 gives 00 00.
        assertEquals("0003", Utils.xorEncrypt("AB", StandardCharsets.UTF_8, "4141"));
        assertEquals("0000", Utils.xorEncrypt("AB", StandardCharsets.UTF_8, "4142"));
        String cipher = Utils.xorEncrypt("{\"温度\":21}", StandardCharsets.UTF_8, "5A");
        // Lower-case hex decrypts as well, and a one-byte key repeats over multibyte UTF-8 text.
        assertEquals("{\"温度\":21}", Utils.xorDecrypt(cipher.toLowerCase(), StandardCharsets.UTF_8, "5A"));
    }

    @Test
    public void macsAreFormattedAndNormalized() {
        assertEquals("AA:BB:CC:DD:EE:FF", Utils.formatMac("AABBCCDDEEFF"));
        assertEquals("AABBCCDDEEFF", Utils.normalizeMac(" aa:bb-cc dd:ee:ff"));
        assertEquals("", Utils.normalizeMac(null));
        // The high nibble is masked after the shift, so the negative byte 0xFF still prints as FF.
        assertEquals("0AFF", Utils.getHexBinString(new byte[] {0x0A, (byte) 0xFF}));
    }
}
