/*
 * Loads one data file into the target table as a pool task: run hands the file, the config's issue
 * column list and maxLine to DruidIssuedUtil. A CountDownLatch shared with the submitting code
 * lets that code wait until every file task has finished.
 */
package iflytek.edu.bigdata.task.todb;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class InsertDataThread extends Thread {

    private DbSource dbSource;
    private String targetDb;
    private String tableName;
    private File dataFile;
    private String calcDate;
    private Integer maxLine = 0;
    private CountDownLatch countDownLatch;

    private IssuedConfigV2 issuedConfigV2;
    private IssuedInfo issuedInfo;

    public InsertDataThread(DbSource dbSource,String targetDb, String tableName, File dataFile, String calcDate, CountDownLatch countDownLatch,IssuedConfigV2 issuedConfigV2, IssuedInfo issuedInfo,Integer maxLine) {
        this.dbSource = dbSource;
        this.targetDb = targetDb;
        this.tableName = tableName;
        this.dataFile = dataFile;
        this.calcDate = calcDate;
        this.countDownLatch = countDownLatch;
        this.issuedConfigV2 = issuedConfigV2;
        this.issuedInfo = issuedInfo;
        this.maxLine = maxLine;
    }

    @Override
    public void run() {
        try {
            // When maxLine is zero or negative nothing is inserted, yet the task completes
            // normally and still counts down the latch.
            if(maxLine > 0){
                // 加载数据文件到DB
                DruidIssuedUtil.getInstance().insertDataBatchToDb(dbSource,targetDb,tableName, dataFile, issuedConfigV2.getIssueColumnList(), calcDate, maxLine);
            }

        } catch (Exception e) {
            // Logged, then thrown on, so the waiting caller sees through its Future that this file
            // failed.
            LogUtils.getLogger().error(issuedInfo.getTaskId(),CommonEnum.LOG_TYPE.TYPE_2.getValue(),"***************{}--{}****************insert data is error !",tableName,calcDate);
            throw new IllegalStateException(e);
        }finally {
            // Counting down in finally releases the waiting submitter even when the insert throws;
            // without it, latch.await in InsertDataManage would never return.
            countDownLatch.countDown();
        }
    }

}
