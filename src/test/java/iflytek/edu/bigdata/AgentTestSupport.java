/*
 * Base for the agent tests. A static block loads the test settings once, instance helpers run one
 * CentreStandIn per test, and static helpers build issued configs, write parquet download data,
 * drive the loaders and scheduled jobs, and run SQL. A typical test calls startCentre, seeds tasks
 * and data, runs the issued pull, and polls the centre with waitFor until the status settles. It
 * must then call stopCentre so the next test gets the port and the connection pool in a usable
 * state.
 */
package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.factory.reader.IRunSql;
import iflytek.edu.bigdata.factory.reader.RunSqlFactory;
import iflytek.edu.bigdata.task.DataSyncTask;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;
import iflytek.edu.bigdata.util.file.ParquetFileWriter;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

import stub.centre.CentreStandIn;

/**
 * Shared set-up: the test config (src/test/resources/config), the centre stand-in on the port that
 * agentConfig.properties names, and helpers that lay out issued tasks and download data.
 */
public abstract class AgentTestSupport {

    /** The columns of the parquet rows the load tests issue (pdate comes from calcDate). */
    protected static final List<String> COLUMNS = Arrays.asList("id", "name");

    /**
     * Used by mysql and by tests that query the MySQL target directly. The query and execute
     * helpers log in to it as root with an empty password.
     */
    public static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/agent_test?useSSL=false&allowPublicKeyRetrieval=true";

    static {
        // Set before the first CustomConfig.init so every subclass sees the same properties. The
        // block runs once, when this class is first initialized.
        System.setProperty("stub.db.dir", "target/test-stub-db");
        System.setProperty("uc.aes.key", "uc-test-key-1234");
        CustomConfig.init("src/test/resources");
    }

    protected CentreStandIn centre;
    protected File centreData;

    protected CentreStandIn startCentre() throws Exception {
        // A fresh temporary directory per test keeps one test's tasks and download files out of
        // the next.
        centreData = Files.createTempDirectory("centre").toFile();
        centre = new CentreStandIn(centreData);
        // The port is fixed, so the previous centre must be stopped before another starts.
        centre.start(18080);
        return centre;
    }

    /** Stops the stand-in and waits until the agent's pooled connections to it count as idle. */
    protected void stopCentre() throws InterruptedException {
        if (centre != null) {
            centre.stop();
        }
        FileUtils.deleteQuietly(centreData);
        // RestClientPool validates pooled connections idle for more than 1000 ms before reuse.
        // Waiting 1100 ms therefore makes the next request check its connection instead of using a
        // socket to the stopped server.
        Thread.sleep(1100);
    }

    /** An issued config for a table with string columns, pdate last. */
    protected static JSONObject config(int id, String tableName, int taskType, String tableType, String... columns) {
        // For config(1, "t", 0, "full", "id", "name") the columns become id, name, pdate with
        // columnIndex 1, 2 and 3, every type is string, and secKey is sec-key-1.
        JSONObject config = new JSONObject();
        config.put("id", id);
        config.put("projectCode", CustomConfig.project_code);
        config.put("projectName", "Test project");
        config.put("dataBaseName", "agent_test");
        config.put("tableName", tableName);
        config.put("secKey", "sec-key-" + id);
        config.put("taskType", taskType);
        config.put("tableType", tableType);
        List<String> issueColumns = new ArrayList<>(Arrays.asList(columns));
        issueColumns.add("pdate");
        List<JSONObject> schema = new ArrayList<>();
        for (int i = 0; i < issueColumns.size(); i++) {
            JSONObject column = new JSONObject();
            column.put("columnName", issueColumns.get(i));
            column.put("columnType", "string");
            column.put("columnComment", issueColumns.get(i) + "'s comment");
            column.put("columnIndex", i + 1);
            schema.add(column);
        }
        config.put("issueColumnList", issueColumns);
        config.put("tableSchemaList", schema);
        return config;
    }

    protected static IssuedConfigV2 issuedConfig(JSONObject config) {
        // Round-trips through JSON text so that fastjson maps every key onto IssuedConfigV2 by
        // name.
        return JSON.parseObject(config.toJSONString(), IssuedConfigV2.class);
    }

    protected static DbSource mysqlSource() {
        return source(CommonEnum.TASK_TYPE.MYSQL.value());
    }

    /** The data source of a task type, from the test config, as DataHandleThread builds it. */
    protected static DbSource source(int taskType) {
        // Each array holds database, host, port, user and password in that order, which is the
        // order the setters below read them.
        String[] settings;
        if (taskType == CommonEnum.TASK_TYPE.CLICKHOUSE.value()) {
            settings = new String[]{CustomConfig.clickHouse_db, CustomConfig.clickHouse_ip, CustomConfig.clickHouse_port, CustomConfig.clickHouse_username, CustomConfig.clickHouse_password};
        } else if (taskType == CommonEnum.TASK_TYPE.DM.value()) {
            settings = new String[]{CustomConfig.dm_db, CustomConfig.dm_ip, CustomConfig.dm_port, CustomConfig.dm_username, CustomConfig.dm_password};
        } else if (taskType == CommonEnum.TASK_TYPE.GBASE.value()) {
            settings = new String[]{CustomConfig.gbase_db, CustomConfig.gbase_ip, CustomConfig.gbase_port, CustomConfig.gbase_username, CustomConfig.gbase_password};
        } else {
            // Any other task type, such as 3, gets the MySQL settings, while its id below stays
            // the task type itself.
            settings = new String[]{CustomConfig.mysql_db, CustomConfig.mysql_ip, CustomConfig.mysql_port, CustomConfig.mysql_username, CustomConfig.mysql_password};
        }
        DbSource source = new DbSource();
        // The DB_SOURCE_ID_* of ClickHouse, DM and GBase equal their task types; MySQL is 1.
        source.setId(taskType == 0 ? CustomConfig.DB_SOURCE_ID_MYSQL : taskType);
        source.setDbType(taskType);
        source.setDbDataBase(settings[0]);
        source.setDbHost(settings[1]);
        source.setDbPort(settings[2]);
        source.setDbUsername(settings[3]);
        source.setDbPassword(settings[4]);
        return source;
    }

    protected static JSONObject task(String taskId, int configId, int status) {
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("configId", configId);
        task.put("taskStatus", status);
        return task;
    }

    /** Plain parquet rows and their count, where the download stand-in serves them from. */
    protected void downloadData(String odsTable, String folder, List<String> columns, List<List<Object>> rows, int count) throws Exception {
        // With project test_project, table ods_t1 and folder f, the files land in
        // centreData/download/test_project/ods_t1/f.
        File dir = new File(centreData, "download/" + CustomConfig.project_code + "/" + odsTable + "/" + folder);
        writeParquet(dir, columns, rows);
        // The count is written separately, so it need not equal rows.size() and a test can set a
        // mismatch.
        FileUtils.writeStringToFile(new File(dir, "data_quantity.txt"), String.valueOf(count), "UTF-8");
    }

    protected static void writeParquet(File dir, List<String> columns, List<List<Object>> rows) throws Exception {
        // Every row is written under the same column list, into one part file per directory.
        ParquetFileWriter writer = ParquetFileWriter.init(dir.getPath(), "part-00000.parquet", columns);
        for (List<Object> row : rows) {
            writer.append(row, columns);
        }
        writer.close();
    }

    /**
     * The loader RunSqlFactory gives for the config's task type and table, with its data source
     * created as DataHandleThread does, over the rows as parquet under work/table/n/pdate=calcDate.
     */
    protected static IRunSql runSql(File work, IssuedConfigV2 config, String calcDate, int count, List<Object>... rows) throws Exception {
        // System.nanoTime gives each call its own directory, so two loads of the same table and
        // date never share files. The last folder is named pdate=<calcDate>.
        File dir = new File(work, config.getTableName() + "/" + System.nanoTime() + "/pdate=" + calcDate);
        writeParquet(dir, COLUMNS, Arrays.asList(rows));
        DbSource source = source(config.getTaskType());
        DruidIssuedUtil.getInstance().createDataSource(source);
        return RunSqlFactory.getRunSql(config.getTaskType(), source.getDbDataBase(), config.getTableName(), source, config, calcDate,
                dir.getPath(), new IssuedInfo(), count);
    }

    /** Pre-SQL, insert, count check (ClickHouse's rows may land a moment later: up to 10 s) and post-SQL. */
    protected static boolean load(IRunSql runSql) throws Exception {
        // A failed pre-SQL returns before any insert runs.
        if (!runSql.runPreSql()) {
            return false;
        }
        runSql.runInsertSql();
        // Polls up to 20 times at 500 ms, about 10 s in all, and stops as soon as the count
        // matches.
        for (int i = 0; i < 20 && !runSql.checkDataQuantity(); i++) {
            Thread.sleep(500);
        }
        // A final check decides the result, and post-SQL runs only when that check passes, because
        // && short-circuits.
        return runSql.checkDataQuantity() && runSql.runPostSql();
    }

    protected static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    /**
     * Issues one task of the type for yesterday with two rows on the download stand-in, runs the
     * issued pull and waits until the load ends at status 7 with tableCount 2; returns calcDate.
     */
    protected String issueAndWait(String table, int taskType) throws Exception {
        // Uses yesterday's date, the only calcDate the issued pull claims.
        String calcDate = DateUtils.formatDate(DateUtils.dayAdd(-1));
        // The task id doubles as the table name, with config id 1 and status 2 so the task is
        // ready to be claimed.
        centre.addTask(task(table, 1, 2), config(1, table, taskType, "full", "id", "name"));
        // The download folder is the calcDate, and the ods table is the target table with the ods_
        // prefix.
        downloadData("ods_" + table, calcDate, COLUMNS, Arrays.asList(row("1", "Ann"), row("2", "Bob")), 2);
        runIssuedPull();
        // Waits for any status of 7 or above, so a failure at 8 also ends the wait and is then
        // caught by the equality check.
        waitFor("the load", 150, () -> status(table) >= 7);
        assertEquals(7, status(table));
        assertEquals(2, centre.task(table).getIntValue("tableCount"));
        return calcDate;
    }

    protected static ScheduledTaskRegistrar registeredJobs() {
        // A DataSyncTask built outside Spring registers its jobs into a fresh registrar, so no
        // scheduler runs them on its own.
        ScheduledTaskRegistrar registrar = new ScheduledTaskRegistrar();
        new DataSyncTask().configureTasks(registrar);
        return registrar;
    }

    /** DataSyncTask's issued pull, as the scheduler runs it. */
    protected static void runIssuedPull() {
        // Fixed-rate job 0 is the issued pull and job 1 is the heartbeat. The pull runs here once,
        // on the calling thread.
        registeredJobs().getFixedRateTaskList().get(0).getRunnable().run();
    }

    protected static void waitFor(String what, long seconds, Supplier<Boolean> condition) throws Exception {
        // The deadline is in milliseconds. The condition is checked first, so a condition that is
        // already true returns without any sleep.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!Boolean.TRUE.equals(condition.get())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(500);
        }
    }

    protected Integer status(String taskId) {
        return centre.task(taskId).getInteger("taskStatus");
    }

    protected static List<List<String>> query(String url, String sql) throws Exception {
        // MySQL URLs log in as root and all others as default, both with an empty password.
        return query(DriverManager.getConnection(url, url.startsWith("jdbc:mysql") ? "root" : "default", ""), sql);
    }

    /** Runs sql on the connection, closes it, and returns the rows as text. */
    protected static List<List<String>> query(Connection connection, String sql) throws Exception {
        // Binding connection to c in the resources closes the caller's connection as well as the
        // statement and the result set.
        try (Connection c = connection; Statement statement = c.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            List<List<String>> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // Columns are 1-based and every value is read as text, so a SQL NULL becomes a
                // null entry.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    protected static void mysql(String sql) throws Exception {
        execute(MYSQL_URL, sql);
    }

    protected static void execute(String url, String sql) throws Exception {
        execute(DriverManager.getConnection(url, url.startsWith("jdbc:mysql") ? "root" : "default", ""), sql);
    }

    protected static void execute(Connection connection, String sql) throws Exception {
        // Closes the connection it is given, so callers must hand over a new one each time.
        try (Connection c = connection; Statement statement = c.createStatement()) {
            statement.execute(sql);
        }
    }

    protected static String json(Object o) {
        return JSON.toJSONString(o);
    }
}
