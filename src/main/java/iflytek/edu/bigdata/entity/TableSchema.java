package iflytek.edu.bigdata.entity;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class TableSchema {

    /**
     * id
     */
    private Integer id;

    /**
     * 数据库名
     */
    private String dataBaseName;

    /**
     * 数据库表名
     */
    private String tableName;

    /**
     * 列名
     */
    private String columnName;

    /**
     * 列类型
     */
    private String columnType;

    /**
     * 列描述
     */
    private String columnComment;

    /**
     * 按顺序排序
     */
    private Integer columnIndex;

    /**
     * Mysql使用的类型
     */
    private String mysqlColumnType;

    /**
     * ck使用的列类型
     */
    private String ckColumnType;

    /**
     * 达梦使用的列类型
     */
    private String dmColumnType;

    /**
     * Set only by the first constructor or the setter. When blank, getSuffixAddColumnSql adds no
     * position clause.
     */
    private String beforeColumn;


    public TableSchema() {

    }

    /**
     * The last parameter type is what tells this constructor apart from the next one. A bare null
     * literal there matches both, and the call does not compile without a cast.
     */
    public TableSchema(String dataBaseName, String tableName, String name, String type, String comment, String before) {
        this.dataBaseName = dataBaseName;
        this.tableName = tableName;
        this.columnName = name;
        this.columnType = type;
        this.columnComment = comment;
        this.beforeColumn = before;
    }

    public TableSchema(String dataBaseName, String tableName, String name, String type, String comment, Integer columnIndex) {
        this.dataBaseName = dataBaseName;
        this.tableName = tableName;
        this.columnName = name;
        this.columnType = type;
        this.columnComment = comment;
        this.columnIndex = columnIndex;
    }

    /**
     * Builds a column definition. For name "age", type "int", comment "x" and beforeColumn "id" it
     * gives "age int COMMENT  'x' after id". In the comment, backslashes and single quotes are
     * escaped with a backslash; a null comment is empty.
     */
    public String getSuffixAddColumnSql() {
        String columnComment = StringUtils.defaultString(getColumnComment()).replace("\\", "\\\\").replace("'", "\\'");
        return StringUtils.isNotBlank(beforeColumn) ? (getColumnName() + " " + getColumnType() + " COMMENT  '" + columnComment + "' after " + this.getBeforeColumn()) : (getColumnName() + " " + getColumnType() + " COMMENT  '" + columnComment + "'");
    }
}
