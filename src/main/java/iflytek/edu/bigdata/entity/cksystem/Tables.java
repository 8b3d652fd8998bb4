/*
 * One row of ClickHouse system.tables: the database, the table name, and its partition, sorting
 * and primary key expressions.
 */
package iflytek.edu.bigdata.entity.cksystem;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * clickHouse system.tables 元数据
 */
@Data
@AllArgsConstructor
public class Tables {
    private String database;
    private String name;
    private String partitionKey;
    private String sortingKey;
    private String primaryKey;
}
