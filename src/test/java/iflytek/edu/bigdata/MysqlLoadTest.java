/*
 * Exercises the MySQL load both end to end and step by step. The end-to-end test has the centre
 * serve zipped parquet for two tasks and waits for both statuses to reach 7. It then asserts on
 * the tables, the update-info records and the download reports. Other tests call runSql,
 * RunSqlFactory, InsertDataManage, DruidIssuedUtil and DownloadDataManage directly. Setup drops
 * every table a test may leave in agent_test. Teardown resets target_table_flag and
 * is_uc_descrypt, static settings that tests switch on.
 */
package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iflytek.edu.bigdata.conf.RestClientConfig;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.factory.reader.IRunSql;
import iflytek.edu.bigdata.factory.reader.RunSqlFactory;
import iflytek.edu.bigdata.task.download.DownloadDataManage;
import iflytek.edu.bigdata.task.todb.InsertDataManage;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Download, decrypt, unpack and load into MariaDB, and the rules the MySQL load rests on. */
class MysqlLoadTest extends AgentTestSupport {

    /**
     * Fixed calc date for the tests that don't go through the issued pull.
     */
    private static final String DAY = "2026-03-05";
    private final File work = new File("target/test-work/mysql-rules");

    @BeforeEach
    void start() throws Exception {
        startCentre();
        // Covers the _copy names that target_table_flag produces, the swap's _new and _bak tables,
        // and both increment suffixes.
        for (String table : new String[]{"my_daily_copy", "my_monthly_copy", "my_swap", "my_swap_new", "my_swap_bak",
                "my_inc_20260305", "my_inc_202603", "my_count", "my_uc", "conf_table_update_info"}) {
            mysql("DROP TABLE IF EXISTS agent_test." + table);
        }
    }

    @AfterEach
    void stop() throws Exception {
        CustomConfig.target_table_flag = "";
        CustomConfig.is_uc_descrypt = "0";
        stopCentre();
        FileUtils.deleteQuietly(work);
    }

    @Test
    void issuedTasksAreDownloadedDecryptedAndLoaded() throws Exception {
        // Data is served for yesterday, and that is also the pdate the loaded rows get.
        String calcDate = DateUtils.formatDate(DateUtils.dayAdd(-1));
        // With copy set, each target table name ends in _copy, as the selects below show.
        CustomConfig.target_table_flag = "copy";
        centre.addTask(task("daily", 1, 2), config(1, "my_daily", 0, "full", "id", "name"));
        centre.addTask(task("monthly", 2, 2), config(2, "dw_my_monthly", 0, "full", "id", "name"));
        // The zips are served under ods_ names, ods_my_daily here and ods_my_monthly for
        // dw_my_monthly; the last argument is the row count, 2 for two rows.
        downloadData("ods_my_daily", calcDate, COLUMNS, Arrays.asList(row("1", "Ann"), row("2", "Bob")), 2);
        // Only a monthly zip exists for the second table.
        downloadData("ods_my_monthly", calcDate.substring(0, 7), COLUMNS, Collections.singletonList(row("7", "Eve")), 1);
        // An earlier run this month left an unpacked file in the monthly partition.
        File stale = new File(work, "stale");
        // The stale parquet is moved into the monthly partition folder, named by the date's first
        // seven characters (yyyy-MM). The monthly table still ends up holding only the downloaded
        // row.
        writeParquet(stale, COLUMNS, Collections.singletonList(row("6", "Old")));
        FileUtils.moveFile(new File(stale, "part-00000.parquet"),
                new File(CustomConfig.file_out_path + "db/dw/dw_my_monthly/pdate=" + calcDate.substring(0, 7) + "/stale.parquet"));

        runIssuedPull();
        // Waits for both statuses to reach 7, with 150 as the limit; the asserts then require
        // exactly 7.
        waitFor("both loads", 150, () -> status("daily") >= 7 && status("monthly") >= 7);

        assertEquals(7, status("daily"));
        assertEquals(2, centre.task("daily").getIntValue("tableCount"));
        assertEquals("[[1, Ann, " + calcDate + "], [2, Bob, " + calcDate + "]]",
                query(MYSQL_URL, "SELECT id, name, pdate FROM my_daily_copy ORDER BY id").toString());
        assertEquals(7, status("monthly"));
        assertEquals("[[7, Eve, " + calcDate + "]]", query(MYSQL_URL, "SELECT id, name, pdate FROM dw_my_monthly_copy").toString());
        assertEquals("[[dw_my_monthly_copy, " + calcDate + ", 0], [my_daily_copy, " + calcDate + ", 0]]",
                query(MYSQL_URL, "SELECT table_name, calc_date, task_type FROM conf_table_update_info ORDER BY table_name").toString());
        assertEquals(4, centre.downloadReports.size());
        assertTrue(centre.downloadReports.stream().allMatch(r -> "0".equals(r.getString("status"))));
    }

    @Test
    void firstLoadCreatesTheTableAndASecondLoadSwapsThroughNewAndBak() throws Exception {
        IssuedConfigV2 config = issuedConfig(config(1, "my_swap", 0, "full", "id", "name"));
        assertTrue(load(runSql(work, config, DAY, 1, row("1", "old"))));
        // The backslash makes _ literal, because LIKE would otherwise match it as any single
        // character; after the first load only my_swap exists.
        assertEquals("[[my_swap]]", query(MYSQL_URL, "SHOW TABLES LIKE 'my\\_swap%'").toString());

        assertTrue(load(runSql(work, config, DAY, 2, row("2", "new"), row("3", "new"))));
        // The second load leaves the new rows in my_swap and the old row in my_swap_bak, and no
        // my_swap_new remains.
        assertEquals("[[2, new], [3, new]]", query(MYSQL_URL, "SELECT id, name FROM my_swap ORDER BY id").toString());
        assertEquals("[[1, old]]", query(MYSQL_URL, "SELECT id, name FROM my_swap_bak").toString());
        assertEquals("[[my_swap], [my_swap_bak]]", query(MYSQL_URL, "SHOW TABLES LIKE 'my\\_swap%'").toString());
        // Each load writes its own update-info row, so one table has two.
        assertEquals(2, query(MYSQL_URL, "SELECT * FROM conf_table_update_info WHERE table_name = 'my_swap'").size());
    }

    @Test
    void incrementTablesAreNamedByDayOrMonth() throws Exception {
        assertTrue(load(runSql(work, issuedConfig(config(1, "my_inc", 0, "day_increment", "id", "name")), DAY, 1, row("1", "a"))));
        assertTrue(load(runSql(work, issuedConfig(config(1, "my_inc", 0, "month_increment", "id", "name")), DAY, 1, row("1", "a"))));
        // Both loads share the base name. Month gives a yyyyMM suffix and day gives yyyyMMdd, so
        // the shorter month name sorts first.
        assertEquals("[[my_inc_202603], [my_inc_20260305]]", query(MYSQL_URL, "SHOW TABLES LIKE 'my\\_inc%'").toString());
    }

    @Test
    void countThatDoesNotMatchFailsTheCheck() throws Exception {
        // Count 3 against two rows: the table step and the insert run, and checkDataQuantity then
        // reports the mismatch.
        IRunSql runSql = runSql(work, issuedConfig(config(1, "my_count", 0, "full", "id", "name")), DAY, 3, row("1", "a"), row("2", "b"));
        assertTrue(runSql.runPreSql());
        runSql.runInsertSql();
        assertFalse(runSql.checkDataQuantity());
        // A file that can't be inserted fails the insert step.
        File dir = new File(work, "missing");
        writeParquet(dir, COLUMNS, Collections.singletonList(row("1", "a")));
        // my_missing is never created, because runPreSql isn't called for it, so
        // InsertDataManage.run returns false for the file.
        assertFalse(InsertDataManage.run(mysqlSource(), "agent_test", "my_missing", dir.getPath(), DAY,
                issuedConfig(config(1, "my_missing", 0, "full", "id", "name")), new IssuedInfo(), 1));
    }

    @Test
    void ucColumnsAreDecryptedWhileLoading() throws Exception {
        // Decryption is turned on for a comma-separated list of columns; name is not in it and
        // passes through.
        CustomConfig.is_uc_descrypt = "1";
        CustomConfig.uc_descrypt_terms = "mobile,login_mobile";
        List<String> columns = Arrays.asList("id", "mobile", "login_mobile", "name");
        IssuedConfigV2 config = issuedConfig(config(1, "my_uc", 0, "full", "id", "mobile", "login_mobile", "name"));
        File dir = new File(work, "uc");
        // The second row's mobile is not UC-encrypted and can't be decrypted: it is loaded as NULL.
        writeParquet(dir, columns, Arrays.asList(Arrays.asList("1", uc("13800000001"), uc("13900000002"), "plain"),
                Arrays.asList("2", "13700000003", uc("13900000004"), "other")));
        // Type 0 with runPreSql creates the table. The file is then inserted directly with
        // insertDataBatchToDb, with no quantity check.
        IRunSql runSql = RunSqlFactory.getRunSql(0, "agent_test", "my_uc", mysqlSource(), config, DAY, dir.getPath(), new IssuedInfo(), 1);
        assertTrue(runSql.runPreSql());
        DruidIssuedUtil.getInstance().insertDataBatchToDb(mysqlSource(), "agent_test", "my_uc", new File(dir, "part-00000.parquet"),
                config.getIssueColumnList(), DAY, 1);
        // A value that can't be decrypted becomes NULL, and the rest of its row still loads.
        assertEquals("[[13800000001, 13900000002, plain], [null, 13900000004, other]]",
                query(MYSQL_URL, "SELECT mobile, login_mobile, name FROM my_uc ORDER BY id").toString());
    }

    @Test
    void aFileThatFailsIsRetriedRetryDownloadCountTimes() throws Exception {
        // The same settings are built twice: as an IssuedConfigV2 for DownloadDataManage, and in
        // raw form for the centre's task.
        IssuedConfigV2 config = issuedConfig(config(1, "retry_me", 0, "full", "id", "name"));
        centre.addTask(task("retry", 1, 2), config(1, "retry_me", 0, "full", "id", "name"));
        downloadData("ods_retry_me", DAY, COLUMNS, Collections.singletonList(row("1", "a")), 1);
        // A folder where the count file is to be written makes each download of that file fail.
        File table = new File(CustomConfig.file_out_path + "st/ods/ods_retry_me");
        new File(table, "data_quantity_" + DAY + ".txt").mkdirs();
        try {
            // run still returns true, because the zip downloads and only the count file fails.
            assertTrue(DownloadDataManage.run(CustomConfig.project_code, "ods_retry_me", DAY, config));
        } finally {
            // Removed in finally, so a failed assertion can't leave the folder to block later
            // runs.
            FileUtils.deleteQuietly(table);
        }
        // The count file is requested once plus retryDownloadCount retries; the zip is requested
        // once, since it succeeded.
        assertEquals(1 + RestClientConfig.retryDownloadCount, Collections.frequency(centre.downloads, "data_quantity_" + DAY + ".txt"));
        assertEquals(1, Collections.frequency(centre.downloads, "ods_retry_me_" + DAY + ".zip"));
        // The failed count file is reported with status -1.
        assertEquals("-1", centre.downloadReports.stream().filter(r -> r.getString("fileName").startsWith("data_quantity"))
                .findFirst().get().getString("status"));
    }

    /** What the UC library's encryption gives, with the key the test sets in uc.aes.key. */
    private static String uc(String value) throws Exception {
        // AES accepts only 16-, 24- or 32-byte keys, so the uc.aes.key property must be one of
        // those lengths in UTF-8 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(System.getProperty("uc.aes.key").getBytes(StandardCharsets.UTF_8), "AES"));
        // The cipher text is Base64-encoded, giving a string that can be written to parquet like
        // the plain values.
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }
}
