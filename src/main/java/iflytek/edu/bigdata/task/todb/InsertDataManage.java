package iflytek.edu.bigdata.task.todb;

import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads every .parquet file in one folder into one table, with one pool thread per file, and waits
 * until all of them finish.
 */
public class InsertDataManage {

    private int threadCont = 1;
    private List<File> dataFileList = new ArrayList<>();
    private static ExecutorService executorService;

    /**
     * Returns true also when the folder is missing or can't be listed, or holds no parquet file.
     * It returns false when insertData throws, which includes a file whose insert failed.
     */
    public static Boolean run(DbSource dbSource, String targetDb, String target_table, String filePath, String calcDate, IssuedConfigV2 issuedConfigV2, IssuedInfo issuedInfo,Integer maxLine) {
        InsertDataManage insertDataManage = new InsertDataManage();
        try {
            insertDataManage.insertData(dbSource,targetDb,target_table,filePath,calcDate,issuedConfigV2, issuedInfo,maxLine);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (executorService != null) {
                executorService.shutdown();
            }
        }
        return true;
    }

    /**
     * 插入数据库
     * @param dbSource 数据库链接源
     * @param targetDb 选择数据库
     * @param target_table 表
     * @param filePath  insert file路径
     * @param calcDate 计算日期
     * @param issuedConfigV2 下发信息配置
     * @param issuedInfo 下发任务信息
     * @param maxLine 最大行数
     */
    private void insertData(DbSource dbSource, String targetDb, String target_table, String filePath, String calcDate, IssuedConfigV2 issuedConfigV2, IssuedInfo issuedInfo, Integer maxLine) throws Exception {
        File dataFolder = new File(filePath);
        // listFiles returns null when the path is not a readable directory.
        if (dataFolder==null || dataFolder.listFiles()==null || dataFolder.listFiles().length==0) {
            return;
        }
        for (File dataFile : dataFolder.listFiles()) {
            if (dataFile.getName().endsWith(".parquet")) {   //  仅加载parquet文件
                dataFileList.add(dataFile);
            }
        }
        if (dataFileList.size() == 0){
            return;
        }

        if (dataFileList.size()>8) {
            setThreadCont(8);
        } else {
            setThreadCont(dataFileList.size());
        }
        // Pool size and latch count both equal the number of files. Each file's thread counts down
        // exactly once, so await returns after the last one.
        setThreadCont(dataFileList.size());
        executorService = new ThreadPoolExecutor(threadCont, threadCont,0L,TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        CountDownLatch latch = new CountDownLatch(threadCont);
        List<Future<?>> futures = new ArrayList<>();
        for (File dataFile : dataFileList) {
            InsertDataThread insertDataThread = new InsertDataThread(dbSource,targetDb, target_table, dataFile, calcDate, latch,issuedConfigV2, issuedInfo, maxLine);
            futures.add(executorService.submit(insertDataThread));
        }
        // Has no timeout. It returns only when every InsertDataThread has reached its finally
        // block.
        latch.await();
        executorService.shutdown();
        // get throws when that file's insert failed.
        for (Future<?> future : futures) {
            future.get();
        }
    }

    public void setThreadCont(int threadCont) {
        this.threadCont = threadCont;
    }

}
