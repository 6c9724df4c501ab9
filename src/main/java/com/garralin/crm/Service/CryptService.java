/*
 * Encrypts and decrypts strings with Triple DES in ECB mode, carrying the ciphertext as Base64
 * text without line breaks. Both methods derive the key the same way, so a value decrypts only
 * with the same skey and doMD5 flag that encrypted it.
 */
package com.garralin.crm.Service;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptService {
    public static String encrypt(String value, boolean doMD5, String skey) {
        String encrypted = "";
        try {
            byte[] message = value.getBytes(Charset.forName("UTF-8"));
            // With doMD5 the key is the 16-byte MD5 digest of skey; otherwise the raw UTF-8 bytes
            // of skey are used, and their length must be one the provider accepts for DESede.
            byte[] key = doMD5 ? MessageDigest.getInstance("MD5").digest(skey.getBytes(Charset.forName("UTF-8"))) : skey.getBytes(Charset.forName("UTF-8"));

            Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS7Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            byte[] doFinal = cipher.doFinal(message);
            encrypted = Base64.encodeToString(doFinal, Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new IllegalStateException("Encryption failed", ex);
        }
        return encrypted;
    }

    public static String decrypt(String message, boolean doMD5, String skey) {
        String decrypted = "";
        try {
            byte[] data = Base64.decode(message, Base64.NO_WRAP);
            byte[] key = doMD5 ? MessageDigest.getInstance("MD5").digest(skey.getBytes(Charset.forName("UTF-8"))) : skey.getBytes(Charset.forName("UTF-8"));

            Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS7Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            byte[] plainTextBytes = cipher.doFinal(data);
            decrypted = new String(plainTextBytes, Charset.forName("UTF-8"));
        } catch (Exception ex) {

        }
        // Returns the empty string if decoding, key setup or decryption throws.
        return decrypted;
    }
}
