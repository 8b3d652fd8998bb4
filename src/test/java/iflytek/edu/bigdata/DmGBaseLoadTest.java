/*
 * Checks loads into the DM and GBase targets. Setup drops every table a test may create in either
 * one; each test then issues or runs loads and reads back through connections opened by
 * DmStandInDriver and GBaseStandInDriver. Besides creating tables, inserting and recording
 * updates, it covers a second load swapping through _new and _bak tables, day or month suffixes on
 * increment tables, and DruidFilterAdapter's rewrite of backtick quoting.
 */
package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iflytek.edu.bigdata.conf.DruidFilterAdapter;
import iflytek.edu.bigdata.entity.IssuedConfigV2;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.db.DmStandInDriver;
import stub.db.GBaseStandInDriver;

/** Loads into DM and GBase through their stand-ins (embedded H2), and the DM proxy filter. */
class DmGBaseLoadTest extends AgentTestSupport {

    /**
     * DM queries qualify tables with agent_test_dm, while GBase queries use bare names.
     */
    private static final String DM_URL = "jdbc:dm://127.0.0.1:5236/agent_test_dm";
    private static final String GBASE_URL = "jdbc:gbase://127.0.0.1:5258/agent_test_gbase";
    private final File work = new File("target/test-work/dm-gbase-rules");

    @BeforeEach
    void start() throws Exception {
        startCentre();
        // The list includes the swap's _new and _bak names and the day-suffixed increment table,
        // so a table left from an earlier run can't make a first load look like a second.
        for (String table : new String[]{"dm_one", "dm_swap", "dm_swap_new", "dm_swap_bak", "dm_inc_20260305", "conf_table_update_info"}) {
            execute(new DmStandInDriver().connect(DM_URL, new Properties()), "DROP TABLE IF EXISTS agent_test_dm." + table);
        }
        // For GBase the increment table carries a month suffix instead.
        for (String table : new String[]{"gb_one", "gb_swap", "gb_swap_new", "gb_swap_bak", "gb_inc_202603", "conf_table_update_info"}) {
            execute(new GBaseStandInDriver().connect(GBASE_URL, new Properties()), "DROP TABLE IF EXISTS " + table);
        }
    }

    @AfterEach
    void stop() throws Exception {
        stopCentre();
        FileUtils.deleteQuietly(work);
    }

    @Test
    void dmLoadCreatesTheTableInsertsAndRecordsTheUpdate() throws Exception {
        // In this class, type 4 goes with DM tables and 5 with GBase tables; issueAndWait returns
        // the calc date the load used.
        String calcDate = issueAndWait("dm_one", 4);
        // Ordered by inc_id, a column that exists although the config lists only id and name.
        assertEquals("[[1, Ann, " + calcDate + "], [2, Bob, " + calcDate + "]]", dm("SELECT id, name, pdate FROM agent_test_dm.dm_one ORDER BY inc_id").toString());
        // The DM record also carries is_success, which is 1 here.
        assertEquals("[[dm_one, " + calcDate + ", 4, 1]]", dm("SELECT table_name, calc_date, task_type, is_success FROM agent_test_dm.conf_table_update_info").toString());
        // Each loaded column keeps a remark, and the apostrophe in the remark survives.
        assertEquals("[[id, id's comment], [name, name's comment]]", dm("SELECT column_name, remarks FROM information_schema.columns"
                + " WHERE table_schema = 'agent_test_dm' AND table_name = 'dm_one' AND column_name IN ('id', 'name') ORDER BY column_name").toString());
    }

    @Test
    void gbaseLoadCreatesTheTableInsertsAndRecordsTheUpdate() throws Exception {
        String calcDate = issueAndWait("gb_one", 5);
        assertEquals("[[1, Ann, " + calcDate + "], [2, Bob, " + calcDate + "]]", gbase("SELECT id, name, pdate FROM gb_one ORDER BY inc_id").toString());
        assertEquals("[[gb_one, " + calcDate + ", 5]]", gbase("SELECT table_name, calc_date, task_type FROM conf_table_update_info").toString());
    }

    @Test
    void secondDmAndGBaseLoadsSwapThroughNewAndBak() throws Exception {
        IssuedConfigV2 config = issuedConfig(config(1, "dm_swap", 4, "full", "id", "name"));
        assertTrue(load(runSql(work, config, "2026-03-05", 1, row("1", "old"))));
        // After the second load of the same config and date, the old row sits in dm_swap_bak, the
        // new row in dm_swap, and sysobjects shows that no dm_swap_new is left.
        assertTrue(load(runSql(work, config, "2026-03-05", 1, row("2", "new"))));
        assertEquals("[[2, new]]", dm("SELECT id, name FROM agent_test_dm.dm_swap").toString());
        assertEquals("[[1, old]]", dm("SELECT id, name FROM agent_test_dm.dm_swap_bak").toString());
        assertEquals("[[dm_swap], [dm_swap_bak]]", dm("SELECT name FROM sysobjects WHERE name LIKE 'dm_swap%' ORDER BY name").toString());

        IssuedConfigV2 gbaseConfig = issuedConfig(config(1, "gb_swap", 5, "full", "id", "name"));
        // GBase goes through the same two-load swap.
        assertTrue(load(runSql(work, gbaseConfig, "2026-03-05", 1, row("1", "old"))));
        assertTrue(load(runSql(work, gbaseConfig, "2026-03-05", 1, row("2", "new"))));
        assertEquals("[[2, new]]", gbase("SELECT id, name FROM gb_swap").toString());
        assertEquals("[[1, old]]", gbase("SELECT id, name FROM gb_swap_bak").toString());
    }

    @Test
    void incrementTablesAreNamedByDayOrMonthInDmAndGBase() throws Exception {
        // day_increment appends _ and the calc date as yyyyMMdd; month_increment appends _ and
        // yyyyMM.
        assertTrue(load(runSql(work, issuedConfig(config(1, "dm_inc", 4, "day_increment", "id", "name")), "2026-03-05", 1, row("1", "a"))));
        assertTrue(load(runSql(work, issuedConfig(config(1, "gb_inc", 5, "month_increment", "id", "name")), "2026-03-05", 1, row("1", "a"))));
        assertEquals("[[1]]", dm("SELECT id FROM agent_test_dm.dm_inc_20260305").toString());
        assertEquals("[[1]]", gbase("SELECT id FROM gb_inc_202603").toString());
    }

    @Test
    void dmFilterTurnsBacktickNamesIntoDoubleQuotedNames() {
        // Only identifiers are rewritten. Inside the quoted literal, the backtick and the doubled
        // quote pass through unchanged.
        assertEquals("INSERT INTO \"db\".\"t\" (\"a\",\"b\") values(?, 'it''s `x`')",
                DruidFilterAdapter.toDmSql("INSERT INTO `db`.`t` (`a`,`b`) values(?, 'it''s `x`')"));
    }

    private static List<List<String>> dm(String sql) throws Exception {
        // Each call opens a new connection from the driver and passes it to query, not a URL.
        return query(new DmStandInDriver().connect(DM_URL, new Properties()), sql);
    }

    private static List<List<String>> gbase(String sql) throws Exception {
        return query(new GBaseStandInDriver().connect(GBASE_URL, new Properties()), sql);
    }

}
