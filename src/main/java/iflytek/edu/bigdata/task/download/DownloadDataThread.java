package iflytek.edu.bigdata.task.download;

import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.conf.RestClientConfig;
import iflytek.edu.bigdata.entity.FileInfo;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.http.HttpUtilNew;

import java.io.BufferedInputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * 从服务器下载文件
 */
public class DownloadDataThread extends Thread {
    // 存储下载的文件信息
    private FileInfo fileInfo = null;
    // 用于通知验证每个文件是否传输成功
    private CountDownLatch latch;

    public DownloadDataThread(FileInfo fileInfo, CountDownLatch latch) {
        this.fileInfo = fileInfo;
        this.latch = latch;
    }

    @Override
    public void run() {
        BufferedInputStream bis = null;
        FileSystem fs = null;
        FSDataOutputStream outputStream = null;
        try {
            // 下载文件
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("projectCode", fileInfo.getProjectCode());
            jsonObject.put("tableName", fileInfo.getTableName());
            jsonObject.put("calcDate", fileInfo.getCalcDate());
            jsonObject.put("fileName", fileInfo.getFileName());
            String url = RestClientConfig.excuteUrl + "toDownloadFile";
            // The start time is taken after this call returns, so it covers the copy loop and not
            // the request.
            bis = new BufferedInputStream(HttpUtilNew.postForDownloadBufferedStream(url, false, jsonObject));
            // 文件开始下载时间
            fileInfo.setStartTime(System.currentTimeMillis());

            byte[] buff = new byte[1024];
            int bytesRead;

            // 创建目标文件
            Configuration conf = new Configuration();
            fs = FileSystem.newInstance(conf);
            // create overwrites an existing file, so a retry replaces whatever a failed attempt
            // left.
            outputStream = fs.create(new Path(fileInfo.getAbsoluteFileName()));
            // 写入文件
            while ((bytesRead = bis.read(buff, 0, buff.length)) != -1) {
                outputStream.write(buff, 0, bytesRead);
            }
            // close writes the final block. Set only after the whole stream is copied and closed.
            // Any exception gives "-1", which checkFiles treats as failed.
            outputStream.close();
            fileInfo.setStatus("0");
        } catch (Exception e) {
            LogUtils.getLogger().error("download is error,msg:{}", e);
            fileInfo.setStatus("-1");
        } finally {
            // 文件下载结束时间
            fileInfo.setEndTime(System.currentTimeMillis());
            // Each stream is closed, even when another close throws, before the waiting manager is
            // released; in finally, so that also happens when the download fails.
            IOUtils.cleanupWithLogger(null, outputStream, fs, bis);
            latch.countDown();
        }
    }
}
