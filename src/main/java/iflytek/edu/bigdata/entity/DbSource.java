/*
 * Connection settings for one target database. AgentTestSupport.source fills all seven fields from
 * CustomConfig according to the task type.
 */
package iflytek.edu.bigdata.entity;

import lombok.Data;

/**
 * 目标数据源信息
 */
@Data
public class DbSource {
    private Integer id;
    private Integer dbType;
    private String dbDataBase;
    private String dbHost;
    private String dbPort;
    private String dbUsername;
    private String dbPassword;
}
