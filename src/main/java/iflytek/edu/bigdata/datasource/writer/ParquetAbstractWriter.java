/*
 * Writes records into a directory of Parquet files and starts a new file whenever the current one
 * holds fileMaxRecords records. open() deletes outPath with all of its contents, then creates the
 * first file. close() closes whichever file is current.
 */
package iflytek.edu.bigdata.datasource.writer;

import iflytek.edu.bigdata.datasource.AbstractWriter;
import iflytek.edu.bigdata.util.file.ParquetFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ParquetAbstractWriter extends AbstractWriter {

    private String outPath;

    private List<String> columnNames;

    private int fileMaxRecords;

    private ParquetFileWriter writer;

    private int fileIndex;

    private int writtenRecords;

    public ParquetAbstractWriter(String outPath,List<String> columnNames,int fileMaxRecords) {
        this.outPath = outPath;
        this.columnNames = columnNames;
        this.fileMaxRecords = fileMaxRecords;
    }

    @Override
    public void open() throws Exception {
        FileUtils.deleteDirectory(new File(outPath));
        writer = ParquetFileWriter.init(outPath,getFileName(),columnNames);
    }

    @Override
    public void write(List<Object> recode) throws Exception {
        // The limit is checked before appending, so a new file opens only when another record
        // arrives. With a limit of 2 and 4 records, only part-000 and part-001 are created.
        if(writtenRecords == fileMaxRecords) {
            //reset  new parquet file
            writer.close();
            writer = ParquetFileWriter.init(outPath,getFileName(),columnNames);
            writtenRecords = 0;
        }
        writer.append(recode,columnNames);
        writtenRecords++;
    }

    @Override
    public void close() throws IOException {
        if(null != writer) {
            writer.close();
        }
    }


    private String getFileName() {
        // The index is incremented after use, so names run part-000.parquet, part-001.parquet, and
        // so on. The numbers are padded to at least three digits.
        return String.format("part-%03d.parquet",fileIndex++);
    }

}
