/*
 * Prepares a ClickHouse target table for one issued data batch, loads the batch and then tidies
 * up. runPreSql opens a pooled connection and may drop the old tables. It then adds company and
 * pdate columns to the issued config and runs the CREATE statements that getCreateTableSql builds.
 * Next it reads table metadata through initCkData, adds missing company columns, checks that the
 * issued columns cover the table's columns and drops the calcDate partition. runInsertSql hands
 * the file to InsertDataManage, and runPostSql drops expired partitions of full tables and records
 * capacity info. The fields ckMetaData, ckPartsList and ckTableSchemaList carry state between
 * phases, and CustomConfig.clickHouse_type selects standalone or cluster naming throughout.
 */
package iflytek.edu.bigdata.factory.reader.impl;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.DbSource;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.entity.TableSchema;
import iflytek.edu.bigdata.entity.cksystem.Parts;
import iflytek.edu.bigdata.entity.cksystem.Tables;
import iflytek.edu.bigdata.factory.reader.AbstractRunSql;
import iflytek.edu.bigdata.factory.reader.IRunSql;
import iflytek.edu.bigdata.task.todb.InsertDataManage;
import iflytek.edu.bigdata.util.DBUtil;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;
import iflytek.edu.bigdata.util.prop.CustomConfig;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

public class RunSqlCkImpl extends AbstractRunSql implements IRunSql {

    /**
     * Metadata of the physical table (the _local table in cluster mode), filled by initCkData;
     * runPreSql reads its partition key to build the partition expression it drops.
     */
    private Tables ckMetaData;

    /**
     * Parts of the physical table, read by initCkData; runPostSql filters them by modification
     * time to find expired partitions, and skips that cleanup when this is still null or empty.
     */
    private List<Parts> ckPartsList;

    /**
     * Columns of the physical table as ClickHouse reports them; runPreSql turns their names into
     * the column list used for the load.
     */
    List<TableSchema> ckTableSchemaList;

    public RunSqlCkImpl(String targetDb, String targetTable, DbSource dbSource, IssuedConfigV2 issuedConfigV2, String calcDate, String filePath, IssuedInfo issuedInfo, Integer tableDataQuantity) {
        super(targetDb, targetTable, dbSource, issuedConfigV2, calcDate, filePath, issuedInfo, tableDataQuantity);
    }

    public RunSqlCkImpl() {
    }

    /**
     * Builds the column list once and passes it to the standalone or cluster builder, which
     * appends one or more statements to sqlList; with no table schema in the config the list comes
     * back empty, which runPreSql treats as a failure.
     */
    @Override
    public List<String> getCreateTableSql(String targetDb, String targetTable, Integer tableDataQuantity) {
        // 包含集群和本地模式 返回一个表创建语句列表
        List<String> sqlList = new ArrayList<>();
        if (issuedConfigV2.getTableSchemaList() != null && !issuedConfigV2.getTableSchemaList().isEmpty()) {

            // Sorting by getColumnIndex fixes the DDL column order, so schema entries with indices
            // 3, 1, 2 are written as 1, 2, 3.
            StringBuilder columnBuilder = new StringBuilder();
            // 存在以hive schema sort排序的表
            List<TableSchema> tableSchemaList
                    = issuedConfigV2.getTableSchemaList()
                    .stream()
                    .sorted(Comparator.comparing(TableSchema::getColumnIndex))
                    .collect(Collectors.toList());

            // Only columns in the issue list become DDL columns, so the list must be non-null
            // here; runPreSql adds pdate to it before calling, so a schema-listed pdate is never
            // filtered out.
            List<String> issueColumnList = issuedConfigV2.getIssueColumnList();
            for (TableSchema tableSchema : tableSchemaList) {
                String columnName = tableSchema.getColumnName();

                if (!issueColumnList.contains(columnName)) {
                    continue;
                }

                String columnType = tableSchema.getColumnType();
                String columnComment = tableSchema.getColumnComment();
                String ckColumnType = tableSchema.getCkColumnType();
                // An explicit ClickHouse type from the schema wins; otherwise the Hive type is
                // mapped, so "int" becomes Int32 and "bigint" falls back to String.
                if (StringUtils.isBlank(ckColumnType)) {
                    ckColumnType = this.getDbColumnType(columnType);
                }

                // The comma goes before every entry but the first; a column pdate of type string
                // with comment day yields `pdate`, a tab, String, a tab, COMMENT, a tab, 'day' and
                // a trailing tab.
                if (columnBuilder.length() > 0) {
                    columnBuilder.append(",");
                }
                // A null comment is empty. Single quotes are doubled to stay inside the SQL
                // literal.
                columnBuilder
                        .append("`" + columnName + "`")
                        .append("\t")
                        .append(ckColumnType)
                        .append("\t")
                        .append("COMMENT")
                        .append("\t")
                        // 注释中的单引号需转义
                        .append("'" + StringUtils.defaultString(columnComment).replace("'", "''") + "'")
                        .append("\t");
            }
            // With no configured partition key the table is partitioned by pdate; runPreSql may
            // have set "(pdate,company_logo)" here for olap_ tables.
            String partitionKey = "";
            List<String> tableKeyList = new ArrayList<>();
            if (StringUtils.isBlank(issuedConfigV2.getPartitionKey())) {
                // 尽量在CH的partition中使用分区字段，目前是pdate
                partitionKey = "pdate";
            } else {
                partitionKey = issuedConfigV2.getPartitionKey();
            }
            String tableKey = "";
            // The default sort key is pdate followed by whichever region columns were issued,
            // always in the fixed order province, city, district, school; an issue list holding
            // school_id and city_id gives "pdate,city_id,school_id".
            if (StringUtils.isBlank(issuedConfigV2.getTableKey())) {
                // 尽量在CH的order_by中包含分区字段和用户区域字段，目前是pdate,province_id,city_id,district_id,school_id
                tableKeyList.add("pdate");
                if (issueColumnList.contains("province_id")) {
                    tableKeyList.add("province_id");
                }
                if (issueColumnList.contains("city_id")) {
                    tableKeyList.add("city_id");
                }
                if (issueColumnList.contains("district_id")) {
                    tableKeyList.add("district_id");
                }
                if (issueColumnList.contains("school_id")) {
                    tableKeyList.add("school_id");
                }
                if (tableKeyList.size() > 0) {
                    tableKey = String.join(",", tableKeyList);
                }

            } else {
                tableKey = issuedConfigV2.getTableKey();
            }

            // Any clickHouse_type other than the STANDALONE value takes the cluster path.
            if (CommonEnum.ClickHouseTypeEnum.STANDALONE.getValue().equals(CustomConfig.clickHouse_type)) {
                // 单机版
                getStandaloneCkCreateTableSql(targetDb, targetTable, tableDataQuantity, sqlList, columnBuilder, partitionKey, tableKey);
            } else {
                // 集群版
                getClusterCkCreateTableSql(targetDb, targetTable, tableDataQuantity, sqlList, columnBuilder, partitionKey, tableKey);
            }

            return sqlList;
        }
        return sqlList;
    }

    /**
     * Emits the replicated local table first, then the distributed table over it, then an optional
     * buffer; the buffer statement copies its structure with AS from the local table, so that
     * table has to exist when it runs.
     */
    private void getClusterCkCreateTableSql(String targetDb, String targetTable, Integer tableDataQuantity, List<String> sqlList, StringBuilder columnBuilder, String partitionKey, String tableKey) {
        StringBuilder sqlBuilderLocal = new StringBuilder();
        StringBuilder sqlBuilderCluster = new StringBuilder();

        // For db edu and table t the local table is `edu_local`.`t_local`, with replication path
        // /clickhouse/tables/edu_local/{shard}/t_local/; {shard} and {replica} are left for
        // ClickHouse to fill from each server's macros.
        String dbLocal = targetDb + "_local";
        String tbLocal = targetTable + "_local";
        //  创建本地表 {db}_local.{table}_local
        sqlBuilderLocal.append(" CREATE TABLE IF NOT  EXISTS `" + dbLocal + "`.`" + tbLocal + "` on cluster ck_clusters " + "\n");
        // 字段列表
        sqlBuilderLocal.append(" ( ");
        sqlBuilderLocal.append(columnBuilder.toString());
        sqlBuilderLocal.append(" ) ");
        // ENGINE = ReplicatedMergeTree('/clickhouse/tables/0/tbTask_local/', '{replica}')
        sqlBuilderLocal.append(" ENGINE = ReplicatedMergeTree('/clickhouse/tables/" + dbLocal + "/{shard}/" + tbLocal + "/', '{replica}') " + "\n");
        if (StringUtils.isNotBlank(partitionKey)) {
            sqlBuilderLocal.append(" PARTITION BY " + partitionKey + "\n");
        }
        if (StringUtils.isNotBlank(tableKey)) {
            sqlBuilderLocal.append(" ORDER BY ( " + tableKey + " )" + "\n");
        }
        sqlBuilderLocal.append(" SETTINGS index_granularity = 8192 ;");


        /*
        CREATE TABLE tbTask on cluster ck_clusters
        ( *字段列表
        )
        ENGINE = Distributed('ck_clusters', '{db}_local', '{table}_local', rand());\
        * */
        // 创建集群表 {db}.{table}
        sqlBuilderCluster.append(" CREATE TABLE IF NOT  EXISTS `" + targetDb + "`.`" + targetTable + "` on cluster ck_clusters " + "\n");
        // 字段列表
        sqlBuilderCluster.append(" ( ");
        sqlBuilderCluster.append(columnBuilder.toString());
        sqlBuilderCluster.append(" ) ");
        // The Distributed table holds no data itself, and rand() as the sharding key spreads
        // inserted rows randomly across the shards of ck_clusters.
        sqlBuilderCluster.append(" ENGINE = Distributed('ck_clusters', '" + dbLocal + "', '" + tbLocal + "', rand()) " + ";");

        sqlList.add(sqlBuilderLocal.toString());
        sqlList.add(sqlBuilderCluster.toString());
        // 如果数据量超过一百万就创建buffer表
        if (tableDataQuantity >= CustomConfig.ONE_MILLION) {

            // In MessageFormat a doubled single quote yields one literal quote, so ''{0}_local''
            // becomes 'edu_local'; a lone quote would start a quoted section and leave {0}
            // unreplaced.
            sqlList.add(MessageFormat.format(
                    "CREATE TABLE IF NOT  EXISTS {0}.{1}_buffer on cluster ck_clusters\n" +
                            "AS {0}_local.{1}_local \n" +
                            "ENGINE = Buffer(''{0}_local'',''{1}_local'',\n" +
                            " 16,\n" +
                            " 10,\n" + // 时间
                            " 60,\n" +
                            " 100000,\n" + // 在缓存中批量写入的最小行数
                            " 10000000,\n" + // 在缓存中批量写入的最大行数
                            " 100000000,\n" + // 最小字节数
                            " 1000000000);", targetDb, targetTable));
        }

    }

    /**
     * Single-server variant: one plain MergeTree table with no replication, and the optional
     * buffer flushes straight into that table.
     */
    private void getStandaloneCkCreateTableSql(String targetDb, String targetTable, Integer tableDataQuantity, List<String> sqlList, StringBuilder columnBuilder, String partitionKey, String tableKey) {
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append(" CREATE TABLE IF NOT  EXISTS `" + targetDb + "`.`" + targetTable + "`" + "\n");
        // 字段列表
        sqlBuilder.append(" ( ");
        sqlBuilder.append(columnBuilder.toString());
        sqlBuilder.append(" ) ");
        sqlBuilder.append(" ENGINE = MergeTree() " + "\n");
        if (StringUtils.isNotBlank(partitionKey)) {
            sqlBuilder.append(" PARTITION BY " + partitionKey + "\n");
        }
        if (StringUtils.isNotBlank(tableKey)) {
            sqlBuilder.append(" ORDER BY ( " + tableKey + " )" + "\n");
        }
        sqlBuilder.append(" SETTINGS index_granularity = 8192 ;");

        // The main table is added before the buffer because the buffer statement copies its
        // structure from it with AS.
        sqlList.add(sqlBuilder.toString());
        // 如果数据量超过一百万就创建buffer表
        if (tableDataQuantity >= CustomConfig.ONE_MILLION) {

            sqlList.add(MessageFormat.format(
                    "CREATE TABLE IF NOT  EXISTS {0}.{1}_buffer\n" +
                            "AS {0}.{1} \n" +
                            "ENGINE = Buffer(''{0}'',''{1}'',\n" +
                            " 16,\n" +
                            " 10,\n" + // 时间
                            " 60,\n" +
                            " 100000,\n" + // 在缓存中批量写入的最小行数
                            " 10000000,\n" + // 在缓存中批量写入的最大行数
                            " 100000000,\n" + // 最小字节数
                            " 1000000000);", targetDb, targetTable));

        }
    }

    /**
     * Uses the instance's targetDb, targetTable and tableDataQuantity rather than the schema's
     * database; the text after "add column" comes from tableSchema.
     */
    @Override
    public List<String> getAddColumnSql(TableSchema tableSchema) {
        List<String> sqlList = new ArrayList<>();
        // 包含单机版和集群版 返回一个添加字段语句列表
        if (CommonEnum.ClickHouseTypeEnum.STANDALONE.getValue().equals(CustomConfig.clickHouse_type)) {
            sqlList.add("ALTER table " + targetDb + "." + targetTable + " add column " + tableSchema.getSuffixAddColumnSql() + ";");
            //如果使用buffer，会自动创建与目标表连接的buffer表
            if (tableDataQuantity >= CustomConfig.ONE_MILLION) {
                sqlList.add("DROP TABLE IF EXISTS " + targetDb + "." + targetTable + "_buffer ;");
                sqlList.add(MessageFormat.format(
                        "CREATE TABLE IF NOT  EXISTS {0}.{1}_buffer\n" +
                                "AS {0}.{1} \n" +
                                "ENGINE = Buffer(''{0}'',''{1}'',\n" +
                                " 16,\n" +
                                " 10,\n" + // 时间
                                " 60,\n" +
                                " 100000,\n" + // 在缓存中批量写入的最小行数
                                " 10000000,\n" + // 在缓存中批量写入的最大行数
                                " 100000000,\n" + // 最小字节数
                                " 1000000000);", targetDb, targetTable));
            }
        } else {
            // Both the distributed table and the local table keep their own column lists, so each
            // is altered on every node of ck_clusters.
            sqlList.add("ALTER table " + targetDb + "." + targetTable + " on cluster ck_clusters  add column " + tableSchema.getSuffixAddColumnSql() + ";");
            sqlList.add("ALTER table " + targetDb + "_local." + targetTable + "_local on cluster ck_clusters  add column " + tableSchema.getSuffixAddColumnSql() + ";");
            //如果使用buffer，会自动创建与目标表连接的buffer表
            if (tableDataQuantity >= CustomConfig.ONE_MILLION) {
                // The buffer is dropped across the cluster before being recreated from the
                // already-altered local table.
                sqlList.add("DROP TABLE IF EXISTS " + targetDb + "." + targetTable + "_buffer ON CLUSTER ck_clusters;");
                sqlList.add(MessageFormat.format(
                        "CREATE TABLE IF NOT  EXISTS {0}.{1}_buffer on cluster ck_clusters\n" +
                                "AS {0}_local.{1}_local \n" +
                                "ENGINE = Buffer(''{0}_local'',''{1}_local'',\n" +
                                " 16,\n" +
                                " 10,\n" + // 时间
                                " 60,\n" +
                                " 100000,\n" + // 在缓存中批量写入的最小行数
                                " 10000000,\n" + // 在缓存中批量写入的最大行数
                                " 100000000,\n" + // 最小字节数
                                " 1000000000);", targetDb, targetTable));
            }
        }
        return sqlList;
    }

    /**
     * Matches exact lowercase Hive type names; float and double both map to Float64, every other
     * name becomes String, and a null type throws NullPointerException from the switch.
     */
    @Override
    public String getDbColumnType(String hiveColumnType) {
        String ckColumnType = "";
        switch (hiveColumnType) {
            case "string":
                ckColumnType = "String";
                break;
            case "int":
                ckColumnType = "Int32";
                break;
            case "float":
                ckColumnType = "Float64";
                break;
            case "double":
                ckColumnType = "Float64";
                break;
            default:
                ckColumnType = "String";
        }
        return ckColumnType;

    }

    /**
     * Runs its steps in order and returns false at the first failure; any exception is logged with
     * its stack trace and also yields false, and the connection is returned to the pool in every
     * case.
     */
    @Override
    public Boolean runPreSql() {
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(this.dbSource);
        Connection connection = null;
        try {
            connection = DBUtil.getConnection(dataSource);
            // 删除表
            List<String> initTableList = Arrays.asList(CustomConfig.clickHouse_init_table_schema.split(","));
            Boolean initTableFlag = "all".equals(CustomConfig.clickHouse_init_table_schema)
                    || (StringUtils.isNotBlank(CustomConfig.clickHouse_init_table_schema) && initTableList.contains(this.targetTable));
            if (initTableFlag) {
                if (CommonEnum.ClickHouseTypeEnum.STANDALONE.getValue().equals(CustomConfig.clickHouse_type)) {
                    Boolean dropTableFlag = DBUtil.dropTable(connection, this.targetDb, this.targetTable);
                    if (!dropTableFlag) {
                        return false;
                    }
                } else {
                    // In cluster mode the distributed table, its buffer and the local table are
                    // dropped in that order, stopping at the first failure.
                    Boolean dropTableFlag = DBUtil.dropTableByCkClusters(connection, this.targetDb, this.targetTable);
                    if (!dropTableFlag) {
                        return false;
                    }
                    Boolean dropBufferTableFlag = DBUtil.dropTableByCkClusters(connection, this.targetDb, this.targetTable + "_buffer");
                    if (!dropBufferTableFlag) {
                        return false;
                    }
                    Boolean dropLocalTableFlag = DBUtil.dropTableByCkClusters(connection, this.targetDb + "_local", this.targetTable + "_local");
                    if (!dropLocalTableFlag) {
                        return false;
                    }
                }
            }

            //如果是省份订阅  olap 开头且未包含 company_logo 字段  提前给 issueColumnList和tableSchemaList加个 company_logo字段
            List<String> issueColumnList = issuedConfigV2.getIssueColumnList();
            // For olap_ tables with a configured company_logo that is not yet issued, company_logo
            // and company_name are appended at indices size+1 and size+2 so they sort last in the
            // DDL. The partition key becomes (pdate,company_logo).
            if (this.targetTable.startsWith("olap_") && StringUtils.isNotBlank(CustomConfig.company_logo) && !issueColumnList.contains("company_logo")) {
                // 生成tableSchema 为后面alter table 添加字段做准备
                List<TableSchema> tableSchemaList = issuedConfigV2.getTableSchemaList();
                TableSchema companyLogoSchema = new TableSchema(this.targetDb, this.targetTable, "company_logo", "String", "公司标识", tableSchemaList.size() + 1);
                TableSchema companyNameSchema = new TableSchema(this.targetDb, this.targetTable, "company_name", "String", "公司名称", tableSchemaList.size() + 2);
                tableSchemaList.add(companyLogoSchema);
                tableSchemaList.add(companyNameSchema);
                issueColumnList.add("company_logo");
                issueColumnList.add("company_name");
                issuedConfigV2.setTableSchemaList(tableSchemaList);
                issuedConfigV2.setPartitionKey("(pdate,company_logo)");
            }
            // pdate is added so it passes the issue-column filter in getCreateTableSql; it becomes
            // a DDL column only if the schema lists it.
            if (!issueColumnList.contains("pdate")) {
                issueColumnList.add("pdate");
            }
            issuedConfigV2.setIssueColumnList(issueColumnList);
            // 创建表
            List<String> createTableSqlList = this.getCreateTableSql(this.targetDb, this.targetTable, this.tableDataQuantity);
            if (createTableSqlList != null && !createTableSqlList.isEmpty()) {
                for (String createTableSql : createTableSqlList) {
                    Boolean createTableFlag = DBUtil.createTable(connection, createTableSql);
                    if (!createTableFlag) {
                        return false;
                    }
                }
            } else {
                LogUtils.getLogger().error("***************clickHouse create table sql list :{}****************  is null ");
                return false;
            }

            // Metadata is read from the physical table after creation, so it reflects an older
            // table's structure when one was kept.
            Boolean initCkFlag = initCkData(connection);
            if (!initCkFlag) {
                return false;
            }
            List<String> ckColumnList = ckTableSchemaList.stream().map(x -> x.getColumnName()).collect(Collectors.toList());

            //如果是省份订阅  olap 开头且未包含 company_logo 字段 给ck表添加 company_logo、company_name字段
            if (this.targetTable.startsWith("olap_") && StringUtils.isNotBlank(CustomConfig.company_logo) && !ckColumnList.contains("company_logo")) {
                String beforeColumn =  ckColumnList.get(ckColumnList.size() - 1);
                if("pdate".equals(beforeColumn)){
                    beforeColumn = ckColumnList.get(ckColumnList.size() - 2);
                }
                TableSchema companyLogoSchema = new TableSchema(this.targetDb, this.targetTable, "company_logo", "String", "公司标识", beforeColumn );
                TableSchema companyNameSchema = new TableSchema(this.targetDb, this.targetTable, "company_name", "String", "公司名称", "company_logo");
                List<String> addCompanyLogoSqlList = getAddColumnSql(companyLogoSchema);
                for (String addColumnSql : addCompanyLogoSqlList) {
                    Boolean addColumnFlag = DBUtil.addColumn(connection, addColumnSql);
                    if (!addColumnFlag) {
                        return false;
                    }
                }
                ckColumnList.add("company_logo");

                List<String> addCompanyNameSqlList = getAddColumnSql(companyNameSchema);
                for (String addColumnSql : addCompanyNameSqlList) {
                    Boolean addNameColumnFlag = DBUtil.addColumn(connection, addColumnSql);
                    if (!addNameColumnFlag) {
                        return false;
                    }
                }
                ckColumnList.add("company_name");
            }

            // Every ClickHouse column must be issued, while extra issued columns are allowed;
            // issued [a, b, pdate] against table columns [a, b, c, pdate] fails because c is
            // missing.
            if (!(issueColumnList.size() >= ckColumnList.size() && issueColumnList.containsAll(ckColumnList))) {
                LogUtils.getLogger().error("***************表：{}，中心下发字段:{} 不包含本地clickHouse字段:{} 无法完成入库，**************** ", this.targetTable, String.join(",", issueColumnList), String.join(",", ckColumnList));
                return false;
            }


            // From here the issue column list is the table's own columns, in the order ClickHouse
            // reported them, and this updated config is what runInsertSql hands on.
            issuedConfigV2.setIssueColumnList(ckColumnList);

            // 删除分区
            if (this.ckMetaData != null && !StringUtils.isBlank(ckMetaData.getPartitionKey())) {
                // 解决ck中partition自定义表达式的问题(pdate,company_logo)
                String partition = "'" + this.calcDate + "'";
                if(ckMetaData.getPartitionKey().contains("pdate") && ckMetaData.getPartitionKey().contains("company_logo")){
                    partition = "('"+ this.calcDate+ "','"+CustomConfig.company_logo+"')";
                }
                Boolean dropPartitionFlag = DBUtil.dropPartition(connection, this.targetDb, this.targetTable, partition, CustomConfig.clickHouse_type);
                if (!dropPartitionFlag) {
                    return false;
                }
                LogUtils.getLogger().info("***************{}.{} drop partition- {}  is success", this.targetDb, this.targetTable, this.calcDate);
            } else {
                // Missing metadata or a blank partition key fails the whole pre step, since no
                // partition could be chosen.
                LogUtils.getLogger().error("***************表：{}，获取ck元数据分区字段失败，**************** ", this.targetTable);
                return false;
            }

        } catch (Exception e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************{}--{}****************run preSql is error, msg:{}", this.targetTable, this.calcDate, stackTrace);
            return false;
        } finally {
            DBUtil.returnDBConnection(connection, dataSource);
        }
        return true;
    }

    @Override
    public void runInsertSql() {
        // The same ONE_MILLION threshold as when the buffer tables are created, so inserts go to
        // a _buffer table only where one was made.
        if (this.tableDataQuantity >= CustomConfig.ONE_MILLION) {
            String tbBuffer = this.targetTable + "_buffer";
            InsertDataManage.run(this.dbSource, this.targetDb, tbBuffer, this.filePath, this.calcDate, this.issuedConfigV2, this.issuedInfo, this.tableDataQuantity);
        } else {
            InsertDataManage.run(this.dbSource, this.targetDb, this.targetTable, this.filePath, this.calcDate, this.issuedConfigV2, this.issuedInfo, this.tableDataQuantity);
        }
    }

    /**
     * Checks against the target table name, which in cluster mode is the distributed table rather
     * than the _local one.
     */
    @Override
    public Boolean checkDataQuantity() {
        return this.checkDataQuantity(this.targetDb, this.targetTable);
    }

    @Override
    public Boolean runPostSql() {
        DataSource dataSource = DruidIssuedUtil.getInstance().getDataSource(this.dbSource);
        Connection connection = null;
        try {
            connection = DBUtil.getConnection(dataSource);

            // Only FULL tables drop expired partitions; other table types go straight to the
            // capacity update.
            if (CommonEnum.TABLE_TYPE.FULL.getValue().equals(this.issuedConfigV2.getTableType())) {
                // 全量表删除过期分区
                String deleteBeforeDate = DateUtils.formatDate(DateUtils.dayAdd(DateUtils.parseDate(this.calcDate, "yyyy-MM-dd"), -CustomConfig.clickHouse_table_save_days));
                if (!CollectionUtils.isEmpty(this.ckPartsList)) {
                    // A partition usually has several parts, so the Set keeps each expired
                    // partition once; a partition is picked if any of its parts is older than the
                    // cutoff.
                    Set<String> deleteParts = this.ckPartsList.stream().filter(x -> x.getModificationTime().compareTo(deleteBeforeDate) < 0).map(x -> x.getPartition()).collect(Collectors.toSet());
                    for (String partition : deleteParts) {
                        // 长度为10的日期分区值需要加引号
                        if (partition.length() == 10) {
                            partition = "'" + partition + "'";
                        }
                        Boolean dropPartitionFlag = DBUtil.dropPartition(connection, this.targetDb, this.targetTable, partition, CustomConfig.clickHouse_type);
                        if (!dropPartitionFlag) {
                            return false;
                        }
                    }

                    LogUtils.getLogger().info("***************{}.{} drop partition- {}  is success", this.targetDb, this.targetTable, String.join(",", deleteParts));
                }
            }
            // 更新 capacity info

            Boolean updateInfoFlag = false;
            // One DbSource is reused for each capacity target; every branch sets all the fields it
            // needs, so values from an earlier branch are overwritten.
            DbSource updateInfoSource = new DbSource();
            if (CustomConfig.TRUE.equals(CustomConfig.is_use_dm)) {
                updateInfoSource.setId(CustomConfig.DB_SOURCE_ID_DM);
                updateInfoSource.setDbType(CommonEnum.TASK_TYPE.DM.value());
                updateInfoSource.setDbDataBase(CustomConfig.dm_db);
                updateInfoSource.setDbHost(CustomConfig.dm_ip);
                updateInfoSource.setDbPort(CustomConfig.dm_port);
                updateInfoSource.setDbUsername(CustomConfig.dm_username);
                updateInfoSource.setDbPassword(CustomConfig.dm_password);
                updateInfoFlag = this.updateInfo(updateInfoSource, this.targetTable, this.calcDate, CommonEnum.TASK_TYPE.DM.value());
                if (!updateInfoFlag) {
                    return false;
                }
            }
            // This else pairs with the GBase check only. MySQL is updated whenever GBase is off,
            // even after DM ran; a failed DM update has already returned false.
            if (CustomConfig.TRUE.equals(CustomConfig.is_use_gbase)) {
                updateInfoSource.setId(CustomConfig.DB_SOURCE_ID_GBASE);
                updateInfoSource.setDbType(CommonEnum.TASK_TYPE.GBASE.value());
                updateInfoSource.setDbDataBase(CustomConfig.gbase_db);
                updateInfoSource.setDbHost(CustomConfig.gbase_ip);
                updateInfoSource.setDbPort(CustomConfig.gbase_port);
                updateInfoSource.setDbUsername(CustomConfig.gbase_username);
                updateInfoSource.setDbPassword(CustomConfig.gbase_password);
                updateInfoFlag = this.updateInfo(updateInfoSource, this.targetTable, this.calcDate, CommonEnum.TASK_TYPE.GBASE.value());
            } else {
                updateInfoSource.setId(CustomConfig.DB_SOURCE_ID_MYSQL);
                updateInfoSource.setDbType(CommonEnum.TASK_TYPE.MYSQL.value());
                updateInfoSource.setDbDataBase(CustomConfig.mysql_db);
                updateInfoSource.setDbHost(CustomConfig.mysql_ip);
                updateInfoSource.setDbPort(CustomConfig.mysql_port);
                updateInfoSource.setDbUsername(CustomConfig.mysql_username);
                updateInfoSource.setDbPassword(CustomConfig.mysql_password);
                updateInfoFlag = this.updateInfo(updateInfoSource, this.targetTable, this.calcDate, CommonEnum.TASK_TYPE.MYSQL.value());
            }
            // This checks the GBase or MySQL update result; the DM result was checked right after
            // its call.
            if (!updateInfoFlag) {
                return false;
            }
        } catch (Exception e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LogUtils.getLogger().error("***************{}--{}****************run postSql is error, msg:{}", this.targetTable, this.calcDate, stackTrace);
            return false;
        } finally {
            DBUtil.returnDBConnection(connection, dataSource);
        }
        return true;
    }

    /**
     * Reads the physical table, the _local one in cluster mode, because the distributed table
     * holds no parts of its own. It fills the three fields that the rest of runPreSql and
     * runPostSql rely on.
     */
    private Boolean initCkData(Connection connection) {
        String dbLocal = "";
        String tableLocal = "";
        if (CommonEnum.ClickHouseTypeEnum.STANDALONE.getValue().equals(CustomConfig.clickHouse_type)) {
            dbLocal = this.targetDb;
            tableLocal = this.targetTable;
        } else {
            dbLocal = this.targetDb + "_local";
            tableLocal = this.targetTable + "_local";
        }

        this.ckMetaData = DBUtil.getCkMetaData(connection, dbLocal, tableLocal);
        if (this.ckMetaData == null) {
            LogUtils.getLogger().error("***************{}.{} 获取ck元数据为空", dbLocal, tableLocal);
            return false;
        }

        this.ckPartsList = DBUtil.getCkPartsList(connection, dbLocal, tableLocal);
        // A newly created table has no parts, so an empty list is only logged; runPostSql then
        // skips partition cleanup.
        if (CollectionUtils.isEmpty(this.ckPartsList)) {
            LogUtils.getLogger().info("***************{}.{} 获取ck分区为空", dbLocal, tableLocal);
        }

        this.ckTableSchemaList = DBUtil.getCkTableSchemaList(connection, dbLocal, tableLocal);
        // Without column information the issue-column check cannot run, so an empty schema fails
        // the pre step.
        if (CollectionUtils.isEmpty(this.ckTableSchemaList)) {
            LogUtils.getLogger().error("***************{}.{} 获取ck表结构为空", dbLocal, tableLocal);
            return false;
        }

        return true;
    }

}
