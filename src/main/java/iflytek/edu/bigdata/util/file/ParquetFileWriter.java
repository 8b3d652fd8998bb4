/*
 * Writes rows of strings either into a Snappy-compressed Parquet file whose schema has one
 * required UTF8 binary field per column name, or into a plain text file with space-separated
 * values and CRLF line ends. Each mode has its own static init, which picks a private constructor:
 * the Parquet one sets factory and writer, and the text one sets fw. Rows then go through
 * appendParquetWriter or append in Parquet mode, or appendFileWriter in text mode. The matching
 * close or fwClose must be called at the end to finish the file. An instance only has the fields
 * of its own mode, so the other mode's methods meet a null field.
 */
package iflytek.edu.bigdata.util.file;

import iflytek.edu.bigdata.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.GroupFactory;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetFileWriter {

    private static Logger logger = LoggerFactory.getLogger(ParquetFileWriter.class);

    /**
     * Builds empty Group records that match the schema; it is set only by the Parquet constructor
     * and is null in text mode.
     */
    private GroupFactory factory = null;

    private ParquetWriter<Group> writer = null;

    private ParquetFileWriter() {
    }

    /**
     * Opens a Parquet writer at outPath in OVERWRITE mode, so an existing file there is replaced;
     * records are Snappy compressed and use writer version 1.0.
     */
    private ParquetFileWriter(MessageType schema, String outPath) {

        factory = new SimpleGroupFactory(schema);

        Path path = new Path(outPath);
        Configuration configuration = new Configuration();
        ExampleParquetWriter.Builder builder = ExampleParquetWriter.builder(path)
                .withWriteMode(org.apache.parquet.hadoop.ParquetFileWriter.Mode.OVERWRITE)
                .withWriterVersion(ParquetProperties.WriterVersion.PARQUET_1_0)
                .withCompressionCodec(CompressionCodecName.SNAPPY)
                .withConf(configuration)
                .withType(schema);

        // If build fails, the error is logged and thrown on.
        try {
            writer = builder.build();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates the directory if needed, then builds the schema text with one line per column. For
     * example, columns [id, name] give message Pair { required binary id (UTF8); required binary
     * name (UTF8); }. Column names are inserted as they stand, so a name the schema parser rejects
     * makes parsing throw.
     */
    public static ParquetFileWriter init(String filePath, String fileName, List<String> tableColumn) {

        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String pattern = " required binary ? (UTF8);\n";
        StringBuffer schemaMessage = new StringBuffer();
        for (int i = 0; i < tableColumn.size(); i++) {
            schemaMessage.append(pattern.replace("?", tableColumn.get(i)));
        }

        MessageType schema = MessageTypeParser.parseMessageType("message Pair {\n" + schemaMessage + "}");
        return new ParquetFileWriter(schema, filePath + File.separator + fileName);
    }

    /**
     * Writes each array as one record, taking value j for column j, so every array needs at least
     * tableColumn.size() entries. Values pass through getNotNullStr before append because a
     * required field must be given a value.
     */
    public void appendParquetWriter(List<String[]> arrayList, List<String> tableColumn) throws IOException {

        for (int i = 0; i < arrayList.size(); i++) {

            String[] strs = arrayList.get(i);
            Group group = factory.newGroup();

            for (int j = 0; j < tableColumn.size(); j++) {
                group.append(tableColumn.get(j), StringUtil.getNotNullStr(strs[j]));
            }

            writer.write(group);
        }
    }

    /**
     * Same as appendParquetWriter for a single row, with row.get(i) matched by position to
     * columnNames.get(i).
     */
    public void append(List<Object> row, List<String> columnNames) throws IOException {
        Group group = factory.newGroup();

        for (int i = 0; i < columnNames.size(); i++) {
            group.append(columnNames.get(i), StringUtil.getNotNullStr(row.get(i)));
        }

        writer.write(group);
    }

    /**
     * Closing the Parquet writer writes the file footer, and a file without it cannot be read
     * back.
     */
    public void close() throws IOException {

        if (writer != null) {
            writer.close();
        }
    }


    /**
     * Text-mode writer, set only by the two-argument constructor.
     */
    private FileWriter fw = null;

    /**
     * The path is filePath + fileName with no separator added, so filePath must end with its own
     * separator.
     */
    private ParquetFileWriter(String filePath, String fileName) {
        File file = new File(filePath + fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            fw = new FileWriter(file);
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    public static ParquetFileWriter init(String filePath, String fileName) {
        return new ParquetFileWriter(filePath,fileName);
    }

    /**
     * Each value is followed by one space and each row by CRLF, so [a, b] becomes "a b \r\n", with
     * a trailing space before the break.
     */
    public void appendFileWriter(List<String[]> arrayList, List<String> tableColumn) throws IOException {

        for (int i = 0; i < arrayList.size(); i++) {

            String[] data = arrayList.get(i);

            for (int j = 0; j < data.length; j++) {
                fw.write(data[j]);
                fw.write(" ");
            }
            fw.write("\r\n");
        }
    }

    /**
     * Closing flushes whatever FileWriter still buffers; rows may be lost if this is never called.
     */
    public void fwClose() throws IOException {

        if (fw != null) {
            fw.close();
        }
    }
}
