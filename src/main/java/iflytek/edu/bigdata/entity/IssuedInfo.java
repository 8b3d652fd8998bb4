/*
 * Holds one issued task as the centre reports it, and taskStatus carries the ISSUED_TASK_STATUS
 * codes.
 */
package iflytek.edu.bigdata.entity;

import java.util.Date;

import lombok.Data;

/**
 * 数据下发任务信息
 */
@Data
public class IssuedInfo {
    private String taskId;
    private Integer configId;
    private String projectCode;
    private String calcDate;
    private String serviceIp;
    private Integer taskStatus;
    private Integer tableCount;
    private Date createTime;
    private Date updateTime;
}
