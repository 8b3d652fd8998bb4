/*
 * Holds a sync configuration plus its column list and table schema. Lombok @Data generates the
 * accessors, equals and hashCode. partitionKey defaults to "pdate". toString returns a fixed table
 * name instead of the field values.
 */
package iflytek.edu.bigdata.entity;

import java.util.List;

import lombok.Data;

@Data
public class IssuedConfigV2 {

    private Integer id;

    private String projectCode;

    private String projectName;

    private String dataBaseName;

    private String tableName;

    private String secKey;

    private Integer taskType;

    private String syncTime;

    private String tableKey;

    private String partitionKey = "pdate";

    private List<String> issueColumnList;

    private List<TableSchema> tableSchemaList;

    private String tableType;

    @Override
    public String toString() {
        return "tb_issued_config_v2";
    }
}
