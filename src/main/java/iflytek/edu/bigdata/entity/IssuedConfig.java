package iflytek.edu.bigdata.entity;

/**
 * Plain mutable bean with a no-argument constructor and setters. All fields are wrapper or String
 * types that stay null until set, and none is checked here.
 */
public class IssuedConfig {
    private Integer id;
    private String projectCode;
    private String projectName;
    private Integer taskType;
    private String syncTime;
    private String secKey;
    private Integer fileSize;
    private Integer sourceId;
    private String sourceDatabase;
    private String sourceTables;
    private Integer targetId;
    private String targetDatabase;
    private String targetTables;
    private String tableKey;

    public IssuedConfig() {
    }

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @param projectCode the projectCode to set
     */
    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    /**
     * @return the projectCode
     */
    public String getProjectCode() {
        return projectCode;
    }

    /**
     * @param projectName the projectName to set
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * @return the projectName
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @param taskType the taskType to set
     */
    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    /**
     * @return the taskType
     */
    public Integer getTaskType() {
        return taskType;
    }

    /**
     * @param syncTime the syncTime to set
     */
    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * @return the syncTime
     */
    public String getSyncTime() {
        return syncTime;
    }

    /**
     * @param secKey the secKey to set
     */
    public void setSecKey(String secKey) {
        this.secKey = secKey;
    }

    /**
     * @return the secKey
     */
    public String getSecKey() {
        return secKey;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the fileSize
     */
    public Integer getFileSize() {
        return fileSize;
    }

    /**
     * @param sourceId the sourceId to set
     */
    public void setSourceId(Integer sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * @return the sourceId
     */
    public Integer getSourceId() {
        return sourceId;
    }

    /**
     * @param sourceDatabase the sourceDatabase to set
     */
    public void setSourceDatabase(String sourceDatabase) {
        this.sourceDatabase = sourceDatabase;
    }

    /**
     * @return the sourceDatabase
     */
    public String getSourceDatabase() {
        return sourceDatabase;
    }

    /**
     * @param sourceTables the sourceTables to set
     */
    public void setSourceTables(String sourceTables) {
        this.sourceTables = sourceTables;
    }

    /**
     * @return the sourceTables
     */
    public String getSourceTables() {
        return sourceTables;
    }

    /**
     * @param targetId the targetId to set
     */
    public void setTargetId(Integer targetId) {
        this.targetId = targetId;
    }

    /**
     * @return the targetId
     */
    public Integer getTargetId() {
        return targetId;
    }

    /**
     * @param targetDatabase the targetDatabase to set
     */
    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    /**
     * @return the targetDatabase
     */
    public String getTargetDatabase() {
        return targetDatabase;
    }

    /**
     * @param targetTables the targetTables to set
     */
    public void setTargetTables(String targetTables) {
        this.targetTables = targetTables;
    }

    /**
     * @return the targetTables
     */
    public String getTargetTables() {
        return targetTables;
    }

    /**
     * @param tableKey the tableKey to set
     */
    public void setTableKey(String tableKey) {
        this.tableKey = tableKey;
    }

    /**
     * @return the tableKey
     */
    public String getTableKey() {
        return tableKey;
    }

}
