/*
 * Lazily builds and caches one Druid connection pool per task-type integer, then runs read-only
 * SQL against it: a liveness probe, row counts, paged and key-split selects, and a column-name
 * lookup. Callers reach the single instance through getInstance. Except for isAlive, every query
 * method uses the pool for the MYSQL task type, whatever pools exist. SQL text is built by joining
 * the caller's database, table, field and condition strings, and only the index value and the
 * metadata names are bound as parameters. Each query borrows a connection through Spring's
 * DataSourceUtils, converts the result set to a list, then closes everything in a finally block.
 */
package iflytek.edu.bigdata.util.druid;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.google.common.collect.Lists;
import com.iflytek.edu.db.ext.config.ConfigReader;

import iflytek.edu.bigdata.conf.DruidFilterAdapter;
import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.exception.BusinessException;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.StringUtil;
import iflytek.edu.bigdata.util.prop.CustomConfig;
import iflytek.edu.bigdata.util.prop.DruidConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * @Description 基于阿里druid数据连接池封装一个查询工具类
 **/
public class DruidUtil {

    /**
     * Maps each task type code to its pool. Only createDataSource writes to it and getDataSource
     * reads it, and both run synchronized on the single instance.
     */
    private static Map<Integer,DruidDataSource> dataSourceMap = new ConcurrentHashMap<>();


    /**
     * Built eagerly and exposed by getInstance, since the constructor is private.
     */
    private static DruidUtil druidUtil = new DruidUtil();

    private DruidUtil(){}

    /**
     * Creates the pool on first request for a type. If creation throws, nothing is stored and this
     * returns null, so a later call tries creating it again.
     */
    public synchronized DruidDataSource getDataSource(int taskType){
        if (!dataSourceMap.containsKey(taskType)){
            createDataSource(taskType);
        }
        return dataSourceMap.get(taskType);
    }

  /**
   * Picks driver, URL and credentials by task type. An unknown type falls back to the MySQL
   * settings but is stored under its own key, so it gets a separate pool with the same target. Any
   * exception is logged and the map is left unchanged.
   */
  private synchronized void createDataSource(int taskType) {
    try {
      DruidDataSource datasource = new DruidDataSource();
      String driverClassName = null, url = null, username = null, password = null;
      //根据数据类型区分数据驱动配置
      if (CommonEnum.TASK_TYPE.MYSQL.value() == taskType) {
        driverClassName = DruidConfig.mysql_driver;
        url = CustomConfig.mysql_url;
        username = CustomConfig.mysql_username;
        password = CustomConfig.mysql_password;
      } else if (CommonEnum.TASK_TYPE.CLICKHOUSE.value() == taskType) {
        driverClassName = DruidConfig.clickHouse_driver;
        url = CustomConfig.clickHouse_url;
        username = CustomConfig.clickHouse_username;
        password = CustomConfig.clickHouse_password;
      }else if(CommonEnum.TASK_TYPE.DM.value() == taskType){
        driverClassName = DruidConfig.dm_driver;
        url = CustomConfig.dm_url;
        username = CustomConfig.dm_username;
        password = CustomConfig.dm_password;
        //加载适配器配置并添加代理过滤器
        try{
          // A failed adapter config load is only logged. The proxy filter below is still attached
          // and the pool is still created.
          ConfigReader.initConfig();
        }catch (Exception e){
          LogUtils.getLogger().error("Edu db-adapter agent initialized failure. Shutting down.", e);
        }
        // Only DM pools get this proxy filter, which wraps their connections.
        datasource.setProxyFilters(Lists.newArrayList(new Filter[]{new DruidFilterAdapter()}));
      } else if (CommonEnum.TASK_TYPE.GBASE.value() == taskType) {
        driverClassName = DruidConfig.gbase_driver;
        url = CustomConfig.gbase_url;
        username = CustomConfig.gbase_username;
        password = CustomConfig.gbase_password;
      } else {
        //默认方式mysql
        driverClassName = DruidConfig.mysql_driver;
        url = CustomConfig.mysql_url;
        username = CustomConfig.mysql_username;
        password = CustomConfig.mysql_password;
      }
      datasource.setDriverClassName(driverClassName);
      datasource.setUrl(url);
      datasource.setUsername(username);
      datasource.setPassword(password);
      // 配置初始化大小、最小、最大
      datasource.setInitialSize(DruidConfig.druid_initialSize);
      datasource.setMinIdle(DruidConfig.druid_minIdle);
      datasource.setMaxActive(DruidConfig.druid_maxActive);
      // 配置获取连接等待超时的时间
      datasource.setMaxWait(DruidConfig.druid_maxWait);
      // 配置间隔多久才进行一次检测
      datasource.setTimeBetweenEvictionRunsMillis(DruidConfig.druid_timeBetweenEvictionRunsMillis);
      // 配置一个连接在池中最小生存的时间
      datasource.setMinEvictableIdleTimeMillis(DruidConfig.druid_minEvictableIdleTimeMillis);
      datasource.setValidationQuery(DruidConfig.druid_validationQuery);
      datasource.setTestWhileIdle(DruidConfig.druid_testWhileIdle);
      datasource.setTestOnBorrow(DruidConfig.druid_testOnBorrow);
      datasource.setTestOnReturn(DruidConfig.druid_testOnReturn);
      datasource.setPoolPreparedStatements(DruidConfig.druid_poolPreparedStatements);
      datasource.setMaxPoolPreparedStatementPerConnectionSize(
              DruidConfig.druid_maxPoolPreparedStatementPerConnectionSize);
      // Abandoned-connection reclaim is off, so a connection that is never released stays counted
      // against maxActive.
      datasource.setRemoveAbandoned(false);
      datasource.addFilters(DruidConfig.druid_filters);

      // Stored only after every setting is applied. Druid initialises the pool lazily on its first
      // getConnection.
      dataSourceMap.put(taskType, datasource);
    } catch (Exception e) {
      LogUtils.getLogger().error("创建数据源失败：", e);
    }
  }

  public static DruidUtil getInstance(){
    return druidUtil;
    }

    /**
     * 查看连接池是否存活
     * @return
     */
    public Boolean isAlive(int taskType) {
        // Returns true only if "SELECT 1" yields a first row whose first column equals 1. Any
        // failure is logged and gives false, not an exception.
        Boolean result = false;
        String sql = "SELECT 1 ";
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        DruidDataSource datasource = getDataSource(taskType);
        try{
            con  = getConnection(datasource);
            statement = con.prepareStatement(sql);
            res = statement.executeQuery();
            if (res.next() && res.getInt(1) == 1){
                result = true;
            }
        }catch (Exception e){
            LogUtils.getLogger().error("数据获取失败：", e);
        } finally {
            closeRsc(con,statement,res,datasource);
        }
        return result;
    }



    /**
     * 根据索引字段分割数据
     * @param dbName
     * @param tableName
     * @param condition
     * @return
     */
    public List queryIndexKeyList(String dbName, String tableName,
                                  String condition, String indexkey)
            throws BusinessException {
        // Only the database name is backtick-quoted. The table name and index key go in as given.
        String fullTable = "`" + dbName + "`." + tableName;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT DISTINCT ").append(indexkey)
                .append(" FROM ").append(fullTable);
        if(!StringUtils.isBlank(condition)){
            builder.append(" WHERE ").append(condition);
        }
        // Returns one map per distinct value, keyed by the column name.
        return queryData(builder.toString(),Map.class);
    }

    /**
     * 查询数据库表满足条件的记录数
     *
     * @param dbName
     * @param tableName
     * @param condition 过滤条件
     * @return
     */
    public Integer queryCount(String dbName, String tableName,
                              String condition) throws BusinessException{
        Integer result = 0 ;
        // The placeholders are filled in order, database then table. quoteReplacement keeps "$" or
        // "\" in a name literal, so "a$b" becomes `a$b` and is not treated as a group reference.
        String sql = "select count(1) from `{}`.{} where 1 = 1";
        sql = sql.replaceFirst("\\{}", Matcher.quoteReplacement(dbName));
        sql = sql.replaceFirst("\\{}", Matcher.quoteReplacement(tableName));
        // "where 1 = 1" lets any condition be appended with AND without checking whether a WHERE
        // already exists.
        if(!StringUtils.isBlank(condition)){
            sql += " AND "+condition;
        }
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        DruidDataSource datasource = getDataSource(CommonEnum.TASK_TYPE.MYSQL.value());
        try{
            con  = getConnection(datasource);
            statement = con.prepareStatement(sql);
            res = statement.executeQuery();
            // A count query returns one row, so only the first row is read. Errors are wrapped in
            // BusinessException, unlike isAlive, which swallows them.
            while(res.next()){
                //直接取出count(1)的大小
                result = res.getInt(1);
                break;
            }
        }catch (Exception e){
            LogUtils.getLogger().error("数据获取失败：", e);
            throw new BusinessException(e);
        } finally {
            closeRsc(con,statement,res,datasource);
        }
        return  result;
    }

    /**
     * 关闭连接池资源
     * @param con
     * @param statement
     * @param res
     */
    private void closeRsc(Connection con, PreparedStatement statement,
                          ResultSet res,DruidDataSource datasource) {
        // Closes in reverse order of opening: result set, then statement, then the connection is
        // handed back through releaseConnection.
        try{
            if (res != null){
                res.close();
            }
            if (statement != null){
                statement.close();
            }
            if (con != null){
                releaseConnection(datasource,con);
            }
        }catch (Exception e){
            LogUtils.getLogger().error("关闭连接失败：", e);
        }
    }

    /**
     * 查询数据库表分页数据指定的字段
     *
     * @param dbName
     * @param tableName
     * @param findFields 待查询字段
     * @param pageSize
     * @return
     */
    public List queryListData(String dbName, String tableName,
                              List<String> findFields, String condition,
                              int pageNo, int pageSize) throws BusinessException{
        String sql = "select {} from `{}`.{} where 1 = 1";
        String fields = "*";
        // A null or empty field list selects every column.
        if (findFields != null && findFields.size() > 0){
            fields = StringUtils.join(findFields, ",");
        }
        // Fields are substituted first, so the three placeholders fill as fields, database, table.
        sql = sql.replaceFirst("\\{}", Matcher.quoteReplacement(fields));
        sql = sql.replaceFirst("\\{}", Matcher.quoteReplacement(dbName));
        sql = sql.replaceFirst("\\{}", Matcher.quoteReplacement(tableName));
        if (StringUtils.isNotEmpty(condition)) {
            sql += " AND " +condition;
        }

        // pageNo is 1-based. For example, pageNo 3 with pageSize 20 gives "limit 40 , 20". A
        // pageNo of 0 or less adds no limit and returns all matching rows.
        if (pageNo > 0){
            sql += " limit " + ((pageNo -1) * pageSize) + " , " + pageSize;
        }
        return queryData(sql, Map.class);
    }


    /**
     * 根据主键分割查询数据
     * @param dbName
     * @param tableName
     * @param findFields
     * @param condition 查询条件
     * @param priKey 主键字段
     * @param pageNo
     * @param pageSize
     * @return
     * @throws BusinessException
     */
    public List queryListDataWithPriKey(String dbName, String tableName,
              List<String> findFields,String condition,String priKey, int pageNo,
               int pageSize) throws BusinessException {
      String fullTable = "`" + dbName + "`." + tableName;
      // For example, pageNo 2 with pageSize 100 gives offset 100.
      int offset = (pageNo-1)*pageSize;
      String fields = "*";
      if (findFields != null && findFields.size() > 0){
        fields = StringUtils.join(findFields, ",");
      }
      StringBuilder startSql = new StringBuilder();
      // The subquery finds the primary key at position offset in key order. In the example above
      // that is the 101st key.
      startSql.append(" SELECT ").append(priKey).append(" FROM ").append(fullTable);
      if (StringUtil.checkNotNull(condition)){
        startSql.append(" WHERE ").append(condition);
      }
      startSql.append(" ORDER BY ").append(priKey).append(" LIMIT ").append(offset).append(", 1");

      StringBuilder sqlBuilder = new StringBuilder();
      // The outer query takes rows whose key is at or above the subquery's key. If offset is past
      // the last matching row, the subquery yields no row, the comparison is with NULL and the
      // result is empty.
      sqlBuilder.append("SELECT ").append(fields).append(" FROM ").append(fullTable)
          .append(" WHERE ").append(priKey).append(" >= ").append("(").append(startSql.toString()).append(" ) ");
      // The condition is repeated outside the subquery so that rows it excludes cannot fill the
      // page.
      if (StringUtil.checkNotNull(condition)) {
        sqlBuilder.append(" AND ").append(condition);
      }
      // The key order and LIMIT pageSize make the page the next pageSize matching keys from the
      // start key.
      sqlBuilder.append(" ORDER BY ").append(priKey).append(" LIMIT ").append(pageSize);
      return queryData(sqlBuilder.toString(),Map.class);
    }

    /**
     *
     * 根据索引字段分割查询
     * @param dbName
     * @param tableName
     * @param findFields
     * @param condition
     * @param indexKey
     * @param indexValue
     * @return
     * @throws BusinessException
     */
    public List queryListDataWithIndexKey(String dbName, String tableName,
                  List<String> findFields,String condition,String indexKey,
                  Object indexValue) throws BusinessException {
      String fullTable = "`" + dbName + "`." + tableName;
      String fields = "*";
      if (findFields != null && findFields.size() > 0){
        fields = StringUtils.join(findFields, ",");
      }
      StringBuilder sqlBuilder = new StringBuilder();
      sqlBuilder.append("SELECT ").append(fields).append(" FROM ").append(fullTable)
          .append(" WHERE ").append(indexKey).append(" = ?");
      if (StringUtil.checkNotNull(condition)){
        sqlBuilder.append(" AND ").append(condition);
      }
      return queryData(sqlBuilder.toString(),Map.class, indexValue);
    }

    /**
     * 查询表字段属性
     * @param dbName
     * @param tableName
     * @return
     */
    public List<String> findTableMeta(String dbName, String tableName) throws BusinessException{
        // The schema and table names are bound. Ordering by ORDINAL_POSITION returns the columns
        // in their table-definition order.
        String sql = "SELECT COLUMN_NAME from " +
                "information_schema.`COLUMNS` where TABLE_SCHEMA = ? " +
                "and TABLE_NAME= ? order by ORDINAL_POSITION ASC";


        // Passing String.class makes convertList return the first column as plain strings.
        return queryData(sql, String.class, dbName, tableName);
    }


    /**
     * 执行sql并转换查询结果
     *
     * @param sql
     * @return
     * @throws BusinessException
     */
    private <T> List<T> queryData(String sql,Class<T> t) throws BusinessException{
        // Delegates with an empty parameter array, so no values are bound.
        return queryData(sql, t, new Object[0]);
    }

    private <T> List<T> queryData(String sql,Class<T> t, Object... params) throws BusinessException{
        Connection con = null;
        PreparedStatement statement = null;
        ResultSet res = null;
        DruidDataSource datasource = getDataSource(CommonEnum.TASK_TYPE.MYSQL.value());
        try{
            con  = getConnection(datasource);
            statement = con.prepareStatement(sql);
            // JDBC parameter indices are 1-based, so params[0] binds to position 1.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            res = statement.executeQuery();
            // Conversion must finish inside the try, because the finally block closes the result
            // set and releases the connection.
            return convertList(res,t);
        }catch (Exception e){
            LogUtils.getLogger().error("数据获取失败：", e);
            throw new BusinessException(e);
        } finally {
            closeRsc(con,statement,res,datasource);
        }
    }

    /**
     * 将执行SQL之后得到的结果集，转换成List
     *
     * @param rs：结果集的合辑
     * @return：String类型时返回第一列的值，否则每行转为以列名为键的Map
     * @throws SQLException
     */
    private  <T> List<T> convertList(ResultSet rs, Class<T> t) throws SQLException {
        // A raw list whose element type depends on t: Strings for String.class, otherwise Maps.
        List list = new LinkedList();
        // For String, each row adds the value of column 1 and ignores any other columns.
        if(String.class == t){
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }else{
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();
                for (int i = 1; i <= columnCount; i++) {
                    // Keys are the column names from the metadata. If two columns share a name,
                    // the later one overwrites the earlier value in the row map.
                    rowData.put(md.getColumnName(i), rs.getObject(i));
                }
                list.add(rowData);
            }
        }

        return list;
    }


  private  void releaseConnection(DataSource datasource,Connection connection){
        try {
            // DataSourceUtils closes the connection unless it is bound to a Spring-managed
            // transaction, in which case it stays open for that transaction. Failures are only
            // logged.
            DataSourceUtils.releaseConnection(connection,datasource);
        } catch (Exception e){
            LogUtils.getLogger().error("释放连接失败：", e);
        }
  }

    private Connection getConnection(DataSource datasource){
        try {
            // Returns the transaction-bound connection if Spring has one for this data source,
            // otherwise takes a new one from the pool. The exception is logged and rethrown, so
            // callers' catch blocks still see it.
            return DataSourceUtils.getConnection(datasource);
        } catch (Exception e){
            LogUtils.getLogger().error("创建连接失败：", e);
            throw e;
        }
    }


}
