/*
 * Callers build a Key once with getKey and pass it to encryptByKey and decryptByKey, and any
 * failure in these comes back wrapped in IllegalStateException.
 */
package iflytek.edu.bigdata.util.security;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具：任意长度的密钥串经SHA-256取前16字节得到AES-128密钥，密文为Base64文本。
 */
public final class AESEncryptUtil {

    public static final String ALGORITHM = "AES";

    private AESEncryptUtil() {
    }

    /**
     * 由密钥串得到AES密钥字节（16字节）
     */
    public static byte[] getByteKey(String key) {
        // The same key string always yields the same 16 bytes. A null key fails inside the try and
        // surfaces as IllegalStateException.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Key getKey(String key) {
        return new SecretKeySpec(getByteKey(key), ALGORITHM);
    }

    public static String encryptByKey(String data, Key key) {
        try {
            // Plain "AES" leaves the mode and padding to the provider default, so the other side
            // must use the same transformation.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("AES加密失败", e);
        }
    }

    public static String decryptByKey(String data, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Invalid Base64, a wrong key or bad padding all end in the IllegalStateException
            // below.
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("AES解密失败", e);
        }
    }
}
