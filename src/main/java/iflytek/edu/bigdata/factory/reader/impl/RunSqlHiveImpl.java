/*
 * Fulfils the same load-step contract as the other loaders without doing any work: the constructor
 * only passes its arguments to the parent, and each step returns null or false or does nothing.
 */
package iflytek.edu.bigdata.factory.reader.impl;

import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.entity.TableSchema;
import iflytek.edu.bigdata.factory.reader.AbstractRunSql;
import iflytek.edu.bigdata.factory.reader.IRunSql;

import java.util.List;

public class RunSqlHiveImpl extends AbstractRunSql implements IRunSql {
    public RunSqlHiveImpl(String targetDb, String targetTable, DbSource dbSource,
                          IssuedConfigV2 issuedConfigV2, String calcDate, String filePath,
                          IssuedInfo issuedInfo,Integer tableDataQuantity) {
        super(targetDb,targetTable,dbSource,issuedConfigV2,calcDate,filePath,issuedInfo,tableDataQuantity);
    }

    /**
     * Leaves every field unset; no step here reads them anyway.
     */
    public RunSqlHiveImpl(){}
    @Override
    public List<String> getCreateTableSql(String targetDb, String targetTable, Integer tableDataQuantity) {
        return null;
    }

    @Override
    public List<String> getAddColumnSql(TableSchema tableSchema) {
        return null;
    }

    @Override
    public String getDbColumnType(String hiveColumnType) {
        return null;
    }

    /**
     * Reports the info update as not done, returning false for every input.
     */
    @Override
    public boolean updateInfo(DbSource dbSource, String targetTable, String calcDate, Integer taskType) {
        return false;
    }

    /**
     * Returns null, and no SQL is run; the other steps below likewise touch no table.
     */
    @Override
    public Boolean runPreSql() {
        return null;
    }

    @Override
    public void runInsertSql() {

    }

    @Override
    public Boolean checkDataQuantity() {
        return null;
    }

    @Override
    public Boolean runPostSql() {
        return null;
    }
}
