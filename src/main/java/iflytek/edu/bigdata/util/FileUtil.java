package iflytek.edu.bigdata.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

public final class FileUtil {
    private FileUtil() {

    }

    /**
     * 列出所有文件
     * @param path
     * @return
     */
    public static Collection<File> listFiles(String path) {
        // A plain file comes back as a one-element list. A directory is walked recursively with no
        // extension filter.
        File file = new File(path);
        List<File> ans = new ArrayList<>();
        if (file.isFile()) {
            ans.add(file);
            return ans;
        }
        return FileUtils.listFiles(file, null, true);
    }

    /**
     * 文件是否存在
     * @param path
     * @return
     */
    public static boolean isExists(String path){
        File file = new File(path);
        return file.exists();
    }

    /**
     * 删除文件
     * @param file
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }

        // Only regular files are deleted; directories are descended into but left in place.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // null when the directory can't be read: nothing in it is deleted.
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        } else {
            file.delete();
        }
    }

    /**
     * 读取文本文件返回list
     *
     * @param filePath
     * @return
     * @throws Exception
     */
    public static List<String> readFileList(String filePath) throws Exception {
        List<String> fileList = new ArrayList<>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            String line = null;
            while ((line = in.readLine()) != null) {
                fileList.add(line);
            }
        } catch (Exception e) {
            // Read errors, a missing file included, are printed and thrown on. An exception from
            // close in finally still propagates.
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return fileList;
    }

    /**
     * 在hdfs 上创建文件
     * @param filePathStr
     * @param content
     */
    public static void createFile(String filePathStr, String content) throws IOException {
        FSDataOutputStream fsDataOutputStream = null;
        try {
            // Uses the default Hadoop Configuration, so the target file system is whatever
            // fs.defaultFS resolves to.
            FileSystem fs = FileSystem.get(new Configuration());
            Path filePath = new Path(filePathStr);
            // The existing file is deleted first so the new file starts empty.
            if (fs.exists(filePath)) {
                fs.delete(filePath, true);
            }
            fsDataOutputStream = fs.create(filePath);
            // getBytes() encodes with the platform default charset.
            fsDataOutputStream.write(content.getBytes());
            fsDataOutputStream.flush();
            fsDataOutputStream.close();
        } catch (IOException e) {
            // IOExceptions are printed and thrown on, so callers know the file was not written.
            e.printStackTrace();
            throw e;
        } finally {
            // Already closed on success; still open when write or flush failed.
            IOUtils.closeStream(fsDataOutputStream);
        }
    }

    /**
     * 写入hdfs文件（覆盖已有内容）
     * @param filePathStr
     * @param content
     */
    public static void writeFile(String filePathStr, String content) throws IOException {
        FSDataOutputStream fsDataOutputStream = null;
        try {
            FileSystem fs = FileSystem.get(new Configuration());
            Path filePath = new Path(filePathStr);
            fsDataOutputStream = fs.create(filePath);
            fsDataOutputStream.write(content.getBytes());

            fsDataOutputStream.flush();
            fsDataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            IOUtils.closeStream(fsDataOutputStream);
        }
    }
}
