/*
 * Mutable record of one run-log entry: task id, project code, log type, a short description, the
 * full detail text and a creation time. It only stores values through setters and hands them back
 * through getters, with no checks.
 */
package iflytek.edu.bigdata.entity;

import java.util.Date;

/**
 * 运行日志
 *
 */
public class TaskRunningLog {
    /**
     * 任务ID
     */
    private String taskId;
    /**
     * projectCode
     */
    private String projectCode;
    /**
     * 日志类型 1:成功日志 2：失败日志
     */
    private Integer logType;
    /**
     * 日志描述
     */
    private String logDesc;
    /**
     * 日志详细
     */
    private String logDetail;
    /**
     * 创建时间
     */
    private Date createTime;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }
    public String getProjectCode(){
        return projectCode;
    }

    /**
     * Any Integer is accepted; the 1/2 meaning in the field comment is not enforced here.
     */
    public void setLogType(Integer logType) {
        this.logType = logType;
    }
    public Integer getLogType(){
        return logType;
    }

    public void setLogDesc(String logDesc) {
        this.logDesc = logDesc;
    }
    public String getLogDesc(){ return logDesc;}

    public void setLogDetail(String logDetail) {
        this.logDetail = logDetail;
    }
    public String getLogDetail(){
        return logDetail;
    }

    /**
     * Keeps the caller's Date object itself, so changing that Date afterwards also changes this
     * log entry's time.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    public Date getCreateTime(){
        return createTime;
    }
}
