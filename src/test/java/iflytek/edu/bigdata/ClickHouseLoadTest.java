/*
 * Checks loads into a ClickHouse server over JDBC. Each test issues or runs a load for one table
 * through the shared support helpers, then reads system.tables, system.columns and the update-info
 * record to see which engine, partition key and rows resulted. Setup recreates agent_test_ck and
 * agent_test_ck_local and drops the MySQL update-info table. Tests pick a branch by setting static
 * CustomConfig fields before loading: clickHouse_type, is_use_dm, clickHouse_init_table_schema or
 * company_logo. Teardown puts those fields back, because a static value set by one test would
 * otherwise carry into the next.
 */
package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iflytek.edu.bigdata.entity.TableSchema;
import iflytek.edu.bigdata.factory.reader.IRunSql;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.db.DmStandInDriver;

/** Loads into Debian's ClickHouse 18.16 server (stubs/clickhouse/start.sh), standalone and as a one-node cluster. */
class ClickHouseLoadTest extends AgentTestSupport {

    /**
     * Every query and DDL here goes through this one URL, whose database is default, so each table
     * name is qualified with its database.
     */
    private static final String CK_URL = "jdbc:clickhouse://127.0.0.1:8123/default?compress=false";
    /**
     * Handed to runSql as the folder for each rule-level load, and deleted after each test.
     */
    private final File work = new File("target/test-work/ck-rules");

    @BeforeEach
    void start() throws Exception {
        startCentre();
        // With DM and GBase off, the update record goes to MySQL, which the first test reads;
        // updateInfoGoesToDmWhenDmIsUsed turns DM back on to send it to DM instead.
        CustomConfig.is_use_dm = "0";
        CustomConfig.is_use_gbase = "0";
        // Standalone is the branch most tests use; the cluster test switches this before it loads.
        CustomConfig.clickHouse_type = "standalone";
        // Both databases are dropped and recreated, so each test starts with no tables; the _local
        // one receives the replicated local table in cluster mode.
        for (String db : new String[]{"agent_test_ck", "agent_test_ck_local"}) {
            execute(CK_URL, "DROP DATABASE IF EXISTS " + db);
            execute(CK_URL, "CREATE DATABASE " + db);
        }
        // Dropping the update-info table lets the first test expect exactly one record.
        mysql("DROP TABLE IF EXISTS agent_test.conf_table_update_info");
    }

    @AfterEach
    void stop() throws Exception {
        // These are static fields, so they are set back here; otherwise a value one test changed
        // would leak into later tests.
        CustomConfig.is_use_dm = "1";
        CustomConfig.is_use_gbase = "1";
        CustomConfig.clickHouse_type = "standalone";
        CustomConfig.clickHouse_init_table_schema = "";
        CustomConfig.company_logo = "demo_logo";
        stopCentre();
        // deleteQuietly ignores a missing folder, so tests that never wrote into work still tear
        // down.
        FileUtils.deleteQuietly(work);
    }

    @Test
    void standaloneLoadCreatesMergeTreeTableAndReportsSeven() throws Exception {
        // issueAndWait returns the calc date the load used; the expected rows splice it in because
        // pdate is filled with that date.
        String calcDate = issueAndWait("ck_one", 2);
        assertEquals("[[1, Ann, " + calcDate + "], [2, Bob, " + calcDate + "]]",
                query(CK_URL, "SELECT id, name, pdate FROM agent_test_ck.ck_one ORDER BY id").toString());
        // A standalone load gives a MergeTree table with pdate as both partition key and sorting
        // key.
        assertEquals("[[MergeTree, pdate, pdate]]",
                query(CK_URL, "SELECT engine, partition_key, sorting_key FROM system.tables WHERE database = 'agent_test_ck' AND name = 'ck_one'").toString());
        // With DM off, the record lands in MySQL with task_type 0.
        assertEquals("[[ck_one, " + calcDate + ", 0]]",
                query(MYSQL_URL, "SELECT table_name, calc_date, task_type FROM conf_table_update_info").toString());
    }

    @Test
    void clusterLoadCreatesReplicatedLocalAndDistributedTables() throws Exception {
        // In cluster mode the load creates a ReplicatedMergeTree table ck_two_local in
        // agent_test_ck_local and a Distributed table ck_two in agent_test_ck; both are checked
        // below.
        CustomConfig.clickHouse_type = "cluster";
        String calcDate = issueAndWait("ck_two", 2);
        assertEquals("[[ReplicatedMergeTree]]",
                query(CK_URL, "SELECT engine FROM system.tables WHERE database = 'agent_test_ck_local' AND name = 'ck_two_local'").toString());
        assertEquals("[[Distributed]]",
                query(CK_URL, "SELECT engine FROM system.tables WHERE database = 'agent_test_ck' AND name = 'ck_two'").toString());
        // The rows are read straight from the local table rather than through the Distributed one.
        assertEquals("[[1, Ann, " + calcDate + "], [2, Bob, " + calcDate + "]]",
                query(CK_URL, "SELECT id, name, pdate FROM agent_test_ck_local.ck_two_local ORDER BY id").toString());
        // A reload of the same date drops the partition on the local table first.
        assertTrue(load("ck_two", calcDate, 1, row("3", "Cy")));
        // Three rows were loaded in all, but only the reload's row is left for that date.
        assertEquals("[[3]]", query(CK_URL, "SELECT id FROM agent_test_ck_local.ck_two_local").toString());
    }

    @Test
    void reloadOfTheSameDateReplacesThatPartition() throws Exception {
        // Three loads over two dates. The third load replaces the first date's ids 1 and 2 with 3,
        // while the second date's id 9 stays, so one row per pdate is expected.
        assertTrue(load("ck_re", "2026-03-05", 2, row("1", "a"), row("2", "b")));
        assertTrue(load("ck_re", "2026-03-06", 1, row("9", "z")));
        assertTrue(load("ck_re", "2026-03-05", 1, row("3", "c")));
        assertEquals("[[2026-03-05, 3], [2026-03-06, 9]]", query(CK_URL, "SELECT pdate, id FROM agent_test_ck.ck_re ORDER BY pdate").toString());
    }

    @Test
    void olapTablesGetCompanyColumnsAndCountByCompany() throws Exception {
        // An olap_ table that exists without the company columns gets them added.
        execute(CK_URL, "CREATE TABLE agent_test_ck.olap_kpi (id String, name String, pdate String) ENGINE = MergeTree() PARTITION BY pdate ORDER BY pdate");
        // The count argument is the row count the load checks against; here it is 1 for one row.
        assertTrue(load("olap_kpi", "2026-03-05", 1, row("1", "a")));
        // The company columns go in before pdate rather than at the end, so the expected order
        // puts them between name and pdate.
        assertEquals("[[id], [name], [company_logo], [company_name], [pdate]]",
                query(CK_URL, "SELECT name FROM system.columns WHERE database = 'agent_test_ck' AND table = 'olap_kpi'").toString());
        // company_logo is taken from CustomConfig.company_logo, which stop() resets to demo_logo.
        assertEquals("[[1, demo_logo, Demo Company]]", query(CK_URL, "SELECT id, company_logo, company_name FROM agent_test_ck.olap_kpi").toString());
        // A column comment with a quote or a backslash stays inside its literal.
        TableSchema note = new TableSchema("agent_test_ck", "olap_kpi", "note", "String", "it's a \\ note", "company_name");
        // The ADD COLUMN text is built by the schema; it parses only if the quote and backslash in
        // the comment are escaped. The lookup below then finds the column.
        execute(CK_URL, "ALTER TABLE agent_test_ck.olap_kpi ADD COLUMN " + note.getSuffixAddColumnSql());
        assertEquals("[[note]]", query(CK_URL, "SELECT name FROM system.columns WHERE database = 'agent_test_ck' AND table = 'olap_kpi' AND name = 'note'").toString());

        // A new olap_ table is partitioned by (pdate, company_logo); another company's rows don't count.
        assertTrue(load("olap_new", "2026-03-05", 1, row("1", "a")));
        // system.tables reports a composite partition key as a parenthesised tuple.
        assertEquals("[[(pdate, company_logo)]]",
                query(CK_URL, "SELECT partition_key FROM system.tables WHERE database = 'agent_test_ck' AND name = 'olap_new'").toString());
        // Switching the logo before a second load of the same date puts its rows in a different
        // (pdate, company_logo) partition, so the first company's single row survives next to the
        // two new ones.
        CustomConfig.company_logo = "other_logo";
        assertTrue(load("olap_new", "2026-03-05", 2, row("2", "b"), row("3", "c")));
        assertEquals("[[demo_logo, 1], [other_logo, 2]]",
                query(CK_URL, "SELECT company_logo, count() FROM agent_test_ck.olap_new GROUP BY company_logo ORDER BY company_logo").toString());
    }

    @Test
    void fullTablesDropPartitionsOlderThanTheSaveDays() throws Exception {
        // Loads today, then a date clickHouse_table_save_days + 2 ahead. Measured from the later
        // date, today's partition is two days past the save window, so the later load drops it.
        String today = DateUtils.formatDate(DateUtils.dayAdd(0));
        String later = DateUtils.formatDate(DateUtils.dayAdd(CustomConfig.clickHouse_table_save_days + 2));
        assertTrue(load("ck_full", today, 1, row("1", "a")));
        assertTrue(load("ck_full", later, 1, row("2", "b")));
        // Only the later date is left.
        assertEquals("[[" + later + "]]", query(CK_URL, "SELECT DISTINCT pdate FROM agent_test_ck.ck_full").toString());
    }

    @Test
    void initTableSchemaRecreatesTheTable() throws Exception {
        // Created with the Log engine, so a MergeTree engine afterwards can only come from a
        // recreate.
        execute(CK_URL, "CREATE TABLE agent_test_ck.ck_init (id String, pdate String) ENGINE = Log");
        // A comma-separated list in which ck_init is not the first item.
        CustomConfig.clickHouse_init_table_schema = "other,ck_init";
        assertTrue(load("ck_init", "2026-03-05", 1, row("1", "a")));
        // Queried by name alone, which is enough because start() recreated both databases empty.
        assertEquals("[[MergeTree]]", query(CK_URL, "SELECT engine FROM system.tables WHERE name = 'ck_init'").toString());
    }

    @Test
    void updateInfoGoesToDmWhenDmIsUsed() throws Exception {
        // With DM on, the update record goes to the DM database with task_type 4, not to MySQL.
        CustomConfig.is_use_dm = "1";
        assertTrue(load("ck_to_dm", "2026-03-05", 1, row("1", "a")));
        // The DM connection comes straight from DmStandInDriver.connect, not from DriverManager.
        assertEquals("[[2026-03-05, 4]]", query(new DmStandInDriver().connect("jdbc:dm://127.0.0.1:5236/agent_test_dm", new Properties()),
                "SELECT calc_date, task_type FROM agent_test_dm.conf_table_update_info WHERE table_name = 'ck_to_dm'").toString());
    }

    @Test
    void aMillionRowsGoThroughTheBufferTable() throws Exception {
        // A count of 1_000_000 is what sends the insert through a Buffer table, while only one row
        // is written. For that reason the steps are called one by one and checkDataQuantity is
        // never reached.
        IRunSql runSql = runSql(work, issuedConfig(config(1, "ck_big", 2, "full", "id", "name")), "2026-03-05", 1_000_000, row("1", "a"));
        // runPreSql must succeed before runInsertSql; the insert's result is not checked.
        assertTrue(runSql.runPreSql());
        runSql.runInsertSql();
        assertEquals("[[Buffer]]", query(CK_URL, "SELECT engine FROM system.tables WHERE name = 'ck_big_buffer'").toString());
        // The single row can be read through ck_big_buffer.
        assertEquals("[[1]]", query(CK_URL, "SELECT count() FROM agent_test_ck.ck_big_buffer").toString());
    }

    /**
     * Every table here is loaded with type 2 as a full load of id and name; count is the row count
     * expected, and the test asserts the returned boolean is true.
     */
    private boolean load(String table, String calcDate, int count, List<Object>... rows) throws Exception {
        return load(runSql(work, issuedConfig(config(1, table, 2, "full", "id", "name")), calcDate, count, rows));
    }
}
