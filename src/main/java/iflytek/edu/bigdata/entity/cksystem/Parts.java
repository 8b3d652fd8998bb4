/*
 * One row of ClickHouse system.parts, reduced to four text fields and filled through the
 * all-arguments constructor.
 */
package iflytek.edu.bigdata.entity.cksystem;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * clickHouse system.parts 分区信息
 */
@Data
@AllArgsConstructor
public class Parts {
    private String database;
    private String table;
    private String partition;
    private String modificationTime;
}
