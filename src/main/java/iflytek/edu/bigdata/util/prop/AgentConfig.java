/*
 * Holds the agent's remote endpoint settings, read once from the classpath file
 * agentConfig.properties by the static initializer when the class is first used. Two independent
 * groups are read, one plain and one prefixed de_, each with its own public key, base URL and md5
 * key. Each endpoint field is its group's base URL followed by the relative path stored under the
 * endpoint's key. RemoteRequest reads public_key from here when encrypting.
 */
package iflytek.edu.bigdata.util.prop;

public class AgentConfig {

    private static PropertiesUtil UTIL = null;
    public static String version;

    public static String public_key;
    public static String centre_base_url;
    public static String md5_key;
    public static String task_getTaskConfig;
    public static String task_reportTaskInfo;
    public static String task_getTaskInfo;
    public static String task_getTaskTableInfo;
    public static String task_sendHeart;
    public static String task_reportTaskRunningLog;
    public static String issued_getPrepareSuccessIssuedInfo;

    public static String issued_getPrepareSuccessIssuedInfoV2;
    public static String issued_reportIssuedInfo;
    public static String FAIL_MAIL_URL;

    public static String de_public_key;
    public static String de_centre_base_url;
    public static String de_md5_key;
    public static String de_upload_syncCompressFile;
    public static String de_down_getDownloadListInfo;
    public static String de_down_toDownloadFile;

    static {
        // Each readProperty call below reopens and reparses the file. A missing file makes every
        // read return "", so the initializer still completes, but every field, the joined URLs
        // included, ends up empty.
        UTIL = new PropertiesUtil("agentConfig.properties");
        // 客户端版本号
        version = UTIL.readProperty("version");

        public_key = UTIL.readProperty("public_key");
        centre_base_url = UTIL.readProperty("centre_base_url");
        md5_key = UTIL.readProperty("md5_key");
        // A plain string join with no separator added: base x/ with path y gives x/y, while base x
        // with path y gives xy.
        task_getTaskConfig = centre_base_url + UTIL.readProperty("task_getTaskConfig");
        task_reportTaskInfo = centre_base_url + UTIL.readProperty("task_reportTaskInfo");
        task_getTaskInfo = centre_base_url + UTIL.readProperty("task_getTaskInfo");
        task_getTaskTableInfo = centre_base_url + UTIL.readProperty("task_getTaskTableInfo");
        task_sendHeart = centre_base_url + UTIL.readProperty("task_sendHeart");
        task_reportTaskRunningLog = centre_base_url + UTIL.readProperty("task_reportTaskRunningLog");
        issued_getPrepareSuccessIssuedInfo = centre_base_url + UTIL.readProperty("issued_getPrepareSuccessIssuedInfo");

        issued_getPrepareSuccessIssuedInfoV2 = centre_base_url + UTIL.readProperty("issued_getPrepareSuccessIssuedInfoV2");

        issued_reportIssuedInfo = centre_base_url + UTIL.readProperty("issued_reportIssuedInfo");
        // Read from the lowercase key fail_mail_url, unlike the field name.
        FAIL_MAIL_URL = centre_base_url + UTIL.readProperty("fail_mail_url");


        de_public_key = UTIL.readProperty("de_public_key");
        de_centre_base_url = UTIL.readProperty("de_centre_base_url");
        de_md5_key = UTIL.readProperty("de_md5_key");
        // Built from de_centre_base_url, so these endpoints depend only on the de_ group.
        de_upload_syncCompressFile = de_centre_base_url + UTIL.readProperty("de_upload_syncCompressFile");
        de_down_getDownloadListInfo = de_centre_base_url + UTIL.readProperty("de_down_getDownloadListInfo");
        de_down_toDownloadFile = de_centre_base_url + UTIL.readProperty("de_down_toDownloadFile");

    }
}
