/*
 * Returns a fresh random UUID in its 36-character hyphenated text form.
 */
package iflytek.edu.bigdata.util;

import java.util.UUID;

/**
 * UUID生成器
 */
public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
