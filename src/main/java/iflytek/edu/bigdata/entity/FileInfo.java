/*
 * Tracks one downloaded file: its project, table and date, its names and size, a status string,
 * and its start and end times.
 */
package iflytek.edu.bigdata.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 下载文件信息。实例在下载期间存放于HashSet中且状态会变化，故相等性按对象本身判断。
 */
@Getter
@Setter
public class FileInfo {
    private String projectCode;
    private String tableName;
    private String calcDate;
    private String fileName;
    private String absoluteFileName;
    private Long fileSize;
    /**
     * 0代表成功，-1代表失败
     */
    private String status;
    private Long startTime;
    private Long endTime;
}
