package iflytek.edu.bigdata.task.todb;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.entity.MailInfo;
import iflytek.edu.bigdata.factory.reader.IRunSql;
import iflytek.edu.bigdata.factory.reader.RunSqlFactory;
import iflytek.edu.bigdata.process.CentralDataProcess;
import iflytek.edu.bigdata.task.download.DownloadDataManage;
import iflytek.edu.bigdata.util.FileUtil;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;
import iflytek.edu.bigdata.util.prop.AgentConfig;
import iflytek.edu.bigdata.util.prop.CustomConfig;
import iflytek.edu.bigdata.zip.UnzipDecryptHdfsPath;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class DataHandleThread implements Runnable {

    private CentralDataProcess centralDataProcess;
    /**
     * Built on the first insert attempt and kept, so retries on this instance reuse the same
     * connection settings.
     */
    private DbSource dbSource = null;
    private String tableName = null;
    private String calcDate = null;
    /**
     * Partition suffix used in zip, count file and folder names; starts as calcDate and becomes
     * its first seven characters when only a monthly package arrives.
     */
    private String partFlag = null;
    /**
     * Row count read from the downloaded count file; stays 0 when that file is missing or empty,
     * which selects the shortest wait in toIssuedFileData.
     */
    private Integer tableDataQuantity = 0;
    /**
     * Local partition folder the zip is unpacked into; the insert runner reads its files from
     * here.
     */
    private String filePath = null;

    private IssuedConfigV2 issuedConfigV2 = null;
    private IssuedInfo issuedInfo = null;

    public DataHandleThread(IssuedConfigV2 issuedConfigV2, IssuedInfo taskInfo, String calcDate, CentralDataProcess centralDataProcess) {
        this.calcDate = calcDate;
        this.tableName = issuedConfigV2.getTableName();
        this.centralDataProcess = centralDataProcess;
        this.issuedConfigV2 = issuedConfigV2;
        this.issuedInfo = taskInfo;
        // The daily partition is tried first.
        this.partFlag = calcDate;
    }

    /**
     * Leaves every field unset; run relies on the values the other constructor fills in.
     */
    public DataHandleThread() {
    }

    @Override
    public void run() {
        handleData();
    }

    private void handleData() {
        try {
            Boolean isAllSuccess = false;
            int handleCount = 0;
            while (!isAllSuccess) {
                // handleCount counts failed attempts, so retry_count + 1 attempts run: with
                // retry_count 3, attempts run at counts 0 to 3, and the fourth failure makes the
                // count 4, which passes the limit.
                if (handleCount > CustomConfig.retry_count){
                    //任务执行失败
                    centralDataProcess.reportIssuedInfoData(issuedInfo, CommonEnum.ISSUED_TASK_STATUS.STATUS_8.getValue());
                    LogUtils.getLogger().error(issuedInfo.getTaskId(),CommonEnum.LOG_TYPE.TYPE_2.getValue(),"数据下发任务失败，超过最大次数限制："+CustomConfig.retry_count + "次");
                    //向监控中心发送通知
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    // The notice carries project code and name, database and table plus the
                    // current local time in the pattern above, and is posted to FAIL_MAIL_URL.
                    MailInfo mailInfo = MailInfo.builder().projectName(issuedConfigV2.getProjectName())
                            .projectCode(issuedConfigV2.getProjectCode())
                            .dataBaseName(issuedConfigV2.getDataBaseName())
                            .tableName(issuedConfigV2.getTableName())
                            .time(LocalDateTime.now().format(formatter)).build();
                    centralDataProcess.reportData(AgentConfig.FAIL_MAIL_URL, mailInfo, false);

                    // Returns instead of throwing, so the thread ends after reporting.
                    return;
                }

                // A false result is retried; an exception leaves the loop at once for the catch
                // below, with no further attempts.
                isAllSuccess = handleTaskInfo();

                if (!isAllSuccess){
                    handleCount ++;
                }
            }


        } catch (Exception e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error(issuedInfo.getTaskId(),CommonEnum.LOG_TYPE.TYPE_2.getValue(),"***************{}--{}****************data processing error!  msg:{}",tableName,calcDate,stackTrace);
            try {
                // Failure status is still reported here; an exception from reporting is only
                // printed, so nothing escapes run.
                centralDataProcess.reportIssuedInfoData(issuedInfo, CommonEnum.ISSUED_TASK_STATUS.STATUS_8.getValue());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * 处理任务执行
     * @return false:失败 true:成功
     */
    private Boolean handleTaskInfo() throws Exception {
        // 下载解密数据
        Boolean flag = toDownloadDecryptData();
        // A failed download reports no status; handleData counts it and retries.
        if (!flag) { return false; }
        centralDataProcess.reportIssuedInfoData(issuedInfo,CommonEnum.ISSUED_TASK_STATUS.STATUS_6.getValue());
        LogUtils.getLogger().info("***************{}--{}****************downloading decrypt data is success !",tableName,calcDate);

        // 解析插入数据库
        Boolean isIssuedFlag = toIssuedFileData();
        if (!isIssuedFlag) {
            // An insert failure reports STATUS_8 on every failed attempt, before handleData
            // decides whether to retry.
            centralDataProcess.reportIssuedInfoData(issuedInfo, CommonEnum.ISSUED_TASK_STATUS.STATUS_8.getValue());
            return false;
        }
        LogUtils.getLogger().info("***************{}--{}****************insert into db is  success !",tableName,calcDate);
        centralDataProcess.reportIssuedInfoData(issuedInfo, CommonEnum.ISSUED_TASK_STATUS.STATUS_7.getValue());
        return true;
    }

    /**
     * 下载解密数据
     *
     * @return flag true:执行成功
     *               false:执行失败
     */
    private Boolean toDownloadDecryptData() throws Exception {
        //压缩解密数据下载路径
        String tableLevel = tableName.split("_")[0];
        // Source names come from the table name: a dw_ prefix is swapped for ods_, any other name
        // gets ods_ prepended. For example dw_user gives level dw and ods_user, while ads_user
        // gives ods_ads_user and its output still goes under db/ads/ads_user/.
        String replaceTableName = "ods_" + tableName;
        if ("dw".equals(tableLevel)) {
            replaceTableName = tableName.replace("dw_", "ods_");
        }
        // st_path holds the downloaded zip and count file; outputPathStr receives the unpacked
        // partition folders.
        String st_path = CustomConfig.file_out_path + "st/ods/" + replaceTableName;
        String inputPathStr = st_path + "/" + replaceTableName + "_" + partFlag + ".zip";
        String dataQuantityPath = st_path + "/" + "data_quantity_" + partFlag + ".txt";
        String outputPathStr = CustomConfig.file_out_path + "db/" + tableLevel + "/" + tableName + "/";

        filePath = outputPathStr + "/pdate=" + partFlag;
        try {
            // 清理文件，重头开始
            if (FileUtil.isExists(inputPathStr)) {
                FileUtil.deleteFile(new File(inputPathStr));
            }
            if (FileUtil.isExists(dataQuantityPath)) {
                FileUtil.deleteFile(new File(dataQuantityPath));
            }
            if (FileUtil.isExists(outputPathStr + "/pdate=" + partFlag)) {
                FileUtil.deleteFile(new File(outputPathStr + "/pdate=" + partFlag));
            }
            // The monthly zip, count file and partition that replace them below are removed too.
            String monthFlag = calcDate.substring(0, 7);
            FileUtil.deleteFile(new File(st_path + "/" + replaceTableName + "_" + monthFlag + ".zip"));
            FileUtil.deleteFile(new File(st_path + "/" + "data_quantity_" + monthFlag + ".txt"));
            FileUtil.deleteFile(new File(outputPathStr + "/pdate=" + monthFlag));

            //下载解密数据
            Boolean flag = DownloadDataManage.run(CustomConfig.project_code, replaceTableName, calcDate, issuedConfigV2);
            // Fixed 10-second pause after every download call, before any file is checked.
            Thread.sleep(10000);
            if (flag) {
                // 按日分区的文件不存在时，改用按月分区
                if (!FileUtil.isExists(inputPathStr)) {
                    // No daily zip after the download, so the monthly names are used; partFlag
                    // keeps the monthly value for any later attempt on this instance.
                    partFlag = monthFlag;
                    inputPathStr = st_path + "/" + replaceTableName + "_" + partFlag + ".zip";
                    dataQuantityPath = st_path + "/" + "data_quantity_" + partFlag + ".txt";
                    filePath = outputPathStr + "/pdate=" + partFlag;
                }

                // Neither a daily nor a monthly zip exists, so the attempt fails.
                if (!FileUtil.isExists(inputPathStr)) {
                    LogUtils.getLogger().error(issuedInfo.getTaskId(),CommonEnum.LOG_TYPE.TYPE_2.getValue(),"***************{}--{}****************downloading decrypt data is error, input_path not exists:{}  !",tableName,calcDate,inputPathStr);
                    return false;
                }
                // 解压解密zip包
                String secKey = issuedConfigV2.getSecKey();
                UnzipDecryptHdfsPath.unzipDectyptPath(inputPathStr, outputPathStr, secKey);

                //获取当前表下载到数据量
                List<String> fileList = FileUtil.readFileList(dataQuantityPath);
                if (fileList != null && fileList.size() > 0) {
                    // Only the first line is read and it must parse as an integer; otherwise
                    // Integer.valueOf throws and the catch below fails the attempt.
                    tableDataQuantity = Integer.valueOf(fileList.get(0));
                    issuedInfo.setTableCount(tableDataQuantity);
                }

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            //清除st目录数据
            FileUtil.deleteFile(new File(st_path));
            Thread.sleep(10000);
            LogUtils.getLogger().error(issuedInfo.getTaskId(),CommonEnum.LOG_TYPE.TYPE_2.getValue(),"***************{}--{}****************downloading decrypt data is error,delete st path:{}  !",tableName,calcDate,st_path);
            LogUtils.getLogger().error(issuedInfo.getTaskId(),CommonEnum.LOG_TYPE.TYPE_2.getValue(),"***************{}--{}****************downloading decrypt data is error, msg:{}",tableName,calcDate,e);
            return false;
        }
    }

    /**
     * 根据表名和下发规则将文件数据写入数据库
     */
    private Boolean toIssuedFileData() throws Exception {

        String targetTable = tableName;
        // With target_table_flag set, it is appended as a suffix, e.g. dw_user with flag bak gives
        // dw_user_bak.
        if (StringUtils.isNotBlank(CustomConfig.target_table_flag)) {
            targetTable = tableName + "_" + CustomConfig.target_table_flag;
        }
        // Task types other than the four listed fall back to the MYSQL settings.
        if (dbSource == null) {

            if (issuedConfigV2.getTaskType().equals(CommonEnum.TASK_TYPE.MYSQL.value())) {
                dbSource = new DbSource();
                dbSource.setId(CustomConfig.DB_SOURCE_ID_MYSQL);
                dbSource.setDbType(CommonEnum.TASK_TYPE.MYSQL.value());
                dbSource.setDbDataBase(CustomConfig.mysql_db);
                dbSource.setDbHost(CustomConfig.mysql_ip);
                dbSource.setDbPort(CustomConfig.mysql_port);
                dbSource.setDbUsername(CustomConfig.mysql_username);
                dbSource.setDbPassword(CustomConfig.mysql_password);
            } else if (issuedConfigV2.getTaskType().equals(CommonEnum.TASK_TYPE.DM.value())) {
                dbSource = new DbSource();
                dbSource.setId(CustomConfig.DB_SOURCE_ID_DM);
                dbSource.setDbType(CommonEnum.TASK_TYPE.DM.value());
                dbSource.setDbDataBase(CustomConfig.dm_db);
                dbSource.setDbHost(CustomConfig.dm_ip);
                dbSource.setDbPort(CustomConfig.dm_port);
                dbSource.setDbUsername(CustomConfig.dm_username);
                dbSource.setDbPassword(CustomConfig.dm_password);
            } else if (issuedConfigV2.getTaskType().equals(CommonEnum.TASK_TYPE.GBASE.value())) {
                dbSource = new DbSource();
                dbSource.setId(CustomConfig.DB_SOURCE_ID_GBASE);
                dbSource.setDbType(CommonEnum.TASK_TYPE.GBASE.value());
                dbSource.setDbDataBase(CustomConfig.gbase_db);
                dbSource.setDbHost(CustomConfig.gbase_ip);
                dbSource.setDbPort(CustomConfig.gbase_port);
                dbSource.setDbUsername(CustomConfig.gbase_username);
                dbSource.setDbPassword(CustomConfig.gbase_password);
            } else if (issuedConfigV2.getTaskType().equals(CommonEnum.TASK_TYPE.CLICKHOUSE.value())) {
                dbSource = new DbSource();
                dbSource.setId(CustomConfig.DB_SOURCE_ID_CK);
                dbSource.setDbType(CommonEnum.TASK_TYPE.CLICKHOUSE.value());
                dbSource.setDbDataBase(CustomConfig.clickHouse_db);
                dbSource.setDbHost(CustomConfig.clickHouse_ip);
                dbSource.setDbPort(CustomConfig.clickHouse_port);
                dbSource.setDbUsername(CustomConfig.clickHouse_username);
                dbSource.setDbPassword(CustomConfig.clickHouse_password);
            } else {
                dbSource = new DbSource();
                dbSource.setId(CustomConfig.DB_SOURCE_ID_MYSQL);
                dbSource.setDbType(CommonEnum.TASK_TYPE.MYSQL.value());
                dbSource.setDbDataBase(CustomConfig.mysql_db);
                dbSource.setDbHost(CustomConfig.mysql_ip);
                dbSource.setDbPort(CustomConfig.mysql_port);
                dbSource.setDbUsername(CustomConfig.mysql_username);
                dbSource.setDbPassword(CustomConfig.mysql_password);
            }
        }

        // 创建对应的数据源连接池
        Boolean initDataSource = DruidIssuedUtil.getInstance().createDataSource(dbSource);
        // If the pool for this source cannot be created, the attempt fails before any SQL runs.
        if (!initDataSource) { return false; }

        String targetDb = dbSource.getDbDataBase();
        // The runner gets filePath and tableDataQuantity as set by the download step, so it has to
        // be built after that step has run.
        IRunSql runSql = RunSqlFactory.getRunSql(issuedConfigV2.getTaskType(), targetDb, targetTable, dbSource, issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);

        Boolean preSqlFlag = runSql.runPreSql();
        // A failed pre-SQL stops the attempt before any insert.
        if (!preSqlFlag) { return false; }

        // 插入数据到目标库表中
        runSql.runInsertSql();
        // Insert success is judged by the quantity checks that follow, not here.
        LogUtils.getLogger().info("***************{}--{}****************insert db success !",targetTable,calcDate);

        // 根据下发数据量决定等待数据库插入完毕的时长
        long sleepDuration;
        // Wait grows with the downloaded row count: 60s from ONE_MILLION up to TEN_MILLION, 90s up
        // to HUNDRED_MILLION, 120s beyond; anything lower, including a count left at 0, waits 30s.
        if (tableDataQuantity >= CustomConfig.ONE_MILLION && tableDataQuantity < CustomConfig.TEN_MILLION ) {
            // [100w~1000w) 60s
            sleepDuration = 1 * 60;
        } else if (tableDataQuantity >= CustomConfig.TEN_MILLION && tableDataQuantity < CustomConfig.HUNDRED_MILLION) {
            // [1000w~1亿) 90s
            sleepDuration = (long) (1.5 * 60);
        } else if (tableDataQuantity >= CustomConfig.HUNDRED_MILLION ) {
            // 1亿以上 120s
            sleepDuration = 2 * 60;
        }
        else {
            // 默认 30s
            sleepDuration = 30;
        }
        LogUtils.getLogger().info("***************{}--{} 插入数据库结束，线程睡眠 开始 *************** ",targetTable,calcDate);
        TimeUnit.SECONDS.sleep(sleepDuration);
        LogUtils.getLogger().info("***************{}--{} 插入数据库结束，线程睡眠 结束 **************** ",targetTable,calcDate);

        // 校验数据是否插入完整，不完整时再等待一次后重新校验
        if (!runSql.checkDataQuantity()) {
            LogUtils.getLogger().info("***************{}--{} 插入数据库结束，线程睡眠 再次开始 *************** ",targetTable,calcDate);
            TimeUnit.SECONDS.sleep(sleepDuration);
            LogUtils.getLogger().info("***************{}--{} 插入数据库结束，线程睡眠 再次结束 **************** ",targetTable,calcDate);

            if (!runSql.checkDataQuantity()) {
                return  false;
            }
        }
        LogUtils.getLogger().info("***************{}--{}****************check data quantity success !",targetTable,calcDate);

        // 执行后置sql
        Boolean postSqlFlag = runSql.runPostSql();
        // Post-SQL runs only after the quantity check passed; its failure still fails the attempt,
        // and handleData then runs the whole download and insert again.
        if (!postSqlFlag) { return false; }
        return true;
    }

}
