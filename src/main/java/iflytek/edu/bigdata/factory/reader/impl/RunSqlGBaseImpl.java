/*
 * Loads one issued table into a target database using backtick-quoted identifiers and a CREATE
 * statement with inline column comments, following the same staging scheme as the DM loader. The
 * constructor fixes the live, _new and _bak names and a first-load flag. runPreSql drops and
 * recreates the staging table, runInsertSql fills it, checkDataQuantity counts it, and runPostSql
 * renames it into place. On a first load the staging name is the live name itself, so runPostSql
 * only updates the recorded info under the GBASE task type.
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

public class RunSqlGBaseImpl extends AbstractRunSql implements IRunSql {
    public RunSqlGBaseImpl(String targetDb, String targetTable, DbSource dbSource, IssuedConfigV2 issuedConfigV2,
                           String calcDate, String filePath, IssuedInfo issuedInfo, Integer tableDataQuantity) {
        super(targetDb, targetTable, dbSource, issuedConfigV2, calcDate, filePath, issuedInfo,tableDataQuantity);
        // The names and the first-load flag are fixed here, once, from a single existence check
        // that the later steps never repeat.
        dealTableType(issuedConfigV2,calcDate);
    }

    /***
     * 根据内部表类型拼接表名
     * @param issuedConfigV2
     * @param calcDate
     */
    private void dealTableType(IssuedConfigV2 issuedConfigV2,String calcDate){
        // With a calcDate shaped yyyy-MM-dd, day increment turns table t into t_yyyyMMdd; other
        // non-full types give t_yyyyMM and need calcDate to be at least seven characters long. A
        // blank or FULL type keeps the name as given.
        if(StringUtils.isNotBlank(issuedConfigV2.getTableType())
                && !CommonEnum.TABLE_TYPE.FULL.getValue().equals(issuedConfigV2.getTableType())){
            if(issuedConfigV2.getTableType().equals(CommonEnum.TABLE_TYPE.DAY_INCREMENT.getValue())){
                this.targetTable = this.targetTable + "_" + calcDate.replaceAll("-","");
            }else{
                String calcMonth = calcDate.substring(0,7);
                this.targetTable = this.targetTable + "_" + calcMonth.replaceAll("-","");
            }
        }
        boolean firstCreateTableFlag = false;
        // A failed check leaves the flag false, so the swap path is taken as if the table existed.
        try{
            firstCreateTableFlag = !this.existsTable(targetDb,targetTable);
        }catch (Exception e){
            LogUtils.getLogger().error("***************run existsTable is error {}",e.getMessage());
        }
        this.firstCreateTableFlag = firstCreateTableFlag;
        // A first load writes straight into the live table name, so no rename is needed later.
        if(firstCreateTableFlag){
            this.targetTableNew = targetTable;
        }else{
            this.targetTableNew = targetTable + "_new";
        }
        // The backup name is set even on a first load, where runPostSql never uses it.
        this.targetTableBak = targetTable + "_bak";
    }
    public RunSqlGBaseImpl(){}

    /**
     * 前置的sql  创建_new表
     * @return
     */
    @Override
    public Boolean runPreSql() {
        // The finally block returns this connection to the pool on every path, including the early
        // false returns.
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try{

            connection = DBUtil.getConnection(dataSource);
            //_new表已经存在就删除
            String sql = "DROP TABLE IF EXISTS `" + targetDb + "`.`" + targetTableNew + "`";
            // Each drop and rename here is tried twice, three seconds apart; an interrupt during
            // the pause is caught and gives false.
            if(!DBUtil.dropTable(connection,sql)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.dropTable(connection,sql)){
                    return false;
                }
            }
            List<String> sqlList = getCreateTableSql(targetDb,targetTableNew,tableDataQuantity);
            // The list is empty only when the schema list is null or empty, so there is no table
            // definition to run.
            if(sqlList == null || sqlList.isEmpty()){
                LogUtils.getLogger().error("***************create mysql table sql:{}****************  is error ",sqlList);
                return false;
            }
            // Only index 0 is executed; the list holds just the one CREATE statement, with column
            // comments inline.
            Boolean createTableFlag = DBUtil.createTable(connection,sqlList.get(0));
            if(!createTableFlag){
                return false;
            }
            return true;
        }catch (Exception e){
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************{}--{}****************create mysql table is error, msg:{}",targetTable,calcDate,stackTrace);
            return false;
        }finally {
            DBUtil.returnDBConnection(connection,dataSource);
        }
    }

    @Override
    public void runInsertSql() {
        // Loads into targetTableNew, which is the live table on a first load and _new otherwise.
        InsertDataManage.run(dbSource,targetDb,targetTableNew,filePath,calcDate,issuedConfigV2,issuedInfo,tableDataQuantity);
    }

    /**
     * 校验数据量
     * @return
     */
    @Override
    public Boolean checkDataQuantity() {
        // Counts the staging table before runPostSql swaps it in.
        return checkDataQuantity(targetDb,targetTableNew);
    }

    /**
     * 后置sql
     * 创建_bak表并 new--->old  old--->bak
     * @return
     */
    @Override
    public Boolean runPostSql() {
        // On a first load only the recorded info is updated; nothing is dropped or renamed.
        if(firstCreateTableFlag){
            Boolean updateInfoFlag = updateInfo(dbSource,targetTable,calcDate, CommonEnum.TASK_TYPE.GBASE.value());
            if(!updateInfoFlag){
                return false;
            }
            return true;
        }
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try{
            connection = DBUtil.getConnection(dataSource);

            /**先drop bak表*/
            String sql = "DROP TABLE IF EXISTS `" + targetDb + "`.`" + targetTableBak + "`";
            // Order: drop _bak, rename live to _bak, rename _new to live. If the second rename
            // fails, _bak is renamed back to live.
            if(!DBUtil.dropTable(connection,sql)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.dropTable(connection,sql)){
                    return false;
                }
            }
            /**rename old--->bak*/
            String renameSqlBak = "ALTER TABLE `" + targetDb + "`.`" + targetTable + "` RENAME TO `" + targetDb + "`.`" + targetTableBak + "`";
            // Both sides of each RENAME carry the database name. If this rename fails twice, the
            // live table is unchanged and _new stays filled.
            if(!DBUtil.rename(connection,renameSqlBak)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.rename(connection,renameSqlBak)){
                    return false;
                }
            }

            /**rename new--->old*/
            String renameSqlNew = "ALTER TABLE `" + targetDb + "`.`" + targetTableNew + "` RENAME TO `" + targetDb + "`.`" + targetTable + "`";
            if(!DBUtil.rename(connection,renameSqlNew)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.rename(connection,renameSqlNew)){
                    // The restore is best effort: its result is ignored, and false is returned
                    // either way.
                    DBUtil.rename(connection,"ALTER TABLE `" + targetDb + "`.`" + targetTableBak + "` RENAME TO `" + targetDb + "`.`" + targetTable + "`");
                    return false;
                }
            }
            //更新任务表的正式表的数据量
            Boolean updateInfoFlag = updateInfo(dbSource,targetTable,calcDate, CommonEnum.TASK_TYPE.GBASE.value());
            if(!updateInfoFlag){
                return false;
            }
            return true;
        }catch (Exception e){
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************{}--{}****************run  post sql is error, msg:{}",targetTable,calcDate,stackTrace);
            return false;
        }finally {
            DBUtil.returnDBConnection(connection,dataSource);
        }
    }

    /**
     * tableDataQuantity is ignored. Columns are sorted by getColumnIndex and filtered by
     * issueColumnList, and each carries its comment inline with quotes doubled (a null comment is
     * empty).
     */
    @Override
    public List<String> getCreateTableSql(String targetDb, String targetTable,Integer tableDataQuantity) {
        List<String> list = new ArrayList<>();
        // An empty list makes runPreSql log and return false.
        if(issuedConfigV2.getTableSchemaList() == null || issuedConfigV2.getTableSchemaList().isEmpty()){
            return list;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        //构建字段
        StringBuilder columnBuilder = new StringBuilder();
        // Columns are ordered by getColumnIndex, not by list order; a null issueColumnList throws
        // on the contains check, which runPreSql catches and turns into false.
        List<TableSchema> tableSchemaList = issuedConfigV2.getTableSchemaList().
                stream().sorted(Comparator.comparing(TableSchema::getColumnIndex)).collect(Collectors.toList());
        List<String> issueColumnList = issuedConfigV2.getIssueColumnList();
        for (TableSchema tableSchema : tableSchemaList) {
            String columnName = tableSchema.getColumnName();
            if(!issueColumnList.contains(columnName)){
                continue;
            }
            String columnType = tableSchema.getColumnType();
            String columnComment = tableSchema.getColumnComment();
            String mysqlColumnType = tableSchema.getMysqlColumnType();
            // A blank getMysqlColumnType falls back to getDbColumnType, which gives longtext
            // DEFAULT NULL for any source type.
            if(StringUtils.isBlank(mysqlColumnType)){
                mysqlColumnType = getDbColumnType(columnType);
            }
            // Column a with comment it's and no stored type becomes `a` longtext DEFAULT NULL
            // COMMENT 'it''s' , with tab separators. Every column ends in a comma because the
            // PRIMARY KEY clause always follows.
            columnBuilder.append("`" + columnName + "`")
                    .append("\t").append(mysqlColumnType).append("\t").append("COMMENT").append("\t").
                    append("'" + StringUtils.replace(StringUtils.defaultString(columnComment), "'", "''") + "'").append("\t").append(",");

        }
        sqlBuilder.append(" CREATE TABLE IF NOT  EXISTS ").append("`").append(targetDb).append("`")
                .append(".").append("`").append(targetTable).append("`").append("\n");
        sqlBuilder.append(" ( ");
        // inc_id is an auto-increment surrogate key and not one of the issued columns, so a schema
        // where no column passes the filter still yields a table with only inc_id.
        sqlBuilder.append(" `inc_id` bigint NOT NULL AUTO_INCREMENT  ,\n");
        sqlBuilder.append(columnBuilder);
        sqlBuilder.append("  PRIMARY KEY (`inc_id`) ");
        // The engine and character set are the same for every table built here.
        sqlBuilder.append(" ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4; ");
        list.add(sqlBuilder.toString());
        return list;
    }

    @Override
    public List<String> getAddColumnSql(TableSchema tableSchema) {
        return null;
    }

    @Override
    public String getDbColumnType(String columnType) {
        // Every source type maps to this one type; a stored MySQL type, when present, takes
        // precedence over it.
        return "longtext DEFAULT NULL";
    }
}
