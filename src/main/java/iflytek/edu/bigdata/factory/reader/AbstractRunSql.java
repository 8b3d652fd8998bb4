/*
 * Base class for per-database writers that hold one delivery job's target, source settings and
 * expected row count, and add shared checks against the target database. Subclasses give the
 * dialect-specific DDL through the three abstract methods. The three public helpers each borrow a
 * connection from the pooled DataSource that DruidIssuedUtil keeps for a DbSource, do their work
 * through DBUtil, and hand the connection back in a finally block. checkDataQuantity compares the
 * restored row count with the delivered count, existsTable probes for a table, and updateInfo
 * makes sure a conf_table_update_info table exists in the source's database before recording a
 * table's refresh there.
 */
package iflytek.edu.bigdata.factory.reader;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.entity.TableSchema;
import iflytek.edu.bigdata.util.DBUtil;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;

import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class AbstractRunSql {
    // 目标库和目标表
    protected String targetDb;
    protected String targetTable;
    /**
     * targetTableNew and targetTableBak are not set by either constructor; they stay null until a
     * subclass assigns them.
     */
    protected String targetTableNew;
    protected String targetTableBak;
    // 数据源信息
    protected DbSource dbSource;
    // 下发数据源配置
    protected IssuedConfigV2 issuedConfigV2;
    // 计算日期
    protected String calcDate;
    // 文件路径
    protected String filePath;
    // 任务对象
    protected IssuedInfo issuedInfo;
    // 下发表数据量
    protected Integer tableDataQuantity;
    // 第一次创建表
    protected Boolean firstCreateTableFlag;

    /**
     * Copies the eight arguments into fields as given. targetTableNew, targetTableBak and
     * firstCreateTableFlag are left null.
     */
    public AbstractRunSql(String targetDb, String targetTable, DbSource dbSource,
                          IssuedConfigV2 issuedConfigV2, String calcDate, String filePath,
                          IssuedInfo issuedInfo, Integer tableDataQuantity) {
        this.targetDb = targetDb;
        this.targetTable = targetTable;
        this.dbSource = dbSource;
        this.issuedConfigV2 = issuedConfigV2;
        this.calcDate = calcDate;
        this.filePath = filePath;
        this.issuedInfo = issuedInfo;
        this.tableDataQuantity = tableDataQuantity;
    }

    /**
     * Leaves every field null, so dbSource, issuedConfigV2, issuedInfo and the counts must be set
     * before checkDataQuantity or existsTable, which read them.
     */
    public AbstractRunSql() {
    }

    /**
     * Returns a list of statements rather than one string, so a dialect can need several
     * statements for a single create.
     */
    public abstract List<String> getCreateTableSql(
            String targetTable, String targetTableNew, Integer streamType);

    public abstract List<String> getAddColumnSql(TableSchema tableSchema);

    public abstract String getDbColumnType(String columnType);

    /**
     * 校验下发和还原的数据量是否一致
     *
     * @return 是否一致
     */
    public Boolean checkDataQuantity(String targetDb,String targetTable) {
        // The pool is looked up from the dbSource field, while the database and table come from
        // the parameters, which shadow the fields of the same name.
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try {
            connection = DBUtil.getConnection(dataSource);
            // The column list is used only by the non-DM count below.
            List<String> columnList = issuedConfigV2.getIssueColumnList();
            int count = 0;
            // 达梦
            if (dbSource.getDbType().equals(CommonEnum.TASK_TYPE.DM.value())) {
                // For DM the count is taken on the whole table, without filtering by calcDate or
                // by columns.
                count = DBUtil.queryCountByDm(connection, targetDb, targetTable);
            } else {
                // For every other database type the count is narrowed by calcDate and the issued
                // column list.
                count = DBUtil.queryCount(connection, targetDb, targetTable,
                        calcDate, columnList);
            }
            // 还原的数据量和下发的数据量一致
            if (count != tableDataQuantity) {
                // The int count is compared against the unboxed Integer. Example: delivered 1000
                // and counted 998 logs both numbers and returns false. A null tableDataQuantity
                // throws on unboxing, and the catch below turns that into false as well.
                LogUtils.getLogger().error(issuedInfo.getTaskId(), CommonEnum.LOG_TYPE.TYPE_2.getValue(),
                        "***************{}--{}****************数据量不一致，下发量:{}，还原量:{}",
                        targetTable,calcDate,tableDataQuantity,count);
                return false;
            }
            return true;
        } catch (Exception e) {
            // Every failure, including a failed connection, is logged with its full stack trace
            // and reported as false instead of being rethrown.
            String exception = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error(issuedInfo.getTaskId(), CommonEnum.LOG_TYPE.TYPE_2.getValue(),
                    "***************{}--{}****************校验数据量异常, msg:{}",  targetTable,calcDate,exception);
            return false;
        } finally {
            // Runs even when getConnection threw, in which case connection is still null at this
            // point.
            DBUtil.returnDBConnection(connection, dataSource);
        }
    }


    /**
     * Unlike checkDataQuantity, errors are not caught here; they reach the caller, and the
     * connection is still handed back in the finally block.
     */
    public Boolean existsTable(String targetDb,String targetTable) throws Exception {
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try {
            connection = DBUtil.getConnection(dataSource);
            return DBUtil.exists(dbSource,connection, targetDb, targetTable);
        } finally {
            DBUtil.returnDBConnection(connection, dataSource);
        }
    }

    /**
     * Uses the dbSource passed in, not the field, for both the pool and the database name. The
     * bookkeeping table must be created successfully before the update is tried.
     */
    public boolean updateInfo(DbSource dbSource, String targetTable, String calcDate, Integer
            taskType) {
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try {
            connection = DBUtil.getConnection(dataSource);
            // The bookkeeping table lives in the source's configured database, not in targetDb.
            String db = dbSource.getDbDataBase();
            String createSql=createSql(taskType,db);
            Boolean createTableFlag = DBUtil.createTable(connection,createSql);
            // If the DDL step fails, the update is skipped so that no write is attempted against a
            // table that may not exist.
            if(!createTableFlag){
                return false;
            }
            Boolean updateInfoFlag = DBUtil.updateInfo(connection, db, targetTable, calcDate,
                    taskType);
            if(updateInfoFlag){
                return true;
            }else {
                return false;
            }
        } catch (Exception e) {
            String exception = ExceptionUtils.getStackTrace(e);
            // Unlike checkDataQuantity, this log call carries no task id or log type.
            LogUtils.getLogger().error("***************{}--{}****************" +
                    " update info is error, msg:{}", targetTable, calcDate, exception);
        } finally {
            DBUtil.returnDBConnection(connection, dataSource);
        }
        // Reached only after an exception, since both outcomes of the try block return directly.
        return false;
    }

    /**
     * Picks the DDL for conf_table_update_info by taskType: 2 gives a ClickHouse MergeTree ordered
     * by id, 4 a DM table with an identity key, 5 a GBase table, and 0 and every other value a
     * MySQL InnoDB table. A null taskType throws on unboxing; inside updateInfo that is caught and
     * leads to false.
     */
    private String createSql(Integer taskType, String db) {
        String createSql;
        switch (taskType) {
            case 2: //ck
                createSql = "CREATE TABLE IF NOT  EXISTS `"+ db +"`.`conf_table_update_info` (\n" +
                        "  `id` Int32," +
                        " `table_name` String, " +
                        " `calc_date` String, " +
                        " `task_type` String," +
                        " `create_time` String,\n" +
                        "  `is_success` String,  `is_delete` String ) ENGINE = MergeTree() ORDER BY id SETTINGS index_granularity = " +
                        "8192;";
                break;
            case 4: //dm
                createSql="CREATE TABLE IF NOT EXISTS \"" + db + "\".\"conf_table_update_info\"(" +
                        "\n\"id\" BIGINT IDENTITY(121029, 2) NOT NULL," +
                        " \"table_name\" VARCHAR(510)," +
                        " \"calc_date\" VARCHAR(64),\n" +
                        "\"task_type\" VARCHAR(4)," +
                        " \"create_time\" TIMESTAMP(0) DEFAULT CURRENT_TIMESTAMP()," +
                        " \"is_success\" VARCHAR(4) DEFAULT '1',\n" +
                        "\"is_delete\" VARCHAR(4) DEFAULT '0'," +
                        " NOT CLUSTER PRIMARY KEY(\"id\")) ;";
                break;
            case 5://gbase
                createSql = "CREATE TABLE IF NOT  EXISTS `" + db + "`.`conf_table_update_info` (" +
                        "  `id` bigint AUTO_INCREMENT NOT NULL," +
                        "\n  `table_name` character varying(510) DEFAULT NULL::character varying," +
                        "  `calc_date` character varying(64) DEFAULT NULL::character varying," +
                        "\n  `task_type` character varying(4) DEFAULT NULL::character varying," +
                        "  `create_time` timestamp without time zone DEFAULT b_db_statement_start_timestamp(0)," +
                        "\n  `is_success` character varying(4) DEFAULT NULL::character varying," +
                        "  `is_delete` character varying(4) DEFAULT NULL::character varying," +
                        "\n  CONSTRAINT navigation_user_guide_logs_pkey PRIMARY KEY (id) ) ;";
                break;
            case 0:
                createSql = "CREATE TABLE IF NOT  EXISTS `" + db + "`.`conf_table_update_info` (" +
                        "`id` int(11) unsigned NOT NULL AUTO_INCREMENT COMMENT 'id'," +
                        "\n  `table_name` varchar(255) DEFAULT NULL COMMENT '表名'," +
                        " `calc_date` varchar(32) DEFAULT NULL COMMENT '计算日期'," +
                        "\n  `task_type` varchar(2) DEFAULT NULL COMMENT '任务类型：0:mysql，1：mongo,2:ClickHouse,3:Hive,4:Dm8'," +
                        "\n  `create_time` timestamp NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '创建时间'," +
                        "`is_success` varchar(2) DEFAULT '1' COMMENT '是否成功 1是0否'," +
                        "\n  `is_delete` varchar(2) DEFAULT '0' COMMENT '是否删除 1是0否',  " +
                        "PRIMARY KEY (`id`)) ENGINE=InnoDB AUTO_INCREMENT=120903 DEFAULT CHARSET=utf8" +
                        " COMMENT='更新信息表';";
                break;
            case 3:
                // For taskType 3 no DDL is built, and an empty string is passed on to
                // DBUtil.createTable.
                createSql="";
                break;
            // Also reached by taskType 1. It differs from case 0 only in the text of the task_type
            // column comment.
            default://mysql
                createSql = "CREATE TABLE IF NOT  EXISTS `" + db + "`.`conf_table_update_info` (" +
                        "  `id` int(11) unsigned NOT NULL AUTO_INCREMENT COMMENT 'id'," +
                        "\n  `table_name` varchar(255) DEFAULT NULL COMMENT '表名'," +
                        "  `calc_date` varchar(32) DEFAULT NULL COMMENT '计算日期', " +
                        " `task_type` varchar(2) DEFAULT NULL COMMENT '任务类型：0:mysql，1：mongo,2:ClickHouse,3:Hive'," +
                        "\n  `create_time` timestamp NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '创建时间', " +
                        " `is_success` varchar(2) DEFAULT '1' COMMENT '是否成功 1是0否'," +
                        "\n  `is_delete` varchar(2) DEFAULT '0' COMMENT '是否删除 1是0否', " +
                        " PRIMARY KEY (`id`)\n) ENGINE=InnoDB AUTO_INCREMENT=120903 DEFAULT CHARSET=utf8" +
                        " COMMENT='更新信息表';";
        }
        return createSql;
    }
}
