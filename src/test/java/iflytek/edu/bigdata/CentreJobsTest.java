/*
 * Each test starts a CentreStandIn before it runs and stops it afterwards. It seeds tasks or JSON
 * files, triggers an agent job directly instead of waiting for the scheduler, and then asserts on
 * what the centre recorded: heartbeats, task status and serviceIp, fail mails, running logs or
 * query results.
 */
package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.TaskConfig;
import iflytek.edu.bigdata.entity.TaskInfo;
import iflytek.edu.bigdata.process.CentralDataProcess;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.MachineUtil;
import iflytek.edu.bigdata.util.prop.AgentConfig;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Heartbeat, issued pull, failed task, running logs and the centre queries against the stand-in. */
class CentreJobsTest extends AgentTestSupport {

    @BeforeEach
    void start() throws Exception {
        startCentre();
    }

    @AfterEach
    void stop() throws Exception {
        stopCentre();
    }

    @Test
    void heartbeatReportsProjectVersionDatabasesAndMachine() {
        // Fixed-rate job 1 is the heartbeat, and running it once must leave exactly one report.
        registeredJobs().getFixedRateTaskList().get(1).getRunnable().run();
        assertEquals(1, centre.heartbeats.size());
        JSONObject heart = centre.heartbeats.get(0);
        assertEquals("test_project", heart.getString("projectCode"));
        assertEquals(AgentConfig.version, heart.getString("version"));
        // All three database status flags must be true under the test settings.
        assertTrue(heart.getBoolean("mysqlStatus"));
        assertTrue(heart.getBoolean("dmStatus"));
        assertTrue(heart.getBoolean("gbaseStatus"));
        assertEquals(MachineUtil.getLocalIp(), heart.getString("serviceIp"));
        assertTrue(heart.getString("machineInfo").contains("JVM"));
    }

    @Test
    void pullClaimsYesterdaysStatusTwoTasksAndEachFailedTaskSendsOneFailMail() throws Exception {
        // No download data, so each started thread fails its retry_count + 1 attempts and ends at 8.
        String yesterday = DateUtils.formatDate(DateUtils.dayAdd(-1));
        // Four tasks: two claimable, one dated two days back and one already at status 7, and none
        // of them has a serviceIp yet.
        centre.addTask(task("claim-1", 1, 2), config(1, "never_ready", 0, "full", "a"));
        centre.addTask(task("claim-2", 2, 2), config(2, "claim_b", 0, "full", "b"));
        centre.addTask(task("other-date", 3, 2), config(3, "old_table", 0, "full", "c"));
        centre.addTask(task("other-status", 4, 7), config(4, "done_table", 0, "full", "a"));
        // Only these three get yesterday's date, so other-date differs from the claimable tasks
        // only by its date.
        for (String taskId : new String[]{"claim-1", "claim-2", "other-status"}) {
            centre.task(taskId).put("calcDate", yesterday);
        }
        centre.task("other-date").put("calcDate", DateUtils.formatDate(DateUtils.dayAdd(-2)));
        // The pull runs synchronously, so the claims can be checked right after it returns while
        // the loads carry on in their own threads.
        runIssuedPull();
        for (String taskId : new String[]{"claim-1", "claim-2"}) {
            // Claiming moves status 2 to 5 and stamps this machine's IP on the task.
            assertEquals(5, status(taskId));
            assertEquals(MachineUtil.getLocalIp(), centre.task(taskId).getString("serviceIp"));
        }
        // Another day's task and a task at another status are left alone.
        assertNull(centre.task("other-date").get("serviceIp"));
        assertNull(centre.task("other-status").get("serviceIp"));

        // Allows up to 90 s for both tasks to run out of retries, and the condition also requires
        // exactly two mails.
        waitFor("both at 8 with fail mails", 90, () -> status("claim-1") == 8 && status("claim-2") == 8 && centre.failMails.size() == 2);
        // If there are still two mails after one more second, no task sent a second mail.
        Thread.sleep(1000);
        assertEquals(2, centre.failMails.size());
        // Mails are matched by tableName because the two threads may finish in either order.
        JSONObject mail = centre.failMails.stream().filter(m -> "never_ready".equals(m.getString("tableName"))).findFirst().get();
        assertEquals("test_project", mail.getString("projectCode"));
        assertEquals("agent_test", mail.getString("dataBaseName"));
        assertNotNull(mail.getString("time"));
    }

    @Test
    void pullTakesNothingWhileTaskDealNumIsInHand() {
        // The task_deal_num tasks alternate between statuses 5 and 6, and both statuses count as
        // in hand. They need no config, so null is passed.
        for (int i = 0; i < CustomConfig.task_deal_num; i++) {
            centre.addTask(task("busy-" + i, 1, i % 2 == 0 ? 5 : 6), null);
        }
        centre.addTask(task("waiting", 1, 2), config(1, "busy_table", 0, "full", "a"));
        runIssuedPull();
        // The status is still 2 because, with the limit reached, the pull claims nothing.
        assertEquals(2, status("waiting"));
    }

    @Test
    void loggedErrorReachesTheCentreAsRunningLog() throws Exception {
        // The arguments are the task id, log type 2 (the failure kind), a message with one {}
        // placeholder, and its value, and the literal % must survive formatting.
        LogUtils.getLogger().error("task-9", 2, "load of {} failed at 100%", "t1");
        // The log reaches the centre some time after error returns, which is why this polls for up
        // to 10 s.
        waitFor("running log", 10, () -> !centre.runningLogs.isEmpty());
        JSONObject log = centre.runningLogs.get(0);
        assertEquals("task-9", log.getString("taskId"));
        assertEquals(2, log.getIntValue("logType"));
        assertEquals("test_project", log.getString("projectCode"));
        assertEquals("load of t1 failed at 100%", log.getString("logDesc"));
    }

    @Test
    void centreQueriesReturnTheCentresData() throws Exception {
        // The centre answers these queries from taskConfig.json, taskInfo.json and tableInfo.json
        // in its data directory.
        FileUtils.writeStringToFile(new File(centreData, "taskConfig.json"),
                "[{\"id\":3,\"projectCode\":\"test_project\",\"taskType\":2,\"targetTables\":\"t1,t2\"}]", "UTF-8");
        FileUtils.writeStringToFile(new File(centreData, "taskInfo.json"),
                "[{\"taskId\":\"a\",\"calcDate\":\"2026-01-01\",\"targetDatabase\":\"db1\",\"taskStatus\":2},"
                        + "{\"taskId\":\"b\",\"calcDate\":\"2026-01-01\",\"targetDatabase\":\"db2\",\"taskStatus\":3}]", "UTF-8");
        // tableInfo entries are key=value text: ids out of order, a value that contains =, and one
        // entry with no = at all.
        FileUtils.writeStringToFile(new File(centreData, "tableInfo.json"),
                "{\"t1\":{\"tableInfo\":[\"2=name\",\"1=id\"],\"conditionInfo\":[\"c=x=1\"],\"priKeyInfo\":[\"id=int\"],\"indexKeyInfo\":[\"bad\"]}}", "UTF-8");
        CentralDataProcess process = new CentralDataProcess();

        List<TaskConfig> configs = process.requestTaskConfig(AgentConfig.task_getTaskConfig);
        assertEquals("t1,t2", configs.get(0).getTargetTables());
        centre.addTask(task("x", 4, 2), config(4, "cfg_table", 0, "full", "a"));
        List<IssuedConfigV2> issuedConfigs = process.requestIssuedConfigV2(AgentConfig.issued_getPrepareSuccessIssuedInfo);
        assertEquals("cfg_table", issuedConfigs.get(0).getTableName());

        // A single extra argument looks a task up by id, while date, database and status together
        // filter the list down to task a.
        assertEquals("b", process.requestTaskInfo(AgentConfig.task_getTaskInfo, "b").get(0).getTaskId());
        List<TaskInfo> infos = process.requestTaskInfo(AgentConfig.task_getTaskInfo, "2026-01-01", "db1", 2);
        assertEquals(1, infos.size());
        assertEquals("a", infos.get(0).getTaskId());

        Map<String, String>[] tableConfig = process.requestTableConfigInfo("t1", 2);
        // The expected results are that keys come back sorted, the split stops at the first =, and
        // an entry without = is dropped, which leaves an empty map.
        assertEquals("[1, 2]", tableConfig[0].keySet().toString());
        assertEquals("x=1", tableConfig[1].get("c"));
        assertEquals("int", tableConfig[2].get("id"));
        assertTrue(tableConfig[3].isEmpty());
        // An unknown table yields null rather than empty maps.
        assertNull(process.requestTableConfigInfo("unknown", 2));
    }
}
