/*
 * Encrypts text with DES in CBC mode under a string key and iv and returns it as Base64.
 */
package com.quanotro.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtils {

    /**
     * DES/CBC/PKCS5Padding with the first 8 UTF-8 bytes of the key and an 8-byte iv, as Base64
     * text.
     */
    public static String encode(String key, String text, String iv) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // A key shorter than 8 bytes makes DESKeySpec throw InvalidKeyException, and an iv that is
        // not exactly 8 bytes makes init throw InvalidAlgorithmParameterException.
        cipher.init(Cipher.ENCRYPT_MODE,
                factory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // Base64.DEFAULT output contains line breaks; the tests decode it with the same flag.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
