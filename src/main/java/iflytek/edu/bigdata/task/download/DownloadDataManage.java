/*
 * Downloads every file of one table and calcDate from the central service into HDFS, then reports
 * each file's result back. run first asks isReadyForDownload, then fetches the file list for the
 * project. When none is returned, it retries with the public project. Only with a list does it
 * call doDownload and then sendFileInfoToServer. doDownload needs init first: init sizes a pool to
 * one thread per file, creates the st/ods/<table> folder and builds the FileInfo set. The
 * DownloadDataThreads then fill in status and timings, and failed files are retried up to
 * retryDownloadCount more rounds.
 */
package iflytek.edu.bigdata.task.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.conf.RestClientConfig;
import iflytek.edu.bigdata.entity.FileInfo;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.http.HttpUtilNew;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 从服务器下载文件，批量控制
 */
public class DownloadDataManage {
    // 下载线程总数
    private int threadCont = 1;
    // 下载失败的FileInfo
    private Set<FileInfo> failFileSet;

    private Set<FileInfo> allFileInfoSet;

    /**
     * Static, so one pool is shared by every instance. Each init replaces it, and run shuts it
     * down in its finally block.
     */
    private static ExecutorService fixedThreadPool;

    private FileSystem fs; // hdfs的fs

    /**
     * Returns false when the table is not ready, no list is found, or download or reporting
     * throws. Files still failing after retries do not make it false; they are only reported with
     * status -1.
     */
    public static Boolean run(String projectCode, String tableName, String calcDate, IssuedConfigV2 issuedConfigV2) {
        DownloadDataManage downloadDataManage = new DownloadDataManage();
        Boolean isReady = false;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("projectCode", projectCode);
        jsonObject.put("tableName", tableName);
        jsonObject.put("calcDate", calcDate);

        Boolean isTableSuccess = HttpUtilNew.postReturnState(RestClientConfig.excuteUrl + "isReadyForDownload", true, jsonObject);
        JSONArray downloadListArray = null;
        if (isTableSuccess) {
            downloadListArray = HttpUtilNew.postForGetFileInfoList(RestClientConfig.excuteUrl + "getDownloadListInfo", false, jsonObject, true);

            // From here on the rest of the run, including every FileInfo and report, uses "public"
            // as the project code.
            if (downloadListArray == null) {    //public项目：
                projectCode = "public";
                jsonObject.put("projectCode", projectCode);
                downloadListArray = HttpUtilNew.postForGetFileInfoList(RestClientConfig.excuteUrl + "getDownloadListInfo", false, jsonObject, true);
            }

            if (downloadListArray != null) {
                isReady = true;
            }
        }
        try {
            if(isReady){
                //调用下载方法
                downloadDataManage.doDownload(downloadListArray, projectCode, tableName, calcDate);
                //文件信息写入服务端
                downloadDataManage.sendFileInfoToServer();
            }else{
                LogUtils.getLogger().info("***************项目：{}，表：{}，日期：{}，未准备好: {}****************",
                        projectCode,tableName, calcDate);
            }
        } catch (Exception e) {
            // A failure while reporting also gives false, even when every file was already
            // downloaded.
            isReady = false;
            e.printStackTrace();
        }finally {
            // Stays null when init never ran, for example when the table was not ready.
            if (fixedThreadPool != null) {
                fixedThreadPool.shutdown();
            }
        }
        return isReady;
    }

    /**
     * 下载
     * @param downloadListArray
     * @param projectCode
     * @param tableName
     * @param calcDate
     * @throws Exception
     */
    private void doDownload(JSONArray downloadListArray, String projectCode, String tableName, String calcDate) throws Exception {
        // 初始化参数
        init(downloadListArray, projectCode, tableName, calcDate);
        // 批量下载数据
        CountDownLatch latch = new CountDownLatch(downloadListArray.size());
        // Each thread counts the latch down in its finally block, so await returns once every file
        // has finished, whether it succeeded or failed.
        for (FileInfo fileInfo : allFileInfoSet) {
            DownloadDataThread downloadDataThread = new DownloadDataThread(fileInfo, latch);
            fixedThreadPool.execute(downloadDataThread);
        }
        latch.await();
        // 验证下载数据，并重新下载失败的文件
        checkFiles();
        int retryDownloadCount = RestClientConfig.retryDownloadCount;
        int count = 0;
        // Example: retryDownloadCount 2 allows at most three attempts per file. A retry reuses the
        // same FileInfo, so its status and timings are overwritten.
        while (count < retryDownloadCount && failFileSet.size() > 0) {
            latch = new CountDownLatch(failFileSet.size());
            for (FileInfo fileInfo : failFileSet) {
                DownloadDataThread downloadDataThread =
                        new DownloadDataThread(fileInfo, latch);
                fixedThreadPool.execute(downloadDataThread);
            }
            latch.await();
            // 验证下载数据，并重新下载失败的文件
            checkFiles();
            count++;
        }
    }


    /**
     * Sends one POST per file, in sequence, covering failed files as well as successful ones.
     */
    private void sendFileInfoToServer() throws Exception {
        // 下载后写入服务端
        for (FileInfo fileInfo : allFileInfoSet) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("projectCode", fileInfo.getProjectCode());
            jsonObject.put("tableName", fileInfo.getTableName());
            jsonObject.put("calcDate", fileInfo.getCalcDate());
            jsonObject.put("startTime", fileInfo.getStartTime());
            jsonObject.put("endTime", fileInfo.getEndTime());
            jsonObject.put("status", fileInfo.getStatus());      //0代表成功，-1代表失败
            jsonObject.put("fileSize", fileInfo.getFileSize());
            // Speed in KB/s using long division: bytes * 1000 / ms gives bytes per second, and
            // /1024 gives KB. E.g. 2048000 bytes in 1000 ms gives 2000. A download within one
            // millisecond counts as 1 ms.
            jsonObject.put("downloadSpeed", (fileInfo.getFileSize() * 1000 / Math.max(1, fileInfo.getEndTime() - fileInfo.getStartTime()))/1024);
            jsonObject.put("fileName", fileInfo.getFileName());
            LogUtils.getLogger().info("文件下载信息写入中心服务端,参数:{}" + jsonObject.toString());
            HttpUtilNew.postForInsertFileInfoList(RestClientConfig.excuteUrl + "insertDownloadInfoList", false, jsonObject, false);
        }
    }




    /**
     * 初始化参数
     */
    public void init(JSONArray downloadListArray, String projectCode, String tableName, String calcDate) throws Exception {

        // One thread per listed file. An empty list gives a pool size of 0, which
        // ThreadPoolExecutor rejects with IllegalArgumentException; run catches that and returns
        // false.
        setThreadCont(downloadListArray.size());
        // 创建固定线程池
        fixedThreadPool = new ThreadPoolExecutor(getThreadCont(), getThreadCont(), 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        failFileSet = new HashSet<FileInfo>();
        allFileInfoSet = new HashSet<FileInfo>();

        Configuration conf = new Configuration();
        // Configuration loads the default Hadoop resources from the classpath, so the target file
        // system is whatever they name.
        fs = FileSystem.newInstance(conf);
        // Concatenated without a separator, so file_out_path must already end with one.
        String absoluteDir = CustomConfig.file_out_path +"st/ods/" + tableName;
        if(!fs.exists(new Path(absoluteDir))){
            fs.mkdirs(new Path(absoluteDir));
        }
        // newInstance is not cached, so it is closed once the folder exists.
        fs.close();

        // 组装data
        Iterator<Object> it = downloadListArray.iterator();
        while (it.hasNext()) {
            JSONObject ob = (JSONObject) it.next();
            FileInfo fileInfo = new FileInfo();
            fileInfo.setProjectCode(projectCode);
            fileInfo.setTableName(tableName);
            fileInfo.setCalcDate(calcDate);
            fileInfo.setFileName(ob.getString("fileName"));
            // Every listed name passes through resolveInDir, so an invalid name makes init throw
            // before any download starts.
            fileInfo.setAbsoluteFileName(resolveInDir(absoluteDir, ob.getString("fileName")));
            fileInfo.setFileSize(ob.getLong("fileSize"));
            allFileInfoSet.add(fileInfo);
        }
    }

    /**
     * Normalizes dir and dir plus name, and rejects a name that lands outside dir or on dir
     * itself. For example, "../x" and "." throw IOException, while "a/../b" is accepted. The
     * returned path is the un-normalized dir, separator and name. A null name becomes the string
     * "null".
     */
    private static String resolveInDir(String dir, String fileName) throws IOException {
        String name = String.valueOf(fileName);
        java.nio.file.Path base = Paths.get(dir).normalize();
        java.nio.file.Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return dir + File.separator + name;
    }

    /**
     * 验证下载数据，收集下载失败的文件
     *
     * @throws Exception
     */
    private void checkFiles() throws Exception {
        // Cleared before each scan, so after every round it holds only files whose status is not
        // "0". That is exactly the set the next retry round downloads.
        failFileSet.clear();
        for (FileInfo fileInfo : allFileInfoSet) {
            if (!"0".equals(fileInfo.getStatus())) {
                failFileSet.add(fileInfo);
            }
        }
    }

    /**
     * Set by init to the number of listed files; it sizes the pool.
     */
    public void setThreadCont(int threadCont) {
        this.threadCont = threadCont;
    }

    public int getThreadCont() {
        return threadCont;
    }
}
