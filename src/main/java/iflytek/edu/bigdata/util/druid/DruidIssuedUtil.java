/*
 * Keeps a static registry of Druid connection pools keyed by data source id, and runs SQL against
 * them: row counts, table checks, create, drop and rename, and batch loads from JSON-lines files
 * or Parquet files. A pool must be registered through createDataSource or getDataSource before any
 * other method is called with that id, since they all look it up in dataSourceMap. Connections are
 * taken and given back through Spring's DataSourceUtils, so they join a Spring-managed transaction
 * if one is bound to the pool. Each operation takes one connection and releases it in a finally
 * block. Batch loads turn auto-commit off, send rows in batches of 1000 and commit once at the
 * end.
 */
package iflytek.edu.bigdata.util.druid;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.iflytek.edu.pdc.uc.aesencrypt.AesEncryptor;
import com.iflytek.edu.pdc.uc.aesencrypt.EncryptColumn;

import iflytek.edu.bigdata.conf.DruidFilterAdapter;
import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.exception.BusinessException;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.json.FastJSONUtil;
import iflytek.edu.bigdata.util.prop.CustomConfig;
import iflytek.edu.bigdata.util.prop.DruidConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.schema.GroupType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DruidIssuedUtil {
    private static final Logger logger = LoggerFactory.getLogger(DruidUtil.class);

    /**
     * Pools by data source id. Lookups run without locking, while creation is serialized by the
     * synchronized methods below.
     */
    private static Map<Integer, DruidDataSource> dataSourceMap = new ConcurrentHashMap<>();
    /**
     * Single shared instance. The constructor is private, so getInstance is the only way to reach
     * it.
     */
    private static DruidIssuedUtil druidUtil = new DruidIssuedUtil();

    private DruidIssuedUtil() {
    }

    public static DruidIssuedUtil getInstance() {
        return druidUtil;
    }

    /**
     * Returns the table's row count, 0 if the query gives no row, or null on any failure. The
     * failure is logged and not thrown.
     */
    public Integer queryCount(Integer dataSourceId, String fullTable) {
        Integer result = 0;

        String sql = "select count(1) from {}";
        // The table name is spliced into the SQL text rather than bound. Because replaceFirst
        // reads its replacement as a pattern, a '$' or '\' in fullTable has special meaning here.
        sql = sql.replaceFirst("\\{}", fullTable);

        Connection con = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        DataSource dataSource = dataSourceMap.get(dataSourceId);
        try {
            con = getConnection(dataSource);
            statement = con.prepareStatement(sql);
            res = statement.executeQuery();
            if (res.next()) {
                result = res.getInt(1);
            }
        } catch (Exception e) {
            logger.error("数据获取失败：", e);
            return null;
        } finally {
            closeRsc(con, statement, res, dataSource);
        }

        return result;
    }

    /**
     * Runs SHOW TABLES FROM db LIKE 'name', with rows read as maps through queryData, and is true
     * when at least one row comes back. LIKE treats '_' and '%' as wildcards, so "a_b" also
     * matches a table "axb". Unlike the update methods, a query failure leaves this method as a
     * BusinessException.
     */
    public Boolean existTable(Integer dataSourceId, String dbName, String tableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SHOW TABLES FROM ").append(dbName).append(" LIKE ").append("'").append(tableName).append("'");
        List ret = queryData(dataSourceId, sqlBuilder.toString(), Map.class);
        if (ret != null && ret.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops fullTable first and goes on only if the drop reports success. It then keeps the
     * definition from its first '(' onward under the new name. For example, "CREATE TABLE src.t1
     * (id int) ENGINE=InnoDB" with fullTable "tmp.t1" runs "CREATE TABLE tmp.t1(id int)
     * ENGINE=InnoDB".
     */
    public Boolean createTable(Integer dataSourceId, String createTableSql, String fullTable) {
        Boolean isDrop = dropTable(dataSourceId, fullTable);
        if (!isDrop) {
            return false;
        }
        // A definition with no '(' gives indexOf -1, so substring throws, and the exception leaves
        // this method.
        createTableSql = createTableSql.substring(createTableSql.indexOf("("));
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("CREATE TABLE ").append(fullTable).append(createTableSql);
        return excuteUpdate(dataSourceId, sqlBuilder.toString());
    }

    /**
     * True means the statement ran and reported an update count of 0, as DDL does (see
     * excuteUpdate).
     */
    public Boolean dropTable(Integer dataSourceId, String fullTable) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("DROP TABLE IF EXISTS ").append(fullTable);
        return excuteUpdate(dataSourceId, sqlBuilder.toString());
    }


    public Boolean renameTable(Integer dataSourceId, String oldName, String newName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("RENAME TABLE ").append(oldName).append(" TO ").append(newName);
        return excuteUpdate(dataSourceId, sqlBuilder.toString());
    }

    /**
     * Loads each file in the folder in its own transaction and stops at the first file that fails.
     * Files loaded before that stay committed. listFiles gives no defined order, and it returns
     * null when the path is not a readable directory, which makes the loop throw.
     */
    public Boolean insertDataBatch(Integer dataSourceId, String fullTable, String dataFolderPath, JSONObject columnsInfo) {
        File dataFolder = new File(dataFolderPath);
        File[] dataFileList = dataFolder.listFiles();
        for (File dataFile : dataFileList) {
            Boolean isCommit = insertDataBatch(dataSourceId, fullTable, dataFile, columnsInfo);
            if (!isCommit) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first line of the file must be a JSON array of column names. It is turned into an INSERT
     * with backtick-quoted columns and one '?' per column. Each later line is a JSON array of
     * values matched to those columns by position. Any exception is logged and returns false
     * without reaching commit.
     */
    public Boolean insertDataBatch(Integer dataSourceId, String fullTable, File dataFile, JSONObject columnsInfo) {
        BufferedReader in = null;
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        DataSource dataSource = dataSourceMap.get(dataSourceId);
        try {
            con = getConnection(dataSource);
            // Auto-commit is off so that the whole file becomes visible in a single commit at the
            // end.
            con.setAutoCommit(false);
            in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
            String line = null;
            int i = 0;
            JSONArray colArray = null;
            while ((line = in.readLine()) != null) {
                // i is 0 only for the header line. The first data row then has i = 1, so data row
                // k is handled with i = k.
                if (i == 0) {
                    colArray = FastJSONUtil.parseToJSONArray(line);
                    StringBuilder columnBuilder = new StringBuilder("(");
                    for (int j = 0; j < colArray.size(); j++) {
                        columnBuilder.append(quoteIdentifier(colArray.getString(j))).append(j == colArray.size() - 1 ? "" : ",");
                    }
                    columnBuilder.append(")");
                    line = columnBuilder.toString();
                    StringBuilder builder = new StringBuilder();
                    builder.append("INSERT INTO ").append(fullTable).append(" ").append(line).append(" values(");
                    for (int j = 0; j < colArray.size(); j++) {
                        builder.append("?").append(j == colArray.size() - 1 ? "" : ",");
                    }
                    builder.append(")");
                    statement = con.prepareStatement(builder.toString());
                    i++;
                    continue;
                }

                JSONArray dataArray = FastJSONUtil.parseToJSONArray(line);
                for (int j = 0; j < dataArray.size(); j++) {
                    String col = colArray.getString(j);
                    String colType = columnsInfo.getString(col);
                    // columnsInfo maps a column name to its type text. If that text, lower-cased,
                    // contains the time or date marker, the value is read as a long and bound as a
                    // Timestamp. Columns missing from columnsInfo are bound as they are.
                    if (colType != null && (colType.toLowerCase().contains(CommonEnum.COLUMN_TYPE.TYPE_TIME.getValue()) || colType.toLowerCase().contains(CommonEnum.COLUMN_TYPE.TYPE_DATE.getValue()))) {
                        statement.setTimestamp(j + 1, DateUtils.getTimestamp(dataArray.getLong(j)));
                    } else {
                        statement.setObject(j + 1, dataArray.get(j));
                    }
                }
                statement.addBatch();

                // Flushes when the data row number is a multiple of 1000. For example, 2500 rows
                // go out as 1000 and 1000 here, and the last 500 go out in the executeBatch after
                // the loop.
                if (i % 1000 == 0) {
                    statement.executeBatch();
                    statement.clearBatch();
                }
                i++;
            }
            // For a file with no lines, statement is still null here. The call throws, and the
            // method returns false.
            statement.executeBatch();
            statement.clearBatch();
            con.commit();
            return true;
        } catch (Exception e) {
            logger.error("数据入库失败：", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (res != null) {
                    res.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (con != null) {
                    releaseConnection(dataSource, con);
                }
            } catch (Exception e) {
                logger.error("关闭连接失败：", e);
            }
        }

        return false;
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`. A null
     * name becomes `null` through String.valueOf.
     */
    private String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Runs one DDL/DML statement and returns true only when the update count is 0. That count is
     * the normal result for DROP, CREATE and RENAME. A statement that reports affected rows, or
     * that fails, gives false.
     */
    private Boolean excuteUpdate(Integer dataSourceId, String sql) {
        Connection con = null;
        Statement statement = null;
        ResultSet res = null;
        DataSource dataSource = dataSourceMap.get(dataSourceId);
        try {
            con = getConnection(dataSource);
            statement = con.createStatement();
            // Turns off foreign-key checks for this connection's session first, so drops and
            // renames are not blocked by references. The setting is not turned back on here before
            // the connection returns to the pool.
            statement.execute("SET FOREIGN_KEY_CHECKS=0");
            int i = statement.executeUpdate(sql);
            if (i == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error("数据获取失败：", e);
        } finally {
            closeRsc(con, statement, res, dataSource);
        }
        return false;
    }

    /**
     * Closes in the reverse of the order things were opened. One try covers all three steps, and
     * any failure is only logged.
     */
    private void closeRsc(Connection con, Statement statement, ResultSet res, DataSource dataSource) {
        try {
            if (res != null) {
                res.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (con != null) {
                releaseConnection(dataSource, con);
            }
        } catch (Exception e) {
            logger.error("关闭连接失败：", e);
        }
    }

    /**
     * Unlike the Boolean methods, a failure here is rethrown wrapped in BusinessException. The
     * finally block still releases the connection.
     */
    private <T> List<T> queryData(Integer dataSourceId, String sql, Class<T> t) {
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        DataSource dataSource = dataSourceMap.get(dataSourceId);
        try {
            con = getConnection(dataSource);
            statement = con.prepareStatement(sql);
            res = statement.executeQuery();
            return convertList(res, t);
        } catch (Exception e) {
            LogUtils.getLogger().error("数据获取失败：", e);
            throw new BusinessException(e);
        } finally {
            closeRsc(con, statement, res, dataSource);
        }
    }

    /**
     * For String.class, each row becomes the string in its first column. For any other class, each
     * row becomes a HashMap from column name to value. Duplicate column names keep the last value.
     * No rows gives an empty list.
     */
    private <T> List<T> convertList(ResultSet rs, Class<T> t) throws SQLException {
        List list = new LinkedList();

        if (String.class == t) {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } else {
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            while (rs.next()) {
                Map rowData = new HashMap();
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnName(i), rs.getObject(i));
                }
                list.add(rowData);
            }
        }

        return list;
    }

    /**
     * Gives the connection back through Spring, which leaves it open if it belongs to a bound
     * transaction. Errors are only logged, so cleanup goes on.
     */
    private void releaseConnection(DataSource datasource, Connection connection) {
        try {
            DataSourceUtils.releaseConnection(connection, datasource);
        } catch (Exception e) {
            logger.error("释放连接失败：", e);
        }
    }

    /**
     * Logs and rethrows, so the caller's catch block decides whether to return false, return null
     * or throw.
     */
    private Connection getConnection(DataSource datasource) {
        try {
            return DataSourceUtils.getConnection(datasource);
        } catch (Exception e) {
            logger.error("创建连接失败：", e);
            throw e;
        }
    }

    /**
     * Reports only whether a pool is registered for the id, not whether it can connect.
     */
    public Boolean checkDbSource(Integer sourceId) {
        if(dataSourceMap.containsKey(sourceId)){
            return true;
        }
        return false;
    }

    /**
     * Synchronized, so two callers cannot build two pools for one id. An id that is already
     * registered returns true without comparing its settings. The driver and URL template are
     * picked by dbType, and any unknown type falls back to MySQL. Placeholders "ip", "port" and
     * "database" are replaced in that order. DM has no database placeholder and adds a
     * DruidFilterAdapter proxy filter. On failure nothing is registered and false is returned.
     */
    public synchronized Boolean createDataSource(DbSource dbSource) {
        if (dataSourceMap.containsKey(dbSource.getId())) {
            return true;
        }
        try {
            DruidDataSource datasource = new DruidDataSource();
            String url = null;
            if (CommonEnum.TASK_TYPE.MYSQL.value().equals(dbSource.getDbType())) {
                datasource.setDriverClassName(DruidConfig.mysql_driver);
                url = DruidConfig.mysql_url_template.replace("ip", dbSource.getDbHost()).replace("port", dbSource.getDbPort()).replace("database", dbSource.getDbDataBase());
            } else if (CommonEnum.TASK_TYPE.DM.value().equals(dbSource.getDbType())) {
                datasource.setDriverClassName(DruidConfig.dm_driver);
                url = DruidConfig.dm_url_template.replace("ip", dbSource.getDbHost()).replace("port", dbSource.getDbPort());
                datasource.setProxyFilters(Lists.newArrayList(new Filter[]{new DruidFilterAdapter()}));
            } else if (CommonEnum.TASK_TYPE.GBASE.value().equals(dbSource.getDbType())) {
                datasource.setDriverClassName(DruidConfig.gbase_driver);
                url = DruidConfig.gbase_url_template.replace("ip", dbSource.getDbHost()).replace("port", dbSource.getDbPort()).replace("database", dbSource.getDbDataBase());
            } else if (CommonEnum.TASK_TYPE.CLICKHOUSE.value().equals(dbSource.getDbType())) {
                datasource.setDriverClassName(DruidConfig.clickHouse_driver);
                url = DruidConfig.clickHouse_url_template.replace("ip", dbSource.getDbHost()).replace("port", dbSource.getDbPort()).replace("database", dbSource.getDbDataBase());
            }else {
                datasource.setDriverClassName(DruidConfig.mysql_driver);
                url = DruidConfig.mysql_url_template.replace("ip", dbSource.getDbHost()).replace("port", dbSource.getDbPort()).replace("database", dbSource.getDbDataBase());
            }

            // Druid opens the physical connections lazily, so a bad host or password shows up on
            // first use, not here.
            datasource.setUrl(url);

            datasource.setUsername(dbSource.getDbUsername());
            datasource.setPassword(dbSource.getDbPassword());

            datasource.setInitialSize(DruidConfig.druid_initialSize);
            datasource.setMinIdle(DruidConfig.druid_minIdle);
            datasource.setMaxActive(DruidConfig.druid_maxActive);
            datasource.setMaxWait(DruidConfig.druid_maxWait);
            datasource.setTimeBetweenEvictionRunsMillis(DruidConfig.druid_timeBetweenEvictionRunsMillis);
            datasource.setMinEvictableIdleTimeMillis(DruidConfig.druid_minEvictableIdleTimeMillis);
            datasource.setValidationQuery(DruidConfig.druid_validationQuery);
            datasource.setTestWhileIdle(DruidConfig.druid_testWhileIdle);
            datasource.setTestOnBorrow(DruidConfig.druid_testOnBorrow);
            datasource.setTestOnReturn(DruidConfig.druid_testOnReturn);
            datasource.setPoolPreparedStatements(DruidConfig.druid_poolPreparedStatements);
            datasource.setMaxPoolPreparedStatementPerConnectionSize(DruidConfig.druid_maxPoolPreparedStatementPerConnectionSize);
            datasource.setRemoveAbandoned(false);
            datasource.addFilters(DruidConfig.druid_filters);
            dataSourceMap.put(dbSource.getId(), datasource);
            return true;
        } catch (Exception e) {
            logger.error("创建数据源失败：" + e);
        }
        return false;
    }

    /**
     * Creates the pool on first request. It returns null if createDataSource failed, since nothing
     * was stored for the id.
     */
    public synchronized DataSource getDataSource(DbSource dbSource) {
        if (!dataSourceMap.containsKey(dbSource.getId())) {
            createDataSource(dbSource);
        }
        return dataSourceMap.get(dbSource.getId());
    }

    /**
     * Loads one Parquet file into targetDb.targetTable, with one parameter per entry of
     * issueColumnList in that order. Column names go between backticks as given, without
     * quoteIdentifier. An empty or null column list is logged and returns before any connection is
     * taken. All rows commit together at the end.
     */
    public void insertDataBatchToDb(DbSource dbSource, String targetDb, String targetTable, File dataFile, List<String> issueColumnList, String calcDate,Integer maxLine) {
        BufferedReader in = null;
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet res = null;
        ParquetReader<Group> reader = null;
        DataSource dataSource = dataSourceMap.get(dbSource.getId());
        if(issueColumnList==null||issueColumnList.size()==0){
            LogUtils.getLogger().error("***************{}--{}****************issueColumnList is empty ", targetTable, calcDate);
            return;
        }
        try {
            con = getConnection(dataSource);
            con.setAutoCommit(false);
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("INSERT INTO `").append(targetDb).append("`.`").append(targetTable).append("`").append("\n");
            sqlBuilder.append(" (`");
            sqlBuilder.append(String.join("`,`", issueColumnList));
            sqlBuilder.append("`) ");
            sqlBuilder.append("  values( ");
            for (int i = 0; i < issueColumnList.size(); i++) {
                sqlBuilder.append("?").append(i == issueColumnList.size() - 1 ? "" : ",");
            }
            sqlBuilder.append(" )  ");
            pst = con.prepareStatement(sqlBuilder.toString());

            // mr输出的parquet 处理
            String filePath = dataFile.getPath();
            Path file = new Path(filePath);
            GroupReadSupport readSupport = new GroupReadSupport();
            ParquetReader.Builder<Group> builder = ParquetReader.builder(readSupport, file);
            reader = builder.build();
            SimpleGroup group = null;
            GroupType groupType = null;
            int count = 0;
            while ((group = (SimpleGroup) reader.read()) != null) {
                // The schema is taken from the first record and used for every row, because a
                // Parquet file has a single schema.
                if(groupType==null){
                    groupType = group.getType();
                }
                for(int i=0;i<issueColumnList.size();i++){
                    String columnName = issueColumnList.get(i);
                    // pdate takes calcDate, and company_logo and company_name take configured
                    // constants. Every other column is read from the Parquet record by name and
                    // bound as a string.
                    switch (columnName){
                        case "pdate":
                            pst.setObject(i+1, calcDate);
                            break;
                        case "company_logo":
                            pst.setObject(i+1, CustomConfig.company_logo);
                            break;
                        case "company_name":
                            pst.setObject(i+1, CustomConfig.company_name);
                            break;
                        default:
                            String columnValue = createColumnValue(groupType, columnName, group);
                            pst.setObject(i + 1, columnValue);
                    }
                }
                pst.addBatch();
                // count starts at 0, so the first row is flushed alone, and later flushes come
                // after rows 1001, 2001 and so on. For example, 2500 rows go as 1, 1000, 1000, and
                // then 499 at the final executeBatch.
                if (count % 1000 == 0) {
                    pst.executeBatch();
                    pst.clearBatch();
                }
                count++;
            }

            pst.executeBatch();
            pst.clearBatch();
            con.commit();

        } catch (Exception e) {
            LogUtils.getLogger().error("***************{}--{}****************数据写入数据库异常, msg:{}", targetTable, calcDate, e);
            // Thrown on, so the file's load counts as failed.
            throw new IllegalStateException(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (res != null) {
                    res.close();
                }
                if (pst != null) {
                    pst.close();
                }
                if (con != null) {
                    releaseConnection(dataSource, con);
                }
            } catch (Exception e) {
                LogUtils.getLogger().error("***************{}--{}****************close Connection is error, msg:{}", targetTable, calcDate, e);

            }
        }
    }


    /**
     * A column missing from the file's schema gives an empty string, not NULL. A present one takes
     * its first value (index 0) as text. It is decrypted when decryption is on and its name
     * appears in the comma-separated term list. That list is split on "," only, so a space before
     * or after a name stops the match.
     */
    private String createColumnValue(GroupType groupType, String columnName, SimpleGroup group){
        String columnValue = "";
        if (groupType.containsField(columnName)) {
            try {
                columnValue = group.getValueToString(groupType.getFieldIndex(columnName), 0);
                if(CustomConfig.TRUE.equals(CustomConfig.is_uc_descrypt)&&Arrays.asList(CustomConfig.uc_descrypt_terms.split(",")).contains(columnName)){
                    columnValue = descryptColumn(columnName, columnValue);
                }
            } catch (RuntimeException e) {
                // A field without a value in this row, or one that can't be decrypted, is NULL:
                // neither an empty string nor the encrypted text is taken for the value.
                e.printStackTrace();
                columnValue = null;
            }
            return columnValue;
        }
        return columnValue;
    }

    /**
     * The enum constant is matched to the column name without regard to case. login_mobile is
     * decrypted with the MOBILE key in every case, after any match found above.
     */
    private String descryptColumn(String columnName, String columnValue) {
        // 按列名匹配 EncryptColumn 枚举项进行 uc 解密
        Optional<EncryptColumn> descryptTerm = Arrays.stream(EncryptColumn.values()).filter(item -> item.toString().equalsIgnoreCase(columnName)).findFirst();
        if(descryptTerm.isPresent()){
            columnValue = AesEncryptor.aesDecrypt(columnValue, descryptTerm.get());
        }
        if("login_mobile".equals(columnName)){
            columnValue=AesEncryptor.aesDecrypt(columnValue, EncryptColumn.MOBILE);
        }
        return columnValue;
    }
}
