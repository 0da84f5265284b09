/*
 * Computes keyed SHA-1 digests of string lists, and plain MD5 digests, as lowercase hex.
 * hash_value flattens its list into one length-prefixed string and decodes the hex key with pack.
 * hmac builds the inner and outer padded keys from that key and hashes twice through sha1, which
 * renders each digest with byteToHex. No state is kept between calls.
 */
package com.talnotix.conceptlib.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;

import org.apache.commons.lang3.ArrayUtils;

public class Hash {

    /**
     * Each non-empty entry adds its length and then its text, and a null or empty entry adds "-",
     * so ["ab", null, "xyz"] becomes "2ab-3xyz".
     */
    public static String hash_value(ArrayList<String> data, String key) {
        String data_string = "";
        for (String d : data) {
            if (d != null && d.length() != 0) {
                data_string += d.length() + d;
            } else {
                data_string += "-";
            }
        }
        return hmac(data_string, pack(key));
    }

    private static String hmac(String data, byte[] _key) {
        byte[] key = _key;
        // Keys longer than the 64-byte SHA-1 block are replaced by their 20-byte digest, which
        // sha1 hex-encodes and pack decodes back to raw bytes.
        if (key.length > 64) {
            key = pack(sha1(key));
        }
        // Shorter keys are padded with zero bytes to exactly 64, so both XOR loops see a full
        // block.
        byte[] key_padding = new byte[64];
        System.arraycopy(key, 0, key_padding, 0, key.length);
        for (int i = key.length; i < 64; i++) {
            key_padding[i] = 0;
        }
        byte[] key_i_pad = new byte[64];
        for (int i = 0; i < key_padding.length; i++) {
            // The inner pad XORs each key byte with 0x36 and the outer pad below uses 0x5c, as in
            // the HMAC construction.
            byte xor = (byte) (key_padding[i] ^ 0x36);
            key_i_pad[i] = xor;
        }
        byte[] key_o_pad = new byte[64];
        for (int i = 0; i < key_padding.length; i++) {
            byte xor = (byte) (key_padding[i] ^ 0x5c);
            key_o_pad[i] = xor;
        }
        byte[] data_bytes = data.getBytes();

        byte[] key_i_pad_and_data_bytes = ArrayUtils.addAll(key_i_pad, data_bytes);
        // sha1 returns hex, so pack turns the inner digest back into its 20 raw bytes before it is
        // appended to the outer pad.
        byte[] packHash_key_i_pad_and_data = pack(sha1(key_i_pad_and_data_bytes));

        byte[] key_o_and_pack_key_i_and_data = ArrayUtils.addAll(key_o_pad, packHash_key_i_pad_and_data);
        String hash_value = sha1(key_o_and_pack_key_i_and_data);
        return hash_value;
    }

    /**
     * Decodes hex text into bytes: a digit at an even index gives the high nibble and the next odd
     * index gives the low nibble. The output holds inLength / 2 bytes, so "1f2" gives only 0x1f.
     */
    private static byte[] pack(String inputString) {
        int i, o, outLength;
        byte[] out;
        char ch;

        int inLength = inputString.length();
        char[] inCharacters = inputString.toCharArray();
        outLength = inLength / 2;
        out = new byte[outLength];

        int inByte = 0;
        int outByte = 0;

        for (i = 0, o = 0; i < inLength; i++) {
            ch = inCharacters[i];
            if (ch >= '0' && ch <= '9') {
                inByte = ch - '0';
            } else if (ch >= 'A' && ch <= 'F') {
                inByte = ch - 'A' + 10;
            } else if (ch >= 'a' && ch <= 'f') {
                inByte = ch - 'a' + 10;
            } else {
                // A non-hex character is skipped while nothing has been written yet. Once a byte
                // exists it ends decoding, and the array is returned with its unfilled tail left
                // zero.
                if (o != 0) {
                    return out;
                } else {
                    continue;
                }
            }
            if (i % 2 == 1) {
                out[o++] = (byte) ((outByte << 4) | inByte);
                outByte = 0;
            } else {
                outByte = inByte;
            }
        }
        return out;
    }

    private static String sha1(byte[] key) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest
                    .getInstance("SHA-1");
            crypt.reset();
            crypt.update(key);
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x prints a byte's unsigned value, so every byte becomes two characters, for
            // example -1 becomes "ff".
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }


    /**
     * Hashes given String with MD5 algorithm
     *
     * @param original Data to hash
     * @return Hex encoded hash, or an empty String if MD5 is unavailable
     */
    public static String md5(final String original) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md = null;
            e.printStackTrace();
        }

        String result;
        if (md != null) {
            md.update(original.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            result = sb.toString();
        } else {
            result = "";
        }
        return result;
    }
}
