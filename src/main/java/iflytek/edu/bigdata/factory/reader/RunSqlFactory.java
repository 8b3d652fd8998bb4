/*
 * Chooses and builds the SQL runner for a delivery job from its numeric task type. The same nine
 * job values are passed unchanged to whichever implementation is picked, and the caller gets it
 * back as IRunSql.
 */
package iflytek.edu.bigdata.factory.reader;

import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.factory.reader.impl.RunSqlCkImpl;
import iflytek.edu.bigdata.factory.reader.impl.RunSqlDMImpl;
import iflytek.edu.bigdata.factory.reader.impl.RunSqlGBaseImpl;
import iflytek.edu.bigdata.factory.reader.impl.RunSqlHiveImpl;
import iflytek.edu.bigdata.factory.reader.impl.RunSqlMysqlImpl;

/**
 * 具体执行执行类工厂
 *
 */
public final class RunSqlFactory {

    /**
     * Builds a new runner on every call; nothing is cached or shared between calls. Example:
     * taskType 4 returns a RunSqlDMImpl built with the given target, source, date, file path, task
     * and row count.
     */
    public static IRunSql getRunSql(Integer taskType, String targetDb,
                                    String targetTable, DbSource dbSource, IssuedConfigV2 issuedConfigV2,
                                    String calcDate, String filePath,
                                    IssuedInfo issuedInfo, Integer tableDataQuantity) {
        // The switch unboxes taskType, so a null value throws NullPointerException here instead of
        // falling through to the default.
        switch (taskType) {
            case 0:
                return new RunSqlMysqlImpl(targetDb, targetTable, dbSource,
                        issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
            case 2:
                return new RunSqlCkImpl(targetDb, targetTable, dbSource,
                        issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
            case 3:
                return new RunSqlHiveImpl(targetDb, targetTable, dbSource,
                        issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
            case 4:
                return new RunSqlDMImpl(targetDb, targetTable, dbSource,
                        issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
            case 5:
                return new RunSqlGBaseImpl(targetDb, targetTable, dbSource,
                        issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
            // Any value not listed, for example 1 or 7, is handled as MySQL.
            default:
                return new RunSqlMysqlImpl(targetDb, targetTable, dbSource,
                        issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
        }
    }
}
