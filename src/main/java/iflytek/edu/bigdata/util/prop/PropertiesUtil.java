/*
 * Reads values from a .properties source, either a file system path or a classpath resource, as
 * chosen by the isFile flag. Nothing is cached: each readProperty call opens the source, loads it
 * as UTF-8, looks up one key and closes the stream. I/O failures are printed rather than thrown,
 * so callers can tell the cases apart only by the result. The result is "" when the source can't
 * be opened or read, null when the key is absent, and otherwise the stored value.
 */
package iflytek.edu.bigdata.util.prop;

import iflytek.edu.bigdata.util.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertiesUtil {
    /**
     * Used as a file path when isFile is true, otherwise as a classpath resource name.
     */
    private String properiesName = "";
    private boolean isFile = false;

    public PropertiesUtil() {

    }

    public PropertiesUtil(String fileName) {
        this.properiesName = fileName;
    }

    public PropertiesUtil(String fileName, boolean isFile) {
        LogUtils.getLogger().info("PropertiesUtil解析文件路径：{}", fileName);
        this.properiesName = fileName;
        this.isFile = isFile;
    }

    public String readProperty(String key) {
        String value = "";
        InputStream is = null;
        try {
            if (isFile) {
                is = new FileInputStream(this.properiesName);
            } else {
                is = PropertiesUtil.class.getClassLoader().getResourceAsStream(this.properiesName);
                // A missing resource is read as a missing file.
                if (is == null) {
                    throw new FileNotFoundException(this.properiesName);
                }
            }
            Properties p = new Properties();
            p.load(new InputStreamReader(is, "UTF-8"));
            value = p.getProperty(key);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    // Closed in finally so the stream is released even when loading fails.
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Loads the whole resource at once from the classpath; returns an empty Properties when the
     * resource is missing or unreadable.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        InputStream is = null;
        try {
            is = PropertiesUtil.class.getClassLoader().getResourceAsStream(this.properiesName);
            if (is == null) {
                throw new FileNotFoundException(this.properiesName);
            }
            p.load(new InputStreamReader(is, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return p;

    }

}
