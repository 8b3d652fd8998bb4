/*
 * Extracts gzip, tar.gz and zip archives stored in HDFS into an HDFS folder and returns the names
 * it wrote. The public entry points build a fresh instance for the archive path, make sure the
 * target folder exists, then call a def* method that opens the archive through the given
 * FileSystem and streams it. For tar and zip, each entry is passed in archive order to
 * extractEntry, which rejects ".." segments and copies the entry's bytes to a file under the
 * target. The output stream being written is kept in an instance field, so each def* finally block
 * can close a file left half-written.
 */
package iflytek.edu.bigdata.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 在HDFS上解压GZIP,tar解压包 压缩包解压
 */
public class GZipHdfs {
    /**
     * Set by extractEntry and defUnGZipFile to the output currently being written. Because it is
     * instance state, one object should run one extraction at a time, or calls would overwrite
     * each other's stream.
     */
    private BufferedOutputStream bufferedOutputStream;
    /**
     * HDFS path of the archive that every def* method opens.
     */
    String zipFileName = null;

    public GZipHdfs(String fileName) {
        zipFileName = fileName;
    }

    /**
     * 功能：解压.tar.gz文件
     *
     * @throws IOException
     */
    public List<String> unTargzFile(String rarFileName, String destDir) throws IOException {
        // The work runs on a new instance built for rarFileName, so this object's own zipFileName
        // plays no part here.
        GZipHdfs gZipHdfs = new GZipHdfs(rarFileName);
        // FileSystem.newInstance returns an instance not shared through Hadoop's cache, so closing
        // it after extraction cannot close a FileSystem that other code holds.
        Configuration conf = new Configuration();
        // A private instance, since it is closed below.
        FileSystem fs = FileSystem.newInstance(URI.create(destDir), conf);

        boolean isDirectory = fs.isDirectory(new Path(destDir));
        if (!isDirectory) {
            fs.mkdirs(new Path(destDir));
        }
        // The list holds every entry name, folder entries included, in the order they appear in
        // the archive.
        List<String> fileList = gZipHdfs.defUnTargzFile(destDir, fs);
        fs.close();
        return fileList;
    }


    /**
     * Layers HDFS input, gunzip, a tar reader and a buffer, then hands each entry to extractEntry
     * until getNextEntry returns null. An empty tar gives an empty list.
     */
    public List<String> defUnTargzFile(String outputDirectory, FileSystem fs) throws IOException {
        ArchiveInputStream archiveInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        GZIPInputStream gzipInputStream = null;

        List<String> tarList = new LinkedList<>();
        try {
            FSDataInputStream hdfsInputStream = fs.open(new Path(this.zipFileName));
            gzipInputStream = new GZIPInputStream(new BufferedInputStream(hdfsInputStream));
            archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream("tar", gzipInputStream);
            // The tar reader reports end of stream at the end of each entry. Reads through this
            // buffer therefore stop at the entry boundary, and after getNextEntry they continue
            // with the next entry's bytes.
            bufferedInputStream = new BufferedInputStream(archiveInputStream);
            TarArchiveEntry entry = (TarArchiveEntry) archiveInputStream.getNextEntry();

            while (entry != null) {
                String name = entry.getName();
                extractEntry(name, entry.isDirectory(), outputDirectory, bufferedInputStream, fs);
                entry = (TarArchiveEntry) archiveInputStream.getNextEntry();
                // A name is added only after its entry was written, so an entry that fails leaves
                // the list without it.
                tarList.add(name);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (ArchiveException e) {
            e.printStackTrace();
            // ArchiveException is wrapped so callers only need to handle IOException.
            throw new IOException(e);
        } finally {
            try {
                // Already closed after a whole entry; still open when copying one failed.
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tarList;
    }


    /**
     * 解压hdfs zip文件
     *
     * @param rarFileName
     * @param destDir
     * @return
     * @throws Exception
     */
    public List<String> unZipFile(String rarFileName, String destDir, FileSystem fs) throws Exception {
        // Unlike unTargzFile, this uses the caller's FileSystem and leaves it open.
        GZipHdfs gZipHdfs = new GZipHdfs(rarFileName);
        boolean isDirectory = fs.isDirectory(new Path(destDir));
        if (!isDirectory) {
            fs.mkdirs(new Path(destDir));
        }
        return gZipHdfs.defUnZipFile(destDir, fs);
    }

    /**
     * 解压zip，解压包
     *
     * @param outputDirectory
     * @param fs
     * @throws Exception
     */
    public List<String> defUnZipFile(String outputDirectory, FileSystem fs) throws Exception {
        // Same flow as defUnTargzFile but with the JDK zip reader. An IOException, or the
        // IOException from a rejected entry name, propagates unchanged.
        ZipInputStream zipInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        FSDataInputStream hdfsInputStream = null;
        List<String> zipList = new LinkedList<>();
        try {
            hdfsInputStream = fs.open(new Path(this.zipFileName));
            zipInputStream = new ZipInputStream(new BufferedInputStream(hdfsInputStream));
            // ZipInputStream also returns -1 at the end of each entry, which is what bounds the
            // per-entry copy in extractEntry.
            bufferedInputStream = new BufferedInputStream(zipInputStream);
            ZipEntry entry = zipInputStream.getNextEntry();

            while (entry != null) {
                String name = entry.getName();
                extractEntry(name, entry.isDirectory(), outputDirectory, bufferedInputStream, fs);
                entry = zipInputStream.getNextEntry();
                zipList.add(name);
            }
        } finally {
            try {
                // Already closed after a whole entry; still open when copying one failed.
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return zipList;
    }


    /**
     * Treats zipFileName as a single gzip-compressed file, not an archive, and writes its
     * decompressed bytes to one file in outputDirectory.
     */
    public List<String> defUnGZipFile(String outputDirectory, FileSystem fs) throws IOException {
        BufferedInputStream bufferedInputStream = null;

        List<String> tarList = new LinkedList<>();
        try {
            FSDataInputStream hdfsInputStream = fs.open(new Path(this.zipFileName));
            GzipCompressorInputStream gzipCompressorInputStream = new GzipCompressorInputStream(new BufferedInputStream(hdfsInputStream));
            bufferedInputStream = new BufferedInputStream(gzipCompressorInputStream);
            String[] nameList = zipFileName.split("/");
            // The output name is the last path segment with every ".gz" removed. For example
            // "/in/app.log.gz" becomes "app.log", written as outputDirectory + "/app.log".
            String name = nameList[nameList.length - 1].replace(".gz", "");
            String fileName = outputDirectory + "/" + name;
            FSDataOutputStream hdfsOutStream = fs.create(new Path(fileName));
            bufferedOutputStream = new BufferedOutputStream(hdfsOutStream);
            int bufferRead = 0;
            // Copies one byte per call. The two buffered wrappers keep this from turning into one
            // HDFS call per byte.
            while ((bufferRead = bufferedInputStream.read()) != -1) {
                bufferedOutputStream.write(bufferRead);
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            // On success the list always holds exactly this one name.
            tarList.add(name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // Already closed after the copy; still open when it failed.
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return tarList;
    }

    /**
     * Writes one tar or zip entry under outputDirectory: a folder entry becomes a folder, any other
     * entry a file with the bytes that entryStream gives up to the entry's end.
     */
    private void extractEntry(String name, boolean isDirectory, String outputDirectory, BufferedInputStream entryStream, FileSystem fs) throws IOException {
        // The name is checked before any path is built, so an entry like "a/../../x" throws before
        // anything is created.
        checkEntryName(name);
        // Splitting and rejoining on "/" turns "docs/a.txt" under "/out" into "/out/docs/a.txt".
        // Trailing empty pieces are dropped by split, so a folder entry "docs/" gives "/out/docs".
        String[] names = name.split("/");
        String fileName = outputDirectory; //HDFS上的输出文件路径
        for (int i = 0; i < names.length; i++) {
            fileName = fileName + "/" + names[i];
        }
        if (isDirectory) {
            fs.mkdirs(new Path(fileName));
        } else {
            // FileSystem.create overwrites an existing file by default, so a repeated name in the
            // archive keeps the last copy.
            FSDataOutputStream hdfsOutStream = fs.create(new Path(fileName));
            bufferedOutputStream = new BufferedOutputStream(hdfsOutStream);
            int bufferRead = 0;
            while ((bufferRead = entryStream.read()) != -1) {
                bufferedOutputStream.write(bufferRead);
            }
            bufferedOutputStream.flush();
            // Closed here once the whole entry is written. The field still refers to it, so the
            // caller's finally block closes it again, or closes it for the first time if the copy
            // threw.
            bufferedOutputStream.close();
        }
    }

    /**
     * Rejects a name if any segment split on "/" or "\" is exactly "..". For example "a/../b"
     * fails, while "a..b" and "..a" pass.
     */
    private static void checkEntryName(String name) throws IOException {
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IOException("Archive entry outside of output directory: " + name);
            }
        }
    }

}
