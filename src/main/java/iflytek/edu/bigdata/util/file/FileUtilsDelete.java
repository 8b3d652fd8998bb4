/*
 * Removes a file or a directory tree by path through commons-io, without reporting errors to the
 * caller.
 */
package iflytek.edu.bigdata.util.file;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 删除目录树
 */
public final class FileUtilsDelete {

    private FileUtilsDelete() {
    }

    /**
     * 删除path指向的文件或整个目录，不存在或删除失败时不抛出异常
     */
    public static void delete(String path) {
        FileUtils.deleteQuietly(new File(path));
    }
}
