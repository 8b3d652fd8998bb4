/*
 * Unpacks a zip from HDFS and AES-decrypts every file it contained into an output tree.
 * unzipDectyptPath runs the three steps in order: unZipFile extracts into an "unzip" folder
 * derived from the input path, decryptDirectory walks that folder recursively and decryptHdfsFile
 * decrypts each file to the mirrored output path. The extracted folder is then deleted. unZipPath
 * offers extraction alone to a chosen folder.
 */
package iflytek.edu.bigdata.zip;

import iflytek.edu.bigdata.util.security.AESEncryptUtil;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 解压压缩包，并把压缩包中的文件解密
 */
public class UnzipDecryptHdfsPath {
    public static final String ALGORITHM = "AES";
    /**
     * Size of the read buffer used for each decryption chunk.
     */
    public static final int CACHE_SIZE = 1024;

    public static void unzipDectyptPath(String inputPath, String outputPath, String key) throws Exception {
        Configuration conf = new Configuration();
        // FileSystem.get returns Hadoop's cached instance for the default configuration, so it is
        // not closed here.
        FileSystem fs = FileSystem.get(conf);
        String unzipPath = unZipFile(inputPath, fs);
        decryptDirectory(unzipPath, outputPath, key, fs);
        // The temporary extraction is deleted recursively. This is reached only if decryption did
        // not throw.
        if (fs.exists(new Path(unzipPath))) {
            fs.delete(new Path(unzipPath), true);
        }
    }

    /**
     * 解密文件
     *
     * @param inputPath  待解密的文件
     * @param outputPath 解密后的结果
     * @param key        字符串
     * @param fs         HDFS文件系统
     * @throws Exception
     */
    public static void decryptDirectory(String inputPath, String outputPath, String key, FileSystem fs) throws Exception {
        // Mirrors the input tree: each child is handled with the same name appended to both paths.
        // Only an empty folder is created explicitly, since files create their own parent folders
        // in decryptHdfsFile.
        Path sourceFile = new Path(inputPath);
        if (fs.isDirectory(sourceFile)) {
            FileStatus[] fileStatuses = fs.listStatus(sourceFile);
            if (fileStatuses.length == 0) {
                Path fout = new Path(outputPath);
                if (!fs.exists(fout)) {
                    fs.mkdirs(fout);
                }
            } else {
                for (int i = 0; i < fileStatuses.length; i++) {
                    decryptDirectory(inputPath + "/" + fileStatuses[i].getPath().getName(), outputPath + "/" + fileStatuses[i].getPath().getName(), key, fs);
                }
            }
        } else {
            decryptHdfsFile(key, inputPath, outputPath, fs);
        }
    }

    public static void decryptHdfsFile(String key, String sourceFilePath, String destFilePath, FileSystem fs) throws Exception {
        Path sourceFile = new Path(sourceFilePath);
        // Any file whose name contains "_SUCCESS" is skipped, so no output is produced for it.
        if (sourceFile.getName().contains("_SUCCESS")) {
            return;
        }
        Path destFile = new Path(destFilePath);
        CipherOutputStream cipherOutputStream = null;
        FSDataOutputStream hdfsOutputStream = null;
        FSDataInputStream hdfsInputStream = null;
        try {
            // A missing source or one that is not a regular file produces no output and no error.
            if (fs.exists(sourceFile) && fs.isFile(sourceFile)) {
                if (!fs.exists(destFile.getParent())) {
                    fs.mkdirs(destFile.getParent());
                }
                hdfsInputStream = fs.open(sourceFile);
                hdfsOutputStream = fs.create(destFile);
                //这个是你的密钥
                SecretKeySpec secretKeySpec = new SecretKeySpec(AESEncryptUtil.getByteKey(key), ALGORITHM);
                // "AES" without a mode or padding uses the provider's default transformation for
                // AES, so the encrypting side must match that default.
                Cipher cipher = Cipher.getInstance(ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                // Each chunk written here is decrypted on its way into the HDFS file.
                cipherOutputStream = new CipherOutputStream(hdfsOutputStream, cipher);
                byte[] cache = new byte[CACHE_SIZE];
                int nRead = 0;
                while ((nRead = hdfsInputStream.read(cache)) != -1) {
                    cipherOutputStream.write(cache, 0, nRead);
                    cipherOutputStream.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the cipher stream runs the final decryption step, writing the last block and
            // checking padding, and also closes hdfsOutputStream.
            if (cipherOutputStream != null) {
                cipherOutputStream.close();
            }
            if (hdfsOutputStream != null) {
                hdfsOutputStream.close();
            }
            if (hdfsInputStream != null) {
                hdfsInputStream.close();
            }
        }
    }

    /**
     * 解压hdfs压缩文件
     *
     * @param inputPath
     * @param fs
     * @return 解压后的目录
     * @throws Exception
     */
    public static String unZipFile(String inputPath, FileSystem fs) throws Exception {
        Path zipFile = new Path(inputPath);
        String parentName = zipFile.getParent().getName();
        // The text before the zip's own folder, found from the end and taken literally.
        String parentPath = inputPath.substring(0, inputPath.lastIndexOf(parentName + "/")) + "/unzip/";
        String zipFileName = zipFile.getName();
        // The part before the first dot names the folder, so "x.tar.zip" gives ".../unzip//x".
        String unzipPath = parentPath + "/" + StringUtils.substringBefore(zipFileName, ".");
        GZipHdfs gZipHdfs = new GZipHdfs(inputPath);
        gZipHdfs.unZipFile(inputPath, unzipPath, fs);
        return unzipPath;
    }

    /**
     * 解压缩文件，指定输出路径
     *
     * @param inputPath 对应的hdfs路径
     * @param outPath   输出路径
     * @throws Exception
     */
    public static void unZipPath(String inputPath, String outPath) throws Exception {
        // Extracts the zip at inputPath into outPath on the default FileSystem, without
        // decryption.
        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(conf);
        GZipHdfs gZipHdfs = new GZipHdfs(inputPath);
        gZipHdfs.unZipFile(inputPath, outPath, fs);
    }
}
