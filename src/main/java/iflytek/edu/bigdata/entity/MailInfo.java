/*
 * Fields of one failure notice per table, assembled through Lombok's builder.
 */
package iflytek.edu.bigdata.entity;

import lombok.Builder;
import lombok.Data;

/**
 * 任务失败通知邮件信息
 */
@Data
@Builder
public class MailInfo {
    private String projectName;
    private String projectCode;
    private String dataBaseName;
    private String tableName;
    private String time;
}
