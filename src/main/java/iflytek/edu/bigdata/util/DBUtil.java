/*
 * Wraps the JDBC work of table-management jobs. It borrows and returns connections through
 * Spring's DataSourceUtils, runs DDL (rename, create, drop, add column, drop partition), counts
 * rows, records update and create-table rows, and reads column, table and part metadata from the
 * `system` database. Most DDL and insert helpers follow one pattern: prepare a single statement,
 * execute it, and close it in finally with closeQuietly. On failure they log the SQL and stack
 * trace through LogUtils and return false instead of throwing. No method here closes the
 * Connection: callers own it and hand it back with returnDBConnection, using the DataSource it
 * came from.
 */
package iflytek.edu.bigdata.util;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.TableSchema;
import iflytek.edu.bigdata.entity.cksystem.Parts;
import iflytek.edu.bigdata.entity.cksystem.Tables;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 *
 * 数据库工具类
 *
 */
public final class DBUtil {

    /**
     * 查询超时时间（秒）
     */
    private static final int SOCKET_TIMEOUT = 12000;

    /**
     * Private so this holder of static helpers is never instantiated.
     */
    private DBUtil() {

    }

    /**
     * Goes through DataSourceUtils rather than dataSource.getConnection(), so inside a
     * Spring-managed transaction the connection already bound to the current thread is reused.
     * Pair each call with returnDBConnection, not conn.close().
     */
    public static Connection getConnection(DataSource dataSource) throws Exception {
        return DataSourceUtils.getConnection(dataSource);
    }

    /**
     * Closes the result set before its statement. Either may be null, and a failure closing the
     * first does not stop the second from being closed.
     */
    public static void closeQuietly(ResultSet rs, Statement stmt) {
        if (null != rs) {
            try {
                rs.close();
            } catch (Exception e) {
                //ignore
            }
        }

        if (null != stmt) {
            try {
                stmt.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Null-tolerant close used in the finally blocks of the single-statement helpers; close errors
     * are swallowed so they never replace the method's own return value or exception.
     */
    public static void closeQuietly(PreparedStatement pst) {
        if (null != pst) {
            try {
                pst.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Must get the same DataSource that getConnection used, so a transaction-bound connection
     * stays open until its transaction ends while any other is closed. A null conn is ignored and
     * release errors are swallowed.
     */
    public static void returnDBConnection(Connection conn, DataSource dataSource) {
        if (null != conn) {
            try {
                DataSourceUtils.releaseConnection(conn, dataSource);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * 重命名表名
     *
     * @param conn
     * @param sql
     * @return
     * @throws Exception
     */
    public static Boolean rename(Connection conn, String sql) throws Exception {
        // Only SQLException is turned into false; any other exception from prepare or execute
        // propagates, which is why the method declares throws Exception.
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.execute();
            return true;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************rename  table sql:{}****************rename table  is error, msg:{}", sql, stackTrace);
            return false;
        } finally {
            closeQuietly(preparedStatement);
        }
    }

    /**
     * 验证表是否已经存在
     *
     * @param dbSource
     * @param connection
     * @param db
     * @param table
     * @return
     */
    public static boolean exists(DbSource dbSource, Connection connection, String db, String table) throws Exception {

        // The default check uses SHOW TABLES with LIKE, so the table name is matched as a pattern:
        // _ and % in it match any character, e.g. a_b also matches axb. Only the first row is
        // needed, since a match just has to exist.
        String sql = "SHOW TABLES FROM `%s` LIKE'%s'";
        sql = String.format(sql, db, table);
        //DM 类型数据源 验证表是否存在
        if (CommonEnum.TASK_TYPE.DM.value().equals(dbSource.getDbType())) {
            // For a source whose type equals the DM value the whole query is replaced, and db is
            // not used, so the lookup in sysobjects is by name alone.
            sql = "select name from sysobjects where name= '%s'";
            sql = String.format(sql, table);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            return rs.next();
        } finally {
            closeQuietly(rs, ps);
        }

    }

    /**
     * Sets the timeout on the caller's statement, which keeps that setting after the call. The
     * returned ResultSet and the statement stay open and must be closed by the caller, e.g. with
     * closeQuietly(rs, stmt).
     */
    public static ResultSet query(Statement stmt, String sql) throws SQLException {
        // setQueryTimeout takes seconds: 12000 s.
        stmt.setQueryTimeout(SOCKET_TIMEOUT);
        return stmt.executeQuery(sql);
    }

    /**
     * 设置 preparedStatement 参数类型
     *
     * @param preparedStatement
     * @param columnIndex
     * @param columnType
     * @param columnValue
     */
    public static void fillPreparedStatement(PreparedStatement preparedStatement, int columnIndex, int columnType, Object columnValue) throws Exception {
        // This is null when the value is not a java.util.Date. Such a value, null included, is
        // left to the driver's setObject, as for the other types.
        Date utilDate = columnValue instanceof Date ? (Date) columnValue : null;
        if (utilDate == null) {
            preparedStatement.setObject(columnIndex, columnValue);
            return;
        }

        // For a Date value the JDBC type picks the setter: DATE, TIME and TIMESTAMP each wrap the
        // same epoch milliseconds in the matching java.sql class. Any other type code, e.g.
        // Types.VARCHAR with a Date, falls to setObject with the original object.
        switch (columnType) {
            case Types.DATE:
                java.sql.Date sqlDate = new java.sql.Date(utilDate.getTime());
                preparedStatement.setDate(columnIndex, sqlDate);
                break;
            case Types.TIME:
                Time sqlTime = new Time(utilDate.getTime());
                preparedStatement.setTime(columnIndex, sqlTime);
                break;
            case Types.TIMESTAMP:
                Timestamp sqlTimestamp = new Timestamp(utilDate.getTime());
                preparedStatement.setTimestamp(columnIndex, sqlTimestamp);
                break;
            default:
                preparedStatement.setObject(columnIndex, columnValue);
                break;
        }
    }

    /**
     * 删除 table
     *
     * @param conn
     * @param targetDb
     * @param table
     * @return
     */
    public static Boolean dropTable(Connection conn, String targetDb, String table) {
        // db and table are inserted unquoted as db.table. Because of IF EXISTS, a missing table
        // still yields true.
        String sql = "DROP TABLE IF EXISTS %s.%s";
        sql = String.format(sql, targetDb, table);
        return dropTable(conn, sql);
    }

    /**
     * Runs whatever statement it is given and logs it at info on success. Unlike rename and
     * createTable it catches every Exception, so this overload never throws and reports all
     * failures as false.
     */
    public static Boolean dropTable(Connection conn, String sql) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.execute();
            LogUtils.getLogger().info("***************drop  table sql:{}****************drop table", sql);
            return true;
        } catch (Exception e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************drop  table sql:{}****************drop table  is error, msg:{}", sql, stackTrace);
            return false;
        } finally {
            closeQuietly(preparedStatement);
        }
    }


    /**
     * 在集群 ck_clusters 上删除 table
     *
     * @param conn
     * @param targetDb
     * @param table
     * @return
     */
    public static Boolean dropTableByCkClusters(Connection conn, String targetDb, String table) {
        // Same as dropTable(conn, db, table) but with ON CLUSTER ck_clusters appended, so the
        // server issues the drop across that cluster. It shares the single-statement overload's
        // logging and false-on-error handling.
        String sql = "DROP TABLE IF EXISTS %s.%s on cluster ck_clusters";
        sql = String.format(sql, targetDb, table);
        return dropTable(conn, sql);
    }

    /**
     * Adds a filter only for the columns the table has. With columnList [pdate, company_logo] the
     * SQL ends in where 1=1 AND pdate = ? AND company_logo = ?. columnList must not be null.
     */
    public static int queryCount(Connection conn, String targetDb, String table, String calcDate, List<String> columnList) throws Exception {

        // where 1=1 lets each optional filter be appended as AND ... without tracking whether it
        // is the first one.
        String sql = "SELECT count(1) FROM %s.%s where 1=1";
        sql = String.format(sql, targetDb, table);
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            if (columnList.contains("pdate")) {
                sql += " AND pdate = ?";
            }
            if (columnList.contains("company_logo")) {
                sql += " AND company_logo = ?";
            }
            preparedStatement = conn.prepareStatement(sql);
            // The binding must test the columns in the same order as the SQL built above.
            // paramIndex advances only after pdate is bound, so CustomConfig.company_logo lands at
            // index 2 when pdate is present and at index 1 otherwise, e.g. columnList
            // [company_logo].
            int paramIndex = 1;
            if (columnList.contains("pdate")) {
                preparedStatement.setString(paramIndex++, calcDate);
            }
            if (columnList.contains("company_logo")) {
                preparedStatement.setString(paramIndex, CustomConfig.company_logo);
            }
            resultSet = preparedStatement.executeQuery();
            // An empty result yields 0 rather than an exception; getInt also gives 0 for a SQL
            // NULL.
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        } finally {
            closeQuietly(resultSet, preparedStatement);
        }
    }

    /**
     * Counts every row with no filters and logs the SQL first. It shares queryCount's 0-on-empty
     * rule and, like it, lets SQLException reach the caller.
     */
    public static int queryCountByDm(Connection conn, String targetDb, String table) throws Exception {

        String sql = "SELECT count(1) FROM %s.%s where 1=1";
        sql = String.format(sql, targetDb, table);
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            LogUtils.getLogger().info("***************count  table sql:{}****************", sql);
            preparedStatement = conn.prepareStatement(sql);
            resultSet = preparedStatement.executeQuery();
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        } finally {
            closeQuietly(resultSet, preparedStatement);
        }
    }


    /**
     * 创建表
     *
     * @param conn
     * @param sql
     * @return
     */
    public static Boolean createTable(Connection conn, String sql) {

        // Executes caller-built DDL as given. Only SQLException becomes false, so a
        // RuntimeException from the driver still reaches the caller.
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.execute();
            return true;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************create table sql:{}****************create table  is error, msg:{}", sql, stackTrace);
            return false;
        } finally {
            closeQuietly(preparedStatement);
        }
    }

    /**
     * 增加字段
     *
     * @param conn
     * @param sql
     * @return
     */
    public static Boolean addColumn(Connection conn, String sql) {
        // Same single-statement pattern as createTable; the caller supplies the complete ALTER
        // statement.
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.execute();
            return true;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************add column sql:{}****************add column  is error, msg:{}", sql, stackTrace);
            return false;
        } finally {
            closeQuietly(preparedStatement);
        }
    }


    /**
     * 删除ck 分区
     *
     * @param conn
     * @return
     */
    public static Boolean dropPartition(Connection conn, String targetDb, String targetTable, String partition, String ckType) {
        // By default the partition is dropped from the <db>_local.<table>_local table across
        // cluster ck_clusters. For example, db ods, table t and partition p give ALTER TABLE
        // ods_local.t_local on cluster ck_clusters drop partition p. The partition text is
        // inserted verbatim, so any quoting it needs must already be in it.
        String sql = "ALTER TABLE %s_local.%s_local on cluster ck_clusters drop partition %s";
        sql = String.format(sql, targetDb, targetTable, partition);
        // A STANDALONE ckType replaces the statement with one on db.table itself, without the
        // _local suffixes or ON CLUSTER. Any other value, null included, keeps the cluster form,
        // because equals is called on the enum's value.
        if (CommonEnum.ClickHouseTypeEnum.STANDALONE.getValue().equals(ckType)) {
            sql = "ALTER TABLE " + targetDb + "." + targetTable + "  drop partition " + partition;
        }
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.execute();
            return true;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************drop partition sql:{}****************drop partition  is error, msg:{}", sql, stackTrace);
            return false;
        } finally {
            closeQuietly(preparedStatement);
        }
    }


    /**
     * 记录表更新信息
     *
     * @param conn
     * @param targetTable
     * @param calcDate
     * @return
     */
    public static Boolean updateInfo(Connection conn, String db, String targetTable, String calcDate, Integer taskType) {
        // Only the database name is formatted into the SQL; table name, date and task type are
        // bound as parameters. taskType goes in as text through String.valueOf, so a null taskType
        // is stored as the string null.
        String sql = "INSERT INTO `%s`.`conf_table_update_info` (`table_name`,`calc_date`,`task_type`) VALUES (?,?,?)";
        sql = String.format(sql, db);
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, targetTable);
            preparedStatement.setString(2, calcDate);
            preparedStatement.setString(3, String.valueOf(taskType));
            preparedStatement.execute();
            return true;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************insert sql:{}**************** is error, msg:{}", sql, stackTrace);
            return false;
        } finally {
            closeQuietly(preparedStatement);
        }
    }

    /**
     * @param conn
     * @param db   单机版 user_mall_ods
     *             分布式 ods_write
     * @return
     */
    public static List<TableSchema> getCkTableSchemaList(Connection conn, String db, String tableName) {

        // Rows are ordered by position ascending, so the list follows the table's column order.
        // Each TableSchema takes the tableName argument as its table name. An unknown table gives
        // an empty list, while a SQLException gives null, so callers must handle both.
        String sql = "select database ,`table` ,name ,`type` ,comment ,`position`,is_in_partition_key from `system`.columns  where database=? and `table` =? order by `position`  asc ";
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setObject(1, db);
            preparedStatement.setObject(2, tableName);
            resultSet = preparedStatement.executeQuery();
            List<TableSchema> tableSchemaList = new ArrayList<>();
            while (resultSet.next()) {
                String databaseName = resultSet.getString(1);
                String columnName = resultSet.getString(3);
                String columnType = resultSet.getString(4);
                String columnComment = resultSet.getString(5);
                Integer columnIndex = resultSet.getInt(6);
                TableSchema tableSchema = new TableSchema(databaseName, tableName, columnName, columnType, columnComment, columnIndex);
                tableSchemaList.add(tableSchema);
            }
            return tableSchemaList;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************getCkTableSchemaList sql:{}****************getCkTableSchemaList  is error, msg:{}", sql, stackTrace);
            return null;
        } finally {
            closeQuietly(resultSet, preparedStatement);
        }
    }


    /**
     * 保存 create table sql
     *
     * @param conn
     * @param targetTable
     * @param createTableSql
     * @return
     */
    public static Boolean saveCreateTableSql(Connection conn, String targetTable, String createTableSql) {
        // The table name is unqualified, so the row goes to conf_ck_create_table_sql in the
        // connection's current database, whereas updateInfo formats the database in.
        String sql = "INSERT INTO `conf_ck_create_table_sql` (`table_name`,`create_table_sql`) VALUES (?,?)";
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, targetTable);
            preparedStatement.setString(2, createTableSql);
            preparedStatement.execute();
            return true;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************save create table sql:{}****************save create table sql  is error, msg:{}", sql, stackTrace);
            return false;
        } finally {
            closeQuietly(preparedStatement);
        }
    }

    /**
     * Returns null both when no row matches and when the query fails; limit 1 and the single
     * next() mean at most one row is mapped. Columns are read by label here, while
     * getCkTableSchemaList reads them by position.
     */
    public static Tables getCkMetaData(Connection conn, String targetDb, String targetTable) {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            String sql = "select database ,`name`,partition_key ,sorting_key ,primary_key  from `system`.tables  where  database =? and `name`=? limit 1 ";
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, targetDb);
            preparedStatement.setString(2, targetTable);
            resultSet = preparedStatement.executeQuery();
            if (!resultSet
                    .next()) {
                return null;
            }
            String database = resultSet.getString("database");
            String name = resultSet.getString("name");
            String partitionKey = resultSet.getString("partition_key");
            String sortingKey = resultSet.getString("sorting_key");
            String primaryKey = resultSet.getString("primary_key");
            return new Tables(database, name, partitionKey, sortingKey, primaryKey);
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************getCkTableInfo targetTable:{}****************getCkTableInfo  is error, msg:{}", targetTable, stackTrace);
            return null;
        } finally {
            closeQuietly(resultSet, preparedStatement);
        }
    }


    public static List<Parts> getCkPartsList(Connection conn, String targetDb, String targetTable) {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            // Rows come newest first by modification_time, so element 0 is the most recently
            // modified part; the time is kept as the driver's string form. A table with no parts
            // gives an empty list, and a SQLException gives null.
            String sql = "select database,`table`,`partition` ,modification_time  from `system`.parts  where  database =? and `table`=?  order by modification_time  desc ; ";
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, targetDb);
            preparedStatement.setString(2, targetTable);
            resultSet = preparedStatement.executeQuery();
            List<Parts> partsList = new ArrayList<>();
            while (resultSet.next()) {
                String database = resultSet.getString("database");
                String table = resultSet.getString("table");
                String partition = resultSet.getString("partition");
                String modificationTime = resultSet.getString("modification_time");
                Parts parts = new Parts(database, table, partition, modificationTime);
                partsList.add(parts);
            }
            return partsList;
        } catch (SQLException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************getCkPartsList targetTable:{}****************getCkPartsList  is error, msg:{}", targetTable, stackTrace);
            return null;
        } finally {
            closeQuietly(resultSet, preparedStatement);
        }
    }
}
