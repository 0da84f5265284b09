/*
 * Compares the library's hash functions with known values. The keyed hash is checked against the
 * JDK's HmacSHA1 over the expected joined text, and MD5 against two fixed digests.
 */
package com.talnotix.conceptlib.security;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Expected values come from the JDK's own HmacSHA1 and the MD5 test suite of RFC 1321. */
public class HashTest {

    /**
     * HmacSHA1 of data with the hex-decoded key, returned as lowercase hex.
     */
    private static String jdkHmac(String data, String hexKey) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(hexKey), "HmacSHA1"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes()));
    }

    @Test
    public void hashValueIsHmacSha1OfTheLengthPrefixedJoin() throws Exception {
        String key = "0aff1234";
        // Each element joins as its length then its text, and null as a dash: ab, null, xyz give
        // 2ab-3xyz.
        assertEquals(jdkHmac("2ab-3xyz", key),
                Hash.hash_value(new ArrayList<>(Arrays.asList("ab", null, "xyz")), key));
    }

    @Test
    public void keysLongerThanTheBlockAreDigestedFirst() throws Exception {
        // 160 hex digits make an 80-byte key, longer than SHA-1's 64-byte block. The empty first
        // element joins as a dash.
        String key = "ab".repeat(80);
        assertEquals(jdkHmac("-5hello", key),
                Hash.hash_value(new ArrayList<>(Arrays.asList("", "hello")), key));
    }

    @Test
    public void md5MatchesRfc1321() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hash.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Hash.md5(""));
    }
}
