/*
 * Holds the agent's local runtime settings as static fields. These cover project and display info,
 * the output directory, retry and parallelism limits, and connection settings for MySQL, DM, GBase
 * and ClickHouse. They also cover HTTP client pool sizes and timeouts and the request encryption
 * switch. Unlike AgentConfig and DruidConfig, nothing loads when the class loads: init(path) must
 * run first, and until it does the fields keep their declared defaults, mostly null. Numeric
 * settings are parsed from text, and retry_count and task_deal_num are capped.
 */
package iflytek.edu.bigdata.util.prop;

import iflytek.edu.bigdata.util.LogUtils;

import java.io.File;

public class CustomConfig {

    /**
     * Fixed numeric ids from 1 to 5, one for each database kind that also has a connection block
     * below.
     */
    public static final Integer DB_SOURCE_ID_MYSQL = 1;
    public static final Integer DB_SOURCE_ID_CK = 2;
    public static final Integer DB_SOURCE_ID_HIVE = 3;
    public static final Integer DB_SOURCE_ID_DM = 4;
    public static final Integer DB_SOURCE_ID_GBASE = 5;
    /**
     * Plain ints: 100000000 times 22 already exceeds Integer.MAX_VALUE (2147483647), so products
     * of these need long arithmetic.
     */
    public static final int HUNDRED_MILLION = 100000000;
    public static final int TEN_MILLION = 10000000;
    public static final int ONE_MILLION = 1000000;
    /**
     * A String, matching the String type of the is_use_* flags and is_uc_descrypt, which init
     * stores unparsed.
     */
    public static final String TRUE = "1";


    /**
     * 项目码
     */
    public static String project_code = null;

    /**
     * 展示公司logo
     */
    public static String company_logo = null;

    /**
     * 展示公司名称
     */
    public static String company_name = null;

    /**
     * 数据文件输出目录
     */
    public static String file_out_path = null;

    /**
     * 传输重试次数
     */
    public static Integer retry_count = null;


    /**
     * mysql配置： url、数据库名、数据库ip、数据库port、用户名、密码、是否使用mysql数据库
     */
    public static String mysql_url = null;
    public static String mysql_db = null;
    public static String mysql_ip = null;
    public static String mysql_port = null;
    public static String mysql_username = null;
    public static String mysql_password = null;
    /**
     * Kept as the raw text read from the file, not parsed to a boolean.
     */
    public static String is_use_mysql = null;


    /**
     * dm配置： url、数据库名、数据库ip、数据库port、用户名、密码、是否使用dm数据库
     */
    public static String dm_url = null;
    public static String dm_db = null;
    public static String dm_ip = null;
    public static String dm_port = null;
    public static String dm_username = null;
    public static String dm_password = null;
    public static String is_use_dm = null;


    /**
     * gbase配置： url、数据库名、数据库ip、数据库port、用户名、密码、是否使用gbase数据库
     */
    public static String gbase_url = null;
    public static String gbase_db = null;
    public static String gbase_ip = null;
    public static String gbase_port = null;
    public static String gbase_username = null;
    public static String gbase_password = null;
    public static String is_use_gbase = null;

    /** ClickHouse配置： url、数据库名、数据库ip、数据库port、用户名、密码、类型、是否使用ck数据库 */
    public static String clickHouse_url = null;
    public static String clickHouse_db = null;
    public static String clickHouse_ip = null;
    public static String clickHouse_port = null;
    public static String clickHouse_username = null;
    public static String clickHouse_password = null;
    public static String clickHouse_type = null;
    public static String is_use_clickHouse = null;
    //目标表需要和其他字段一同传输的目标表key中存在该字段[某个ck集群需要保存表名]
    public static String target_table_flag = null;
    /**
     * 初始化clickhouse , 默认表结构
     */
    public static String clickHouse_init_table_schema = null;

    /**
     * Parsed without a cap; non-numeric text or a missing key throws and aborts init.
     */
    public static Integer clickHouse_table_save_days = null;


    /**
     * 任务并行度配置
     */
    public static Integer task_deal_num = null;


    /**
     * HttpClient 连接池最大连接数
     */
    public static Integer max_total = null;
    /**
     * HttpClient 单个路由默认最大连接数
     */
    public static Integer default_max_perRoute = null;
    /**
     * HttpClient 请求响应超时时间 - 连接超时
     */
    public static Integer connect_timeout = null;
    /**
     * HttpClient 请求响应超时时间 - 响应超时时间
     */
    public static Integer socket_timeout = null;


    /**
     * http请求是否加密
     */
    public static String is_uc_descrypt = "0";
    /**
     * Readers see the declared default "0" before init runs; afterwards the field holds the file's
     * value, or null when the key is absent from an existing file.
     */
    public static String uc_descrypt_terms = null;


    /**
     * Reads path/config/customConfig.properties from the file system, not the classpath. The reads
     * run in order inside one try. The first failure, such as a missing or non-numeric number,
     * stops the rest; the error is logged and thrown on, so the agent doesn't run half set up.
     */
    public static void init(String path) {
        // Each readProperty call reopens the file. A missing or unreadable file therefore does not
        // fail at once but makes every read return "", and the first Integer.valueOf, for
        // retry_count, then throws NumberFormatException.
        try {
            //数据库连接配置文件
            String filePath = path + File.separator + "config" + File.separator + "customConfig.properties";
            LogUtils.getLogger().info("CustomConfig配置文件路径：{}", filePath);
            // Passing true selects the file system path built above rather than a classpath
            // resource.
            PropertiesUtil UTIL = new PropertiesUtil(filePath, true);
            // 项目码
            project_code = UTIL.readProperty("project_code");
            // 展示公司logo
            company_logo = UTIL.readProperty("company_logo");
            // 展示公司name
            company_name = UTIL.readProperty("company_name");
            // 数据文件输出目录
            file_out_path = UTIL.readProperty("file_out_path");
            // 传输重试次数
            int maxRetryCount = 5;
            // Capped at 5: a file value of 8 gives 5 and 3 stays 3. A missing key passes null to
            // Integer.valueOf, which throws NumberFormatException.
            retry_count = Math.min(Integer.valueOf(UTIL.readProperty("retry_count")), maxRetryCount);
            //mysql
            mysql_url = UTIL.readProperty("mysql_url");
            mysql_db = UTIL.readProperty("mysql_db");
            mysql_ip = UTIL.readProperty("mysql_ip");
            mysql_port = UTIL.readProperty("mysql_port");
            mysql_username = UTIL.readProperty("mysql_username");
            mysql_password = UTIL.readProperty("mysql_password");
            is_use_mysql = UTIL.readProperty("is_use_mysql");
            //dm
            dm_url = UTIL.readProperty("dm_url");
            dm_db = UTIL.readProperty("dm_db");
            dm_ip = UTIL.readProperty("dm_ip");
            dm_port = UTIL.readProperty("dm_port");
            dm_username = UTIL.readProperty("dm_username");
            dm_password = UTIL.readProperty("dm_password");
            is_use_dm = UTIL.readProperty("is_use_dm");
            //gbase
            gbase_url = UTIL.readProperty("gbase_url");
            gbase_db = UTIL.readProperty("gbase_db");
            gbase_ip = UTIL.readProperty("gbase_ip");
            gbase_port = UTIL.readProperty("gbase_port");
            gbase_username = UTIL.readProperty("gbase_username");
            gbase_password = UTIL.readProperty("gbase_password");
            is_use_gbase = UTIL.readProperty("is_use_gbase");
            //clickHouse
            clickHouse_url = UTIL.readProperty("clickHouse_url");
            clickHouse_db = UTIL.readProperty("clickHouse_db");
            clickHouse_ip = UTIL.readProperty("clickHouse_ip");
            clickHouse_port = UTIL.readProperty("clickHouse_port");
            clickHouse_username = UTIL.readProperty("clickHouse_username");
            clickHouse_password = UTIL.readProperty("clickHouse_password");
            clickHouse_type = UTIL.readProperty("clickHouse_type");
            is_use_clickHouse = UTIL.readProperty("is_use_clickHouse");
            clickHouse_init_table_schema = UTIL.readProperty("clickHouse_init_table_schema");
            // No upper bound is applied, unlike retry_count and task_deal_num.
            clickHouse_table_save_days = Integer.valueOf(UTIL.readProperty("clickHouse_table_save_days"));
            // 任务并行度配置
            int maxTask_deal_num = 15;
            // Capped at 15 the same way: 20 becomes 15 and 4 stays 4.
            task_deal_num = Math.min(Integer.valueOf(UTIL.readProperty("task_deal_num")), maxTask_deal_num);
            // 目标表需要和其他字段一同传输的目标表key中存在该字段[某个ck集群需要保存表名]
            target_table_flag = UTIL.readProperty("target_table_flag");
            //  HttpClient 连接池最大连接数
            max_total = Integer.valueOf(UTIL.readProperty("max_total"));
            //  HttpClient 单个路由默认最大连接数
            default_max_perRoute = Integer.valueOf(UTIL.readProperty("default_max_perRoute"));
            //  HttpClient 请求响应超时时间 - 连接超时
            connect_timeout = Integer.valueOf(UTIL.readProperty("connect_timeout"));
            //  HttpClient 请求响应超时时间 - 响应超时时间
            socket_timeout = Integer.valueOf(UTIL.readProperty("socket_timeout"));

            // http请求是否加密
            is_uc_descrypt = UTIL.readProperty("is_uc_descrypt");
            // Stored as raw text; no format is checked here.
            uc_descrypt_terms = UTIL.readProperty("uc_descrypt_terms");

        } catch (Exception e) {
            // Fields assigned before the failing read keep the values already read; the fields
            // after it keep whatever they held before.
            LogUtils.getLogger().error("初始化客户端配置文件出错!", e);
            throw new IllegalStateException("初始化客户端配置文件出错!", e);
        }
    }
}
