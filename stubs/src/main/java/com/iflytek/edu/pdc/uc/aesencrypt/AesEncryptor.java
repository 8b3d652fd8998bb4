/*
 * STAND-IN for the outside UC encryption library's AesEncryptor, which can't be had here. It does
 * real AES decryption (AES/ECB/PKCS5Padding over Base64 text). The key is not in the code: it is
 * read from the system property uc.aes.key, else the environment variable UC_AES_KEY, and must be
 * 16, 24 or 32 characters long.
 */
package com.iflytek.edu.pdc.uc.aesencrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    public static String aesDecrypt(String value, EncryptColumn column) {
        String key = System.getProperty("uc.aes.key", System.getenv("UC_AES_KEY"));
        if (key == null) {
            throw new IllegalStateException("no UC AES key set (uc.aes.key / UC_AES_KEY)");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("cannot decrypt " + column + " value", e);
        }
    }
}
