/*
 * Defines the writer lifecycle: open once, pass each record to write as a list of column values,
 * then close.
 */
package iflytek.edu.bigdata.datasource;

import java.io.IOException;
import java.util.List;

/**
 * 数据写出端：open 后逐条 write，最后 close
 */
public abstract class AbstractWriter {

    public abstract void open() throws Exception;

    public abstract void write(List<Object> recode) throws Exception;

    public abstract void close() throws IOException;
}
