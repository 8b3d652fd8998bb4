package iflytek.edu.bigdata.conf;

import iflytek.edu.bigdata.util.prop.PropertiesUtil;

/**
 * Read once, when the class loads, from restClientConfig.properties on the classpath: the
 * download server's address, its RSA public key and md5 key, and the download retry count.
 */
public class RestClientConfig {

    private static PropertiesUtil UTIL = null;

    public static String excuteUrl;
    public static String public_key;
    public static String md5_key;
    public static Integer retryDownloadCount;

    static {
        UTIL = new PropertiesUtil("restClientConfig.properties");
        // 下载服务地址，以 / 结尾，后面直接拼接接口名
        excuteUrl = UTIL.readProperty("excuteUrl");
        public_key = UTIL.readProperty("public_key");
        md5_key = UTIL.readProperty("md5_key");
        // 下载失败文件的重试轮数
        retryDownloadCount = Integer.valueOf(UTIL.readProperty("retryDownloadCount"));
    }
}
