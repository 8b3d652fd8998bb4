/*
 * Loads issued data into a MySQL table by building a fresh copy and swapping it in. At
 * construction, incremental table types get a day or month suffix on the target name, and an
 * existence check decides whether to write straight into the target (first load) or into a `_new`
 * side table. runPreSql drops and recreates that side table from the column schema, runInsertSql
 * fills it and checkDataQuantity counts it. runPostSql then moves the live table to `_bak`,
 * renames the side table into its place and records the load through updateInfo. The three derived
 * names sit in inherited fields that all these methods share.
 */
package iflytek.edu.bigdata.factory.reader.impl;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.entity.TableSchema;
import iflytek.edu.bigdata.factory.reader.AbstractRunSql;
import iflytek.edu.bigdata.factory.reader.IRunSql;
import iflytek.edu.bigdata.task.todb.InsertDataManage;
import iflytek.edu.bigdata.util.DBUtil;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

public class RunSqlMysqlImpl extends AbstractRunSql implements IRunSql {

    public RunSqlMysqlImpl(String targetDb, String targetTable, DbSource dbSource,
                           IssuedConfigV2 issuedConfigV2, String calcDate, String filePath, IssuedInfo issuedInfo, Integer tableDataQuantity) {
        super(targetDb, targetTable, dbSource, issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
        // Must run after super, so that targetDb and targetTable are already set; it rewrites
        // targetTable and derives targetTableNew, targetTableBak and firstCreateTableFlag from it.
        dealTableType(issuedConfigV2, calcDate);
    }

    /**
     * A blank table type or the full type leaves the name unchanged. The day type appends the
     * whole date. Every other type is treated as monthly: calcDate is expected in yyyy-MM-dd form,
     * so substring(0, 7) keeps yyyy-MM.
     */
    private void dealTableType(IssuedConfigV2 issuedConfigV2, String calcDate) {
        // 非全量数据
        if (StringUtils.isNotBlank(issuedConfigV2.getTableType()) && !(CommonEnum.TABLE_TYPE.FULL.getValue().equals(issuedConfigV2.getTableType()))) {
            // 天增量数据
            if (issuedConfigV2.getTableType().equals(CommonEnum.TABLE_TYPE.DAY_INCREMENT.getValue())) {
                targetTable = targetTable + "_" + calcDate.replaceAll("-", "");
            } else {
                // 月增量数据
                String calcMonth = calcDate.substring(0, 7);
                // With both dashes removed, table t becomes t_yyyyMMdd for the day type and
                // t_yyyyMM for the monthly type.
                targetTable = targetTable + "_" + calcMonth.replaceAll("-", "");
            }
        }
        // If the existence check throws, the flag stays false and the load takes the `_new` table
        // and rename path, as if the table already existed.
        boolean firstCreateTableFlag = false;
        try {
            firstCreateTableFlag = !existsTable(targetDb, targetTable);
        } catch (Exception e) {
            LogUtils.getLogger().error("***************run existsTable is error {}", e.getMessage());
        }
        this.firstCreateTableFlag = firstCreateTableFlag;
        if (firstCreateTableFlag) {
            // On a first load the side table and the live table share one name, so runPreSql
            // creates the target directly and runPostSql has nothing to rename.
            targetTableNew = targetTable;
        } else {
            this.targetTableNew = targetTable + "_new";
        }
        // The backup name is set in both cases, but only the swap in runPostSql uses it.
        this.targetTableBak = targetTable + "_bak";
    }

    /**
     * This constructor skips dealTableType, so the table names stay unset.
     */
    public RunSqlMysqlImpl() {
    }


    @Override
    public Boolean runPreSql() {

        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try {
            connection = DBUtil.getConnection(dataSource);
            // 删除 New表
            String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTableNew);
            // Each DDL step here and in runPostSql gets one retry after a 3-second pause; a second
            // failure ends the method with false.
            if (!DBUtil.dropTable(connection, sql)) {
                TimeUnit.SECONDS.sleep(3);
                if (!DBUtil.dropTable(connection, sql)) {
                    return false;
                }
            }
            //创建 New表
            List<String> sqlList = getCreateTableSql(targetDb, targetTableNew, tableDataQuantity);
            // An empty list means the config has no table schema, and that counts as a failure
            // rather than creating a table.
            if (sqlList == null || sqlList.isEmpty()) {
                LogUtils.getLogger().error("***************create mysql table sql:{}****************  is error ", sqlList);
                return false;
            }
            // Only the first statement runs; getCreateTableSql builds exactly one.
            Boolean createTableFlag = DBUtil.createTable(connection, sqlList.get(0));
            if (!createTableFlag) {
                return false;
            }
        } catch (Exception e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************{}--{}****************create mysql table is error, msg:{}", targetTable, calcDate, stackTrace);
            return false;
        } finally {
            // The connection goes back to the pool on every exit path, including the early false
            // returns inside the try.
            DBUtil.returnDBConnection(connection, dataSource);
        }
        return true;
    }

    @Override
    public void runInsertSql() {
        // Loads into targetTableNew, which on a first load is the target table itself.
        InsertDataManage.run(dbSource, targetDb, targetTableNew, filePath, calcDate, issuedConfigV2, issuedInfo, tableDataQuantity);
    }

    @Override
    public Boolean checkDataQuantity() {
        return checkDataQuantity(targetDb, targetTableNew);
    }

    @Override
    public Boolean runPostSql() {
        //第一次创建的表
        if (firstCreateTableFlag) {
            Boolean updateInfoFlag = updateInfo(dbSource, targetTable, calcDate, CommonEnum.TASK_TYPE.MYSQL.value());
            if (!updateInfoFlag) {
                return false;
            }
            return true;
        }
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try {
            connection = DBUtil.getConnection(dataSource);
            //删除bak表
            String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTableBak);
            if (!DBUtil.dropTable(connection, sql)) {
                TimeUnit.SECONDS.sleep(3);
                if (!DBUtil.dropTable(connection, sql)) {
                    return false;
                }
            }
            //重命名 原表
            String renameSqlBak = "RENAME TABLE " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTable) + " TO " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTableBak);
            if (!DBUtil.rename(connection, renameSqlBak)) {
                TimeUnit.SECONDS.sleep(3);
                if (!DBUtil.rename(connection, renameSqlBak)) {
                    return false;
                }
            }
            // 将_new表 重命名为 原表
            String renameSqlNew = "RENAME TABLE " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTableNew) + " TO " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTable);
            if (!DBUtil.rename(connection, renameSqlNew)) {
                TimeUnit.SECONDS.sleep(3);
                if (!DBUtil.rename(connection, renameSqlNew)) {
                    // The original table goes back under its name.
                    DBUtil.rename(connection, "RENAME TABLE " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTableBak) + " TO " + quoteIdentifier(targetDb) + "." + quoteIdentifier(targetTable));
                    return false;
                }
            }
            // The load is recorded only after the swap; a false result here leaves the new table
            // in place under the target name.
            Boolean updateInfoFlag = updateInfo(dbSource, targetTable, calcDate, CommonEnum.TASK_TYPE.MYSQL.value());
            if (!updateInfoFlag) {
                return false;
            }
        } catch (Exception e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************{}--{}****************run  post sql is error, msg:{}", targetTable, calcDate, stackTrace);
            return false;
        } finally {
            DBUtil.returnDBConnection(connection, dataSource);
        }
        return true;
    }

    @Override
    public List<String> getCreateTableSql(String targetDb, String targetTable, Integer tableDataQuantity) {
        List<String> list = new ArrayList<>();
        if (issuedConfigV2.getTableSchemaList() == null || issuedConfigV2.getTableSchemaList().isEmpty()) {
            return list;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        StringBuilder columnBuilder = new StringBuilder();
        // Columns come out in ascending column index, and only those named in the issue column
        // list; schema entries outside that list are skipped.
        List<TableSchema> tableSchemaList = issuedConfigV2.getTableSchemaList().stream().sorted(Comparator.comparing(TableSchema::getColumnIndex)).collect(Collectors.toList());
        List<String> issueColumnList = issuedConfigV2.getIssueColumnList();
        for (TableSchema tableSchema : tableSchemaList) {
            String columnName = tableSchema.getColumnName();
            if (!issueColumnList.contains(columnName)) {
                continue;
            }
            String columnType = tableSchema.getColumnType();
            String columnComment = tableSchema.getColumnComment();
            String mysqlColumnType = tableSchema.getMysqlColumnType();
            // A column without its own MySQL type falls back to getDbColumnType, which maps every
            // source type to nullable longtext.
            if (StringUtils.isBlank(mysqlColumnType)) {
                mysqlColumnType = getDbColumnType(columnType);
            }
            // Each column piece ends in a comma, so the PRIMARY KEY clause can follow the last
            // column directly. For name a, type int and comment x the piece is `a` int COMMENT 'x'
            // , with tabs between the parts.
            columnBuilder.append(quoteIdentifier(columnName))
                    .append("\t")
                    .append(mysqlColumnType)
                    .append("\t")
                    .append("COMMENT")
                    .append("\t")
                    .append(quoteLiteral(columnComment))
                    .append("\t")
                    .append(",");
        }
        sqlBuilder.append(new StringBuilder().append(" CREATE TABLE IF NOT  EXISTS ").append(quoteIdentifier(targetDb)).append(".").append(quoteIdentifier(targetTable)).append("\n").toString());
        sqlBuilder.append(" ( ");
        // The auto-increment inc_id is always the first column and the primary key, so the issued
        // columns need no key of their own; if no column matches the issue list, it is the only
        // column.
        sqlBuilder.append(" `inc_id` int(11) NOT NULL AUTO_INCREMENT COMMENT '自增主键' ,\n");
        sqlBuilder.append(columnBuilder.toString());
        sqlBuilder.append("  PRIMARY KEY (`inc_id`) ");
        sqlBuilder.append(" ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4; ");
        list.add(sqlBuilder.toString());
        return list;
    }

    @Override
    public List<String> getAddColumnSql(TableSchema tableSchema) {
        return null;
    }

    @Override
    public String getDbColumnType(String hiveColumnType) {
        return " longtext DEFAULT NULL ";
    }

    private static String quoteIdentifier(String name) {
        // Backticks inside the name are doubled, so a`b becomes `a``b`; a null name becomes `null`
        // through String.valueOf.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled because MySQL treats them as escapes in string literals by
        // default. Quotes are doubled, so it's becomes 'it''s'. A null comment becomes ''.
        return "'" + StringUtils.defaultString(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
