/*
 * Registers three scheduled jobs with Spring: a daily job at 22:00 that deletes the st/ and db/
 * folders under the output path, and two jobs every five minutes, one reporting a heartbeat and
 * one pulling distribution tasks. The task job reads yesterday's tasks from the central service
 * and stops when tasks in STATUS_5 and STATUS_6 already reach task_deal_num. Otherwise it marks up
 * to that many STATUS_2 tasks as STATUS_5 on the center. Only after that report succeeds does it
 * give each task and its config to a DataHandleThread on a pool sized to the batch. All three jobs
 * share one CentralDataProcess.
 */
package iflytek.edu.bigdata.task;

import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.process.CentralDataProcess;
import iflytek.edu.bigdata.task.todb.DataHandleThread;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.MachineUtil;
import iflytek.edu.bigdata.util.druid.DruidUtil;
import iflytek.edu.bigdata.util.file.FileUtilsDelete;
import iflytek.edu.bigdata.util.json.FastJSONUtil;
import iflytek.edu.bigdata.util.prop.AgentConfig;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@Component
@Configuration
@EnableScheduling
public class DataSyncTask implements SchedulingConfigurer {

    /**
     * Shared by the heartbeat, the task pull and every DataHandleThread started by
     * issuedDataHandle.
     */
    private CentralDataProcess centralDataProcess = new CentralDataProcess();

    /**
     * Each database status is false when its is_use_* flag is "0"; otherwise it is DruidUtil's
     * liveness check for that type. mongoStatus is always false. Any exception is logged and
     * swallowed, so a failed heartbeat ends only this run.
     */
    private void sendHeart() {
        try {
            JSONObject heartInfo = new JSONObject();
            heartInfo.put("projectCode", CustomConfig.project_code);
            heartInfo.put("version", AgentConfig.version);
            heartInfo.put("ts", DateUtils.getDate().getTime());
            heartInfo.put("mysqlStatus", "0".equals(CustomConfig.is_use_mysql) ? false : DruidUtil.getInstance().isAlive(CommonEnum.TASK_TYPE.MYSQL.value()));
            heartInfo.put("dmStatus", "0".equals(CustomConfig.is_use_dm) ? false : DruidUtil.getInstance().isAlive(CommonEnum.TASK_TYPE.DM.value()));
            heartInfo.put("gbaseStatus", "0".equals(CustomConfig.is_use_gbase) ? false : DruidUtil.getInstance().isAlive(CommonEnum.TASK_TYPE.GBASE.value()));
            heartInfo.put("ckStatus", "0".equals(CustomConfig.is_use_clickHouse) ? false : DruidUtil.getInstance().isAlive(CommonEnum.TASK_TYPE.CLICKHOUSE.value()));
            heartInfo.put("gbaseStatus", "0".equals(CustomConfig.is_use_gbase) ? false : DruidUtil.getInstance().isAlive(CommonEnum.TASK_TYPE.GBASE.value()));
            heartInfo.put("mongoStatus", false);
            heartInfo.put("serviceIp", MachineUtil.getLocalIp());
            heartInfo.put("machineInfo", MachineUtil.getProperty());
            centralDataProcess.reportData(AgentConfig.task_sendHeart, heartInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("上报心跳信息出错！", e);
        }
    }

    private void issuedDataHandle() {
        // Yesterday's date, used for all three requests and handed to every DataHandleThread, so
        // one run works on a single calcDate.
        String calcDate = DateUtils.formatDate(DateUtils.dayAdd(-1));
        List<IssuedInfo> issuedInfoList = null;
        List<IssuedConfigV2> issuedConfigV2List = null;
        try {
            JSONObject statusFiveIssuedInfo = centralDataProcess.requestIssuedInfoV2(calcDate, CommonEnum.ISSUED_TASK_STATUS.STATUS_5.getValue());
            List<IssuedInfo> statusFiveIssuedInfoList = FastJSONUtil.parseObjectToList(statusFiveIssuedInfo.getJSONArray("issuedInfoList"), IssuedInfo.class);
            JSONObject statusSixIssuedInfo = centralDataProcess.requestIssuedInfoV2(calcDate, CommonEnum.ISSUED_TASK_STATUS.STATUS_6.getValue());
            List<IssuedInfo> statusSixIssuedInfoList = FastJSONUtil.parseObjectToList(statusSixIssuedInfo.getJSONArray("issuedInfoList"), IssuedInfo.class);
            // Example: with task_deal_num 10, four STATUS_5 tasks plus six STATUS_6 tasks make 10.
            // The method then returns before requesting STATUS_2 tasks.
            if ((statusFiveIssuedInfoList.size() + statusSixIssuedInfoList.size()) >= CustomConfig.task_deal_num) {
                LogUtils.getLogger().info("数据下发开始拉取、拉取完成任务数已达到最大值:{} ，等待下次处理：", CustomConfig.task_deal_num);
                return;
            }
            JSONObject issuedInfo = centralDataProcess.requestIssuedInfoV2(calcDate, CommonEnum.ISSUED_TASK_STATUS.STATUS_2.getValue());
            issuedInfoList = FastJSONUtil.parseObjectToList(issuedInfo.getJSONArray("issuedInfoList"), IssuedInfo.class);
            issuedConfigV2List = FastJSONUtil.parseObjectToList(issuedInfo.getJSONArray("issuedConfigV2List"), IssuedConfigV2.class);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("获取中心数据下发任务出错！等待下次心跳继续执行", e);
            return;
        }
        // Nothing is marked or started without both lists; the next five-minute run asks again.
        if (issuedInfoList == null || issuedInfoList.isEmpty()) {
            LogUtils.getLogger().info("未获取到中心的下发任务信息，数据处理中断，等待下次心跳继续执行");
            return;
        }
        if (issuedConfigV2List == null || issuedConfigV2List.isEmpty()) {
            LogUtils.getLogger().info("未获取到中心的下发配置信息，数据处理中断，等待下次心跳继续执行");
            return;
        }

        // Looks configs up by id. Duplicate ids make toMap throw IllegalStateException, and that
        // happens outside both try blocks.
        Map<Integer, IssuedConfigV2> configMap = issuedConfigV2List.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
        // Caps the batch, e.g. 25 tasks with a limit of 10 keeps the first 10. The copy turns the
        // subList view into an independent list.
        if (issuedInfoList!=null && issuedInfoList.size()>CustomConfig.task_deal_num){
            issuedInfoList = new ArrayList<>(issuedInfoList.subList(0, CustomConfig.task_deal_num));
        }
        // These same objects are reported to the center and then passed to the threads, so they
        // carry this machine's IP and STATUS_5.
        for (IssuedInfo info : issuedInfoList) {
            info.setServiceIp(MachineUtil.getLocalIp());
            info.setTaskStatus(CommonEnum.ISSUED_TASK_STATUS.STATUS_5.getValue());
            info.setUpdateTime(DateUtils.getDate());
        }
        try {
            // The status change must be accepted before any work starts. On false or an exception,
            // no thread is started.
            Boolean isUpOk = this.centralDataProcess.reportData(AgentConfig.issued_reportIssuedInfo, issuedInfoList, false);
            if (!isUpOk) {
                LogUtils.getLogger().error("任务状态修改失败，等待下次心跳继续处理");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("数据处理出错！等待下次心跳继续执行", e);
            return;
        }
        // Core and maximum size both equal the batch size, so every task runs at once. The
        // emptiness check above keeps the size at least 1, which ThreadPoolExecutor requires for
        // its maximum.
        ExecutorService executorService = new ThreadPoolExecutor(issuedInfoList.size(), issuedInfoList.size(), 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        for (IssuedInfo issuedInfo : issuedInfoList) {
            // A task whose configId has no entry in configMap gets a null config.
            IssuedConfigV2 issuedConfigV2 = configMap.get(issuedInfo.getConfigId());
            executorService.execute(new DataHandleThread(issuedConfigV2, issuedInfo, calcDate, this.centralDataProcess));
        }
        // shutdown lets queued work finish but does not wait. A later run may start while these
        // threads still work, and its STATUS_5 count then includes them.
        executorService.shutdown();
    }

    /**
     * Paths are file_out_path, a separator, then "st/" or "db/"; nothing else under file_out_path
     * is touched.
     */
    private void cleanHistoryData() {
        LogUtils.getLogger().info("***************** 开始清理历史数据，目录：{} **********************", CustomConfig.file_out_path);
        FileUtilsDelete.delete(CustomConfig.file_out_path + File.separator + "st/");
        FileUtilsDelete.delete(CustomConfig.file_out_path + File.separator + "db/");
        LogUtils.getLogger().info("***************** 成功清理历史数据 **********************");
    }

    /**
     * Spring cron fields are seconds, minutes, hours, so "0 0 22 * * ?" fires daily at 22:00:00.
     * 60 * 5 * 1000 is 300000 ms, five minutes between starts, for both fixed-rate jobs.
     */
    public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {

        // 清理历史数据，每天22点执行
        scheduledTaskRegistrar.addCronTask(new Runnable() {
            public void run() {
                cleanHistoryData();
            }
        }, "0 0 22 * * ?");

        // 数据处理
        scheduledTaskRegistrar.addFixedRateTask(new Runnable() {
            public void run() {
                issuedDataHandle();
            }
        }, 60 * 5 * 1000);

        //心跳信息
        scheduledTaskRegistrar.addFixedRateTask(new Runnable() {
            public void run() {
                sendHeart();
            }
        }, 60 * 5 * 1000);
    }

}
