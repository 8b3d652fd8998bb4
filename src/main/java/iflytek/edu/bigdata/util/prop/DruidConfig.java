/*
 * Holds JDBC driver class names, connection URL templates and Druid connection-pool settings, read
 * once from the classpath file druidConfig.properties by the static initializer when the class is
 * first used. Strings are stored as read, integer settings go through Integer.valueOf and flags
 * through Boolean.valueOf. The two kinds react differently to bad or missing input: integers throw
 * and flags quietly become false.
 */
package iflytek.edu.bigdata.util.prop;

public class DruidConfig {

    private static PropertiesUtil UTIL = null;

    /**
     * One driver and one URL template for each database kind, matching the four connection blocks
     * in CustomConfig.
     */
    public static String mysql_driver ;
    public static String mysql_url_template ;

    public static String dm_driver ;
    public static String dm_url_template ;

    public static String gbase_driver ;
    public static String gbase_url_template ;


    public static String clickHouse_driver ;
    public static String clickHouse_url_template ;

    /**
     * Parsed in the static block; non-numeric text, a missing key or a missing file makes the
     * parse throw.
     */
    public static Integer druid_initialSize ;
    public static Integer druid_minIdle ;
    public static Integer druid_maxActive ;
    public static Integer druid_maxWait ;
    public static Integer druid_timeBetweenEvictionRunsMillis ;
    public static Integer druid_minEvictableIdleTimeMillis ;
    /**
     * Read after the integer settings, so it is never reached when one of those fails to parse.
     */
    public static String druid_validationQuery ;
    /**
     * Boolean.valueOf treats only "true", in any letter case, as true; "yes", "1", a missing key
     * (null) or an empty read all give false rather than an error.
     */
    public static Boolean druid_testWhileIdle ;
    public static Boolean druid_testOnBorrow ;
    public static Boolean druid_testOnReturn ;
    public static Boolean druid_poolPreparedStatements ;
    public static Integer druid_maxPoolPreparedStatementPerConnectionSize ;
    /**
     * Stored as one raw string and not split here.
     */
    public static String druid_filters ;

    static {
        // If any Integer.valueOf below throws, the error leaves the static block as
        // ExceptionInInitializerError, and later uses of DruidConfig in the same class loader fail
        // with NoClassDefFoundError. A missing file makes every read return "", so the first
        // integer parse is where it fails.
        UTIL = new PropertiesUtil("druidConfig.properties");
        /**
         * 数据库驱动及url模板： mysql/dm/gbase/clickhouse
         */
        mysql_driver = UTIL.readProperty("mysql_driver");
        mysql_url_template = UTIL.readProperty("mysql_url_template");
        dm_driver = UTIL.readProperty("dm_driver");
        dm_url_template = UTIL.readProperty("dm_url_template");
        gbase_driver = UTIL.readProperty("gbase_driver");
        gbase_url_template = UTIL.readProperty("gbase_url_template");
        clickHouse_driver = UTIL.readProperty("clickHouse_driver");
        clickHouse_url_template = UTIL.readProperty("clickHouse_url_template");


        /**
         * 初始化时建立物理连接的个数
         */
        druid_initialSize = Integer.valueOf(UTIL.readProperty("druid_initialSize"));
        /**
         * 最小连接池数量
         */
        druid_minIdle = Integer.valueOf(UTIL.readProperty("druid_minIdle"));
        /**
         * 最大连接池数量
         */
        druid_maxActive = Integer.valueOf(UTIL.readProperty("druid_maxActive"));
        /**
         * 获取连接时最大等待时间，单位毫秒。配置了maxWait之后，缺省启用公平锁，并发效率会有所下降，如果需要可以通过配置useUnfairLock属性为true使用非公平锁。
         */
        druid_maxWait = Integer.valueOf(UTIL.readProperty("druid_maxWait"));
        /**
         * 有两个含义： 1) Destroy线程会检测连接的间隔时间 2) testWhileIdle的判断依据，详细看testWhileIdle属性的说明
         */
        druid_timeBetweenEvictionRunsMillis = Integer.valueOf(UTIL.readProperty("druid_timeBetweenEvictionRunsMillis"));
        /**
         * 配置一个连接在池中最小生存的时间，单位是毫秒
         */
        druid_minEvictableIdleTimeMillis = Integer.valueOf(UTIL.readProperty("druid_minEvictableIdleTimeMillis"));
        /**
         * 用来检测连接是否有效的sql，要求是一个查询语句。如果validationQuery为null，testOnBorrow、testOnReturn、testWhileIdle都不会起作用。
         */
        druid_validationQuery = UTIL.readProperty("druid_validationQuery");
        /**
         * 申请连接的时候检测，如果空闲时间大于timeBetweenEvictionRunsMillis，执行validationQuery检测连接是否有效。
         */
        druid_testWhileIdle = Boolean.valueOf(UTIL.readProperty("druid_testWhileIdle"));
        /**
         * 申请连接时执行validationQuery检测连接是否有效，做了这个配置会降低性能。
         */
        druid_testOnBorrow = Boolean.valueOf(UTIL.readProperty("druid_testOnBorrow"));
        /**
         * 归还连接时执行validationQuery检测连接是否有效，做了这个配置会降低性能。
         */
        druid_testOnReturn = Boolean.valueOf(UTIL.readProperty("druid_testOnReturn"));
        /**
         * 是否缓存preparedStatement，也就是PSCache。PSCache对支持游标的数据库性能提升巨大，比如说oracle。在mysql下建议关闭。
         */
        druid_poolPreparedStatements = Boolean.valueOf(UTIL.readProperty("druid_poolPreparedStatements"));
        /**
         * 要启用PSCache，必须配置大于0，当大于0时，poolPreparedStatements自动触发修改为true。在Druid中，不会存在Oracle下PSCache占用内存过多的问题，可以把这个数值配置大一些，比如说100
         */
        druid_maxPoolPreparedStatementPerConnectionSize = Integer.valueOf(UTIL.readProperty("druid_maxPoolPreparedStatementPerConnectionSize"));
        /**
         * 属性类型是字符串，通过别名的方式配置扩展插件，常用的插件有： 监控统计用的filter:stat
         * 日志用的filter:log4j
         * 防御SQL注入的filter:wall
         */
        druid_filters = UTIL.readProperty("druid_filters");

    }
}
