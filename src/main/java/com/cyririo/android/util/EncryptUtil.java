package com.cyririo.android.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of the synchronization token (TokenGenerator). AES-128 in ECB mode with
 * PKCS#5 padding, so one plain text always gives the same cipher text; the key is the first 16
 * bytes of the SHA-256 of KEY_SEED. The token travels as the hex form of the cipher text, and
 * decrypt takes that hex form back to the plain text, so whoever shares this class can read a
 * token.
 */
public class EncryptUtil {

    private static final String KEY_SEED = "SynchronizationToken";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] encrypt(String plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        return cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param hexCipherText the cipher text as convertToHex wrote it
     */
    public static String decrypt(String hexCipherText) throws GeneralSecurityException {
        byte[] data = new byte[hexCipherText.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hexCipherText.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey());
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String convertToHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static SecretKeySpec getKey() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
