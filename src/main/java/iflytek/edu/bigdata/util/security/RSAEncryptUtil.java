/*
 * Encrypts text of any length with a Base64 public key, one PKCS#1-padded block at a time.
 */
package iflytek.edu.bigdata.util.security;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA公钥加密：明文按块（密钥字节数-11）分段加密，各段密文依次拼接后Base64编码。
 */
public final class RSAEncryptUtil {

    public static final String ALGORITHM = "RSA";

    private RSAEncryptUtil() {
    }

    /**
     * @param data      明文
     * @param publicKey Base64编码的X.509公钥
     */
    public static String encodeRSA(String data, String publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key gives 256 - 11 = 245 plaintext
        // bytes per block and 256 cipher bytes per block.
        int blockSize = key.getModulus().bitLength() / 8 - 11;
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The split is over UTF-8 bytes, not characters, so a multibyte character may span two
        // blocks. For example, 600 bytes with a block size of 245 make blocks of 245, 245 and 110.
        for (int offset = 0; offset < bytes.length; offset += blockSize) {
            out.write(cipher.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
