/*
 * Signs lists of strings and verifies signatures against them.
 */
package iflytek.edu.bigdata.util.security;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.util.DigestUtils;

/**
 * 签名工具：按顺序拼接各字符串后取MD5（小写十六进制）。
 */
public final class DataSecurityUtil {

    private DataSecurityUtil() {
    }

    public static String signature(List<String> params) {
        StringBuilder builder = new StringBuilder();
        // Parts are joined in list order with no separator, so the signer and the checker must
        // pass the same order.
        for (String param : params) {
            builder.append(param);
        }
        return DigestUtils.md5DigestAsHex(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static boolean checkSignature(List<String> params, String signature) {
        // A null signature returns false, and uppercase hex never matches.
        return signature != null && signature.equals(signature(params));
    }
}
