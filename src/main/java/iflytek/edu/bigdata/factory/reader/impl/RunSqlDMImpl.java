/*
 * Loads one issued table into a target database using double-quoted identifiers. The constructor
 * fixes the live, _new and _bak table names and a first-load flag. runPreSql drops and recreates
 * the staging table with one CREATE statement and one COMMENT ON COLUMN statement per column,
 * runInsertSql fills it through InsertDataManage, checkDataQuantity counts it, and runPostSql
 * swaps it in by renaming. targetTable, targetTableNew, targetTableBak and firstCreateTableFlag
 * are set once by dealTableType and read by every later step. When the live table did not exist at
 * construction, the staging table is the live table itself and runPostSql only updates the
 * recorded info.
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

public class RunSqlDMImpl extends AbstractRunSql implements IRunSql {


    public RunSqlDMImpl(String targetDb, String targetTable, DbSource dbSource, IssuedConfigV2 issuedConfigV2,
                        String calcDate, String filePath, IssuedInfo issuedInfo, Integer tableDataQuantity) {
        super(targetDb, targetTable, dbSource, issuedConfigV2, calcDate, filePath, issuedInfo,tableDataQuantity);
        // Whether the live table exists is judged once, here at construction; every later step
        // relies on the names and the flag this call sets.
        dealTableType(issuedConfigV2,calcDate);
    }

    /***
     * 根据内部表类型拼接表名
     * @param issuedConfigV2
     * @param calcDate
     */
    private void dealTableType(IssuedConfigV2 issuedConfigV2,String calcDate){
        // A blank or FULL table type keeps the name as given. Day increment appends the whole date
        // without dashes, and any other type appends year and month, so with a calcDate shaped
        // yyyy-MM-dd table t becomes t_yyyyMMdd or t_yyyyMM. The month branch needs calcDate to be
        // at least seven characters long.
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
        // If the existence check throws, the flag stays false, so the table is treated as existing
        // and the staging-and-swap path is used.
        try{
            firstCreateTableFlag = !this.existsTable(targetDb,targetTable);
        }catch (Exception e){
            LogUtils.getLogger().error("***************run existsTable is error {}",e.getMessage());
        }
        this.firstCreateTableFlag = firstCreateTableFlag;
        // On a first load the staging name equals the live name, so data goes straight into the
        // final table and runPostSql has nothing to rename.
        if(firstCreateTableFlag){
            this.targetTableNew = targetTable;
        }else{
            this.targetTableNew = targetTable + "_new";
        }
        this.targetTableBak = targetTable + "_bak";
    }
    /**
     * This form leaves the names and the flag unset, because dealTableType does not run.
     */
    public RunSqlDMImpl(){}

    /**
     * 前置的sql  创建_new表
     * @return
     */
    @Override
    public Boolean runPreSql() {
        // A connection is taken from the pool on each call; the finally block hands it back on
        // every path, including the early false returns.
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        Connection connection = null;
        try{

            connection = DBUtil.getConnection(dataSource);
            //_new表已经存在就删除
            String sql = "DROP TABLE IF EXISTS \"" + targetDb + "\".\"" + targetTableNew + "\"";
            // Each DROP and RENAME in this class is tried twice, with a three-second pause between
            // tries; an interrupt during the pause lands in the catch and gives false.
            if(!DBUtil.dropTable(connection,sql)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.dropTable(connection,sql)){
                    return false;
                }
            }
            // The CREATE statement at index 0 runs first, then the COMMENT ON COLUMN statements
            // after it in the list.
            List<String> sqlList = getCreateTableSql(targetDb,targetTableNew,tableDataQuantity);
            // The list is empty only when the table schema list is null or empty; without a CREATE
            // statement there is no table to load into, so this step fails.
            if(sqlList == null || sqlList.isEmpty()){
                LogUtils.getLogger().error("***************create mysql table sql:{}****************  is error ",sqlList);
                return false;
            }
            Boolean createTableFlag = DBUtil.createTable(connection,sqlList.get(0));
            if(!createTableFlag){
                return false;
            }
            // Comments run in column order; the first one that fails returns false with the table
            // already created and only some comments applied.
            for (String commentSql : sqlList.subList(1, sqlList.size())) {
                if (!DBUtil.createTable(connection, commentSql)) {
                    return false;
                }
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
        // Writes into targetTableNew, which is the live table on a first load and the _new staging
        // table otherwise.
        InsertDataManage.run(dbSource,targetDb,targetTableNew,filePath,calcDate,issuedConfigV2,issuedInfo,tableDataQuantity);
    }

    /**
     * 校验数据量
     * @return
     */
    @Override
    public Boolean checkDataQuantity() {
        // Counts the staging table before runPostSql makes it live.
        return checkDataQuantity(targetDb,targetTableNew);
    }

    /**
     * 后置sql
     * 创建_bak表并 new--->old  old--->bak
     * @return
     */
    @Override
    public Boolean runPostSql() {
        // On a first load there is nothing to rename; only the recorded info for the live table is
        // updated, under the DM task type.
        if(firstCreateTableFlag){
            Boolean updateInfoFlag = updateInfo(dbSource,targetTable,calcDate, CommonEnum.TASK_TYPE.DM.value());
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
            String sql = "DROP TABLE IF EXISTS \"" + targetDb + "\".\"" + targetTableBak + "\"";
            // Order matters: clear _bak, then move live to _bak, then move _new to live. If the
            // last rename fails, _bak is renamed back to live and the method returns false.
            if(!DBUtil.dropTable(connection,sql)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.dropTable(connection,sql)){
                    return false;
                }
            }
            /**rename old--->bak*/
            String renameSqlBak = "ALTER TABLE  \"" + targetDb + "\".\"" + targetTable + "\" RENAME TO \"" + targetTableBak + "\"";
            // If this rename fails twice, the live table is untouched and the filled _new table is
            // left in place.
            if(!DBUtil.rename(connection,renameSqlBak)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.rename(connection,renameSqlBak)){
                    return false;
                }
            }

            /**rename new--->old*/
            String renameSqlNew = "ALTER TABLE  \"" + targetDb + "\".\"" + targetTableNew + "\" RENAME TO \"" + targetTable + "\"";
            if(!DBUtil.rename(connection,renameSqlNew)){
                //休眠3秒
                TimeUnit.SECONDS.sleep(3);
                if(!DBUtil.rename(connection,renameSqlNew)){
                    // The restore is best effort: its result is ignored, and false is returned
                    // either way.
                    DBUtil.rename(connection,"ALTER TABLE  \"" + targetDb + "\".\"" + targetTableBak + "\" RENAME TO \"" + targetTable + "\"");
                    return false;
                }
            }
            //更新任务表的正式表的数据量
            Boolean updateInfoFlag = updateInfo(dbSource,targetTable,calcDate, CommonEnum.TASK_TYPE.DM.value());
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







    @Override
    public List<String> getCreateTableSql(String targetDb, String targetTable,Integer tableDataQuantity) {
        // tableDataQuantity is not used here.
        return getCreateTableSqlByDm8(targetDb,targetTable);
    }

    @Override
    public List<String> getAddColumnSql(TableSchema tableSchema) {
        return null;
    }

    @Override
    public String getDbColumnType( String hiveColumnType) {
        // Fallback for columns without a DM type: every source type maps to TEXT.
        return "TEXT";
    }

    /**
     * 根据表元数据生成达梦建表sql及字段注释sql
     * @param targetDb
     * @param targetTable
     * @return
     */
    private List<String> getCreateTableSqlByDm8(String targetDb,String targetTable){
        List<String> list = new ArrayList<>();
        // Returns an empty list for a null or empty schema list, which runPreSql treats as
        // failure.
        if(issuedConfigV2.getTableSchemaList() == null || issuedConfigV2.getTableSchemaList().isEmpty()){
            return list;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        //构建字段
        StringBuilder columnBuilder = new StringBuilder();
        // Sorting by getColumnIndex sets the column order regardless of the order of the list.
        // Only names found in issueColumnList are kept, and a null issueColumnList throws, which
        // runPreSql turns into false.
        List<TableSchema> tableSchemaList = issuedConfigV2.getTableSchemaList().
                stream().sorted(Comparator.comparing(TableSchema::getColumnIndex)).collect(Collectors.toList());
        List<String> issueColumnList = issuedConfigV2.getIssueColumnList();
        List<String> commentSqlList = new ArrayList<>();
        for (TableSchema tableSchema : tableSchemaList) {
            String columnName = tableSchema.getColumnName();
            if(!issueColumnList.contains(columnName)){
                continue;
            }
            String columnType = tableSchema.getColumnType();
            String columnComment = tableSchema.getColumnComment();
            String dmColumnType = tableSchema.getDmColumnType();
            if(StringUtils.isBlank(dmColumnType)){
                dmColumnType = getDbColumnType(columnType);
            }
            // Any type whose lowercase form starts with int, such as INT or integer from
            // getDmColumnType, becomes BIGINT.
            if(dmColumnType.toLowerCase().startsWith("int")){
                dmColumnType = "BIGINT";
            }
            // Every column line ends with a comma because the primary key clause always follows;
            // if no column passes the filter, the table has only inc_id. For example, column a
            // with comment it's on table t_new gives COMMENT ON COLUMN "db"."t_new"."a" IS
            // 'it''s';
            columnBuilder.append("\"" + columnName + "\"")
                    .append("\t").append(dmColumnType).append(",").append("\n");
            // Single quotes in the comment are doubled for the SQL literal. A null comment is
            // empty.
            String commentSql = "COMMENT ON COLUMN \"" + targetDb + "\".\"" + targetTable + "\".\""
                    + columnName + "\" IS '" + StringUtils.replace(StringUtils.defaultString(columnComment), "'", "''") + "';";
            commentSqlList.add(commentSql);

        }
        sqlBuilder.append(" CREATE TABLE IF NOT  EXISTS ").append("\"").append(targetDb).append("\"")
                .append(".").append("\"").append(targetTable).append("\"").append("\n");
        sqlBuilder.append(" ( ");
        // inc_id is an identity surrogate key with the seed and step written here; it is not one
        // of the issued columns.
        sqlBuilder.append("\"inc_id\" BIGINT IDENTITY(18075783, 1) NOT NULL  ,\n");
        sqlBuilder.append(columnBuilder.toString());
        sqlBuilder.append(" NOT CLUSTER PRIMARY KEY(\"inc_id\")); ");
        list.add(sqlBuilder.toString());
        // The CREATE statement sits at index 0 with the comment statements after it, which is the
        // layout runPreSql relies on.
        list.addAll(commentSqlList);
        return list;
    }

}
