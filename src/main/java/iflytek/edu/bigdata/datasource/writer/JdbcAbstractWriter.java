/*
 * Writes records into a database table through JDBC in batches of 1000 rows, each batch in its own
 * transaction. open() gets a DataSource for the DbSource, takes a connection and reads the target
 * columns' SQL types with a query that matches no rows. It then turns off auto-commit and prepares
 * an INSERT with one placeholder per column. write() binds values by position and commits each
 * full batch, and close() flushes any partial batch before releasing the statement and connection.
 * The call order must be open, then write any number of times, then close.
 */
package iflytek.edu.bigdata.datasource.writer;

import com.google.common.base.Joiner;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.datasource.AbstractWriter;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.util.DBUtil;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * the sink to jdbc
 */
public class JdbcAbstractWriter extends AbstractWriter {

    //一个批次写入的数据量
    private static final int BATCH_SIZE = 1000;

    //db connection
    private Connection connection;
    //提高效率并且能防止sql的注入
    private PreparedStatement preparedStatement;

    private final DbSource dbSource;
    private final String tableName;
    private final String columnNames;

    /**
     * 已写入的数据计数
     */
    private int batchSize = 0;

    /**
     * java.sql.Types codes read from the query metadata, in the same order as columnNames; write()
     * indexes this array by value position, so a record must not have more values than it has
     * entries.
     */
    private int[] columnTypes;

    private DataSource dataSource;

    public JdbcAbstractWriter(DbSource dbSource, String tableName, String columnNames) {
        this.dbSource = dbSource;
        this.tableName = tableName;
        this.columnNames = columnNames;
    }

    @Override
    public void open() throws Exception {
        dataSource = DruidIssuedUtil.getInstance().getDataSource(dbSource);
        this.connection = DBUtil.getConnection(dataSource);
        Pair<String[], int[]> pair = getColumnMetadata();
        this.columnTypes = pair.getRight();
        // With auto-commit off, rows only become visible when a batch is committed, so a failed
        // batch does not leave some of its rows written.
        this.connection.setAutoCommit(false);
        this.preparedStatement = this.connection.prepareStatement(createInsertSql());
    }

    @Override
    public void write(List<Object> recode) throws Exception {
        for (int i = 0; i < recode.size(); i++) {
            // JDBC parameters count from 1, so value i fills placeholder i + 1 using the type of
            // column i.
            DBUtil.fillPreparedStatement(this.preparedStatement, i + 1, columnTypes[i], recode.get(i));
        }
        this.preparedStatement.addBatch();
        // The counter is incremented before the check, so the 1000th added row runs the batch and
        // the counter goes back to 0.
        if (++batchSize == BATCH_SIZE) {
            this.preparedStatement.executeBatch();
            this.connection.commit();
            this.preparedStatement.clearBatch();
            this.batchSize = 0;
        }
    }

    @Override
    public void close() throws IOException {

        try {
            // When no rows are pending, nothing is sent; for example, after exactly 2000 writes
            // both batches are already committed in write().
            if(batchSize != 0) {
                this.preparedStatement.executeBatch();
                this.connection.commit();
                this.preparedStatement.clearBatch();
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Runs even when the flush fails, so the statement is closed and the connection is
            // handed back in every case.
            DBUtil.closeQuietly(null, preparedStatement);
            DBUtil.returnDBConnection(connection,dataSource);
        }

    }

    /**
     * Reads column names and types of the target table from an empty query.
     * Writer column size must equal reader column size.
     */
    private Pair<String[], int[]> getColumnMetadata() throws SQLException {

        Statement statement = null;
        ResultSet rs = null;
        // The condition 1 = 2 is never true, so only metadata comes back. ClickHouse sources get
        // PREWHERE where other sources get WHERE.
        String writerSql = "SELECT " + this.columnNames +
                " FROM " + this.tableName +
                (dbSource.getDbType().equals(CommonEnum.TASK_TYPE.CLICKHOUSE.value()) ? " PREWHERE " : " WHERE ") + "1 = 2";

        try {
            statement = this.connection.createStatement();
            rs = DBUtil.query(statement, writerSql);
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int columnNumber = rsMetaData.getColumnCount();
            ImmutablePair<String[], int[]> immutablePair = new ImmutablePair<>(new String[columnNumber], new int[columnNumber]);
            for (int i = 0; i < columnNumber; i++) {
                immutablePair.getLeft()[i] = rsMetaData.getColumnName(i + 1);
                immutablePair.getRight()[i] = rsMetaData.getColumnType(i + 1);
            }
            return immutablePair;
        } finally {
            DBUtil.closeQuietly(rs, statement);
        }
    }

    private String createInsertSql() {
        // The placeholder count comes from the metadata column count. For three columns a,b,c in
        // table t, the result is "INSERT INTO t (a,b,c) VALUES (?,?,?)".
        String[] values = new String[columnTypes.length];
        Arrays.fill(values, "?");
        String INSERT_SQL_TEMPLATE = "INSERT INTO %s (%s) VALUES (%s)";
        return String.format(INSERT_SQL_TEMPLATE, this.tableName, this.columnNames, Joiner.on(",").join(values));
    }
}
