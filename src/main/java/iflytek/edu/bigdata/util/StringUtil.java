/*
 * Small string checks and conversions that accept null.
 */
package iflytek.edu.bigdata.util;

/**
 * 字符串工具类
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * null、空串或只含空白时为true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * True only when the text holds at least one character above U+0020, since trim drops the rest
     * from both ends.
     */
    public static boolean checkNotNull(String str) {
        return !isEmpty(str);
    }

    /**
     * null返回空串，其余返回其字符串形式
     */
    public static String getNotNullStr(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }
}
