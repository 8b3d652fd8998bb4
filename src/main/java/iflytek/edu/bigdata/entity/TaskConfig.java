/*
 * Plain holder for one project's sync-task settings: project code and name, task type, sync time,
 * key string, file size, and target database and tables. It only stores and returns values through
 * getters and setters, with no checks or defaults, so every field stays null until it is set.
 */
package iflytek.edu.bigdata.entity;

/**
 * 任务配置信息
 *
 */
public class TaskConfig {
    /**  主键  */
    private Integer id;
    /** 项目代码*/
    private String projectCode;
    /** 项目名称*/
    private String projectName;
    /** 项目类型*/
    private Integer taskType;
    /** 执行同步时间*/
    private String syncTime;
    /**  密钥*/
    private String secKey;
    /** 文件大小*/
    private Integer fileSize;
    /** 目标数据库*/
    private String targetDatabase;
    /** 目标数据表*/
    private String targetTables;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }
    public String getProjectCode(){
        return projectCode;
    }
    public String getProjectName(){
        return projectName;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }
    public Integer getTaskType(){
        return taskType;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }
    public String getSyncTime(){
        return syncTime;
    }

    public String getSecKey() {
        return secKey;
    }

    public void setSecKey(String secKey) {
        this.secKey = secKey;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getFileSize() {
        return fileSize;
    }
    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }
    public String getTargetDatabase(){
        return targetDatabase;
    }
    public void setTargetTables(String targetTables) {
        this.targetTables = targetTables;
    }
    public String getTargetTables(){
        return targetTables;
    }


    /**
     * Returns the fixed text "tb_task_config" whatever the field values are, so logging or
     * concatenating a TaskConfig shows that name rather than its contents.
     */
    @Override
    public String toString() {
        return "tb_task_config";
    }
}
