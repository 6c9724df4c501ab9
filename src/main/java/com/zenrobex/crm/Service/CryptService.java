/*
 * Makes and reads triple-DES tokens encoded as Base64. Coding joins action, usercode, logNo and
 * four random characters with commas, encrypts the result with a key taken from today's date, and
 * URL-encodes it. encrypt and decrypt mirror each other, but encrypt throws on failure while
 * decrypt returns "".
 */
package com.zenrobex.crm.Service;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptService {
    public static String Coding(String action, String usercode, int logNo) {
        Date today = new Date();
        // The key is the current date, such as 03/07/2024, so a token can only be read with that
        // same calendar day's key.
        String keyHour = new SimpleDateFormat("MM/dd/yyyy", new Locale("en", "UK")).format(today.getTime());

        // For action "view", usercode "u1" and logNo 5 this gives "view,u1,5," plus four random
        // characters; a comma inside a field would make the parts ambiguous.
        String str = action + "," + usercode + "," + logNo + "," + Utility.randomString(4);
        str = encrypt(str, true, keyHour);
        try {
            // Base64 output can contain '+', '/' and '=', which URLEncoder escapes so the token
            // fits in a query string.
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String encrypt(String value, boolean useHashing, String keyStr) {
        String result;
        try {
            byte[] toEncryptArray = value.getBytes((StandardCharsets.UTF_8));
            byte[] keyArray;
            // With hashing the key is the 16-byte MD5 digest; without it the raw UTF-8 bytes must
            // already be a key length the cipher accepts, or init fails.
            if (useHashing) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digestOfPassword = md.digest(keyStr.getBytes(StandardCharsets.UTF_8));

                keyArray = digestOfPassword;
            } else {
                keyArray = keyStr.getBytes(StandardCharsets.UTF_8);
            }

            // Padding fills out 8-byte blocks: 14 plaintext bytes become 16 cipher bytes, which
            // NO_WRAP Base64 turns into 24 characters.
            Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyArray, "DESede"));
            byte[] resultByte = cipher.doFinal(toEncryptArray);
            result = Base64.encodeToString(resultByte, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
        return result;
    }

    public static String decrypt(String message, boolean useHashing, String keyStr) {
        try {
            byte[] toDecryptArray = Base64.decode(message, Base64.NO_WRAP);
            byte[] keyArray;
            if (useHashing) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digestOfPassword = md.digest(keyStr.getBytes(StandardCharsets.UTF_8));
                keyArray = digestOfPassword;
            } else {
                keyArray = keyStr.getBytes(StandardCharsets.UTF_8);
            }

            Cipher cipher = Cipher.getInstance("DESEDE/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyArray, "DESede"));
            byte[] resultArray = cipher.doFinal(toDecryptArray);
            String str = new String(resultArray, StandardCharsets.UTF_8);
            return str;
        } catch (Exception e) {
            // Bad Base64, a wrong key or bad padding all give "", the same result as an empty
            // plaintext.
            return "";
        }
    }
}
