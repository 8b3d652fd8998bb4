/*
 * Mutable record of one issued task: its id, calculation date, project, service IP, task type,
 * target database and table, status, a count, a reset counter and two timestamps. It does no
 * validation or state handling; moves between the status values listed on the field happen only
 * through setTaskStatus. Every field starts null, including the Integer counters, so callers that
 * do arithmetic on them must handle null first.
 */
package iflytek.edu.bigdata.entity;

import java.util.Date;

/**
 * 下发任务信息
 *
 */
public class TaskInfo {
    /**
     * 任务ID
     */
    private String taskId;
    /**
     * 计算日期
     */
    private String calcDate;
    /**
     * projectCode
     */
    private String projectCode;
    /**
     * 服务IP
     */
    private String serviceIp;
    /**
     * 任务类型  1：mongo  2,ClickHouse
     */
    private Integer taskType;
    /**
     * 目标库
     */
    private String targetDatabase;
    /**
     * 数表
     */
    private String targetTable;
    /**
     * 任务状态 0：待执行，1：执行中 2：成功  3：失败
     */
    private Integer taskStatus;
    /**
     * 执行总数量
     */
    private Integer tableCount;
    /**
     * 重置次数
     */
    private Integer resetNum;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 更新时间
     */
    private Date updateTime;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setCalcDate(String calcDate) {
        this.calcDate = calcDate;
    }
    public String getCalcDate(){
        return calcDate;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }
    public String getProjectCode(){
        return projectCode;
    }
    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }
    public String getServiceIp(){
        return serviceIp;
    }
    /**
     * No range is enforced here. RunSqlFactory dispatches on task type values 0, 2, 3, 4 and 5 and
     * sends any other value to the MySQL implementation.
     */
    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }
    public Integer getTaskType(){
        return this.taskType;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }
    public String getTargetTable(){
        return targetTable;
    }
    /**
     * Any Integer is accepted, so keeping to the 0–3 status codes listed on the field is up to the
     * caller.
     */
    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }
    public Integer getTaskStatus(){
        return taskStatus;
    }

    public Integer getTableCount() {
        return tableCount;
    }

    public void setTableCount(Integer tableCount) {
        this.tableCount = tableCount;
    }

    public Integer getResetNum() {
        return resetNum;
    }

    /**
     * Stores the value as given; nothing here increments it, so each reset must be counted by the
     * caller through this setter.
     */
    public void setResetNum(Integer resetNum) {
        this.resetNum = resetNum;
    }

    /**
     * Keeps the caller's Date object itself, not a copy, so later changes to that Date also change
     * this record's value; setUpdateTime below works the same way.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    public Date getCreateTime(){
        return createTime;
    }
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
    public Date getUpdateTime(){
        return updateTime;
    }
}
