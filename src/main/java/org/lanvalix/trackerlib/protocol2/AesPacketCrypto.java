/*
 * Builds 16-byte AES keys and decrypts packet payloads with AES in ECB mode without padding.
 * buildKey fills a 16-byte array with an ASCII prefix followed by the octets of a colon-separated
 * MAC string, and that array can be passed as the key to decryptWithKey. decryptWithDefaultKey
 * runs the same decryption with the shared public defaultKey array. That array is the only state
 * the class keeps between calls.
 */
package org.lanvalix.trackerlib.protocol2;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final public class AesPacketCrypto {
    /**
     * Read on every call to decryptWithDefaultKey, so reassigning it or changing its contents
     * affects all later decryptions.
     */
    public static byte[]  defaultKey= {
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16),
            (byte) Integer.parseInt("00", 16)
    };
    /**
     *
     * @param strMac colon-separated hex bytes
     *
     * @return byte array, with 16 elements
     */
    public static byte[] buildKey(String strMac) {
        byte[] bytesHed;
        byte[] bytes16;

        // Java zero-fills new arrays, so if the MAC string has fewer than six octets, the last
        // bytes of the key stay zero.
        bytes16 = new byte[16];
        bytesHed = "HKBRACELET".getBytes(Charset.forName("US-ASCII"));

        int i;
        // The prefix is 10 ASCII bytes, so i ends at 10, and the MAC octets fill indices 10 to 15.
        for (i = 0; i < bytesHed.length; i++) {
            bytes16[i] = bytesHed[i];
        }

        // More than six parts overflow the array with ArrayIndexOutOfBoundsException, and a part
        // that is not hex throws NumberFormatException; for example "AA" parses to 170 and casts
        // to byte -86.
        for (String k : strMac.split(":")) {
            bytes16[i] = (byte)Integer.parseInt(k, 16);
            i++;
        }

        return bytes16;
    }

    public static byte[] decryptWithDefaultKey(byte[] src) throws InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(defaultKey, "AES");
        // NoPadding means src must be a multiple of 16 bytes long, or doFinal throws
        // IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(src);
    }

    public static byte[] decryptWithKey(byte[] src, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key must be 16, 24 or 32 bytes long, or init throws InvalidKeyException; buildKey
        // output is 16 bytes.
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(src);
    }
}
