/*
 * Builds random strings from a fixed alphabet using one shared SecureRandom.
 */
package iflytek.edu.bigdata.util;

import java.security.SecureRandom;

/**
 * 随机字符串工具类
 */
public final class RandomUtils {

    private static final String LETTERS_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtils() {
    }

    /**
     * 由字母和数字组成的随机串
     */
    public static String getRandomString(int length) {
        return random(LETTERS_DIGITS, length);
    }

    /**
     * 只由字母组成的随机串
     */
    public static String getRandomStrWithChar(int length) {
        return random(LETTERS, length);
    }

    /**
     * Each position draws uniformly from chars, which gives 62 choices for letters and digits or
     * 52 for letters only. A length of 0 gives an empty string, and a negative length throws from
     * the StringBuilder constructor.
     */
    private static String random(String chars, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }
}
