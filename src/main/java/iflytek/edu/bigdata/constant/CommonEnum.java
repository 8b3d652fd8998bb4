/*
 * Groups the numeric and text codes the agent compares against: the target database per task type,
 * the log kind, the issued-task status, the table load kind, the ClickHouse deployment and the
 * column type keywords.
 */
package iflytek.edu.bigdata.constant;

/**
 * 公共枚举
 */
public class CommonEnum {

    /**
     * 任务类型（目标数据库）：0 mysql，2 clickHouse，4 达梦，5 gbase（3 hive 只在 RunSqlFactory 中按数字处理）
     */
    public enum TASK_TYPE {
        /**
         * Codes are boxed Integers. Compare them with equals or against an int, because == between
         * two Integer objects tests identity.
         */
        MYSQL(0), CLICKHOUSE(2), DM(4), GBASE(5);

        private final Integer value;

        TASK_TYPE(Integer value) {
            this.value = value;
        }

        public Integer value() {
            return value;
        }
    }

    /**
     * 日志类型：1 成功日志，2 失败日志，8 其他
     */
    public enum LOG_TYPE {
        TYPE_1(1), TYPE_2(2), TYPE_8(8);

        private final Integer value;

        LOG_TYPE(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * 下发任务状态：2 准备完成，5 已领取，6 下载完成，7 入库成功，8 失败
     */
    public enum ISSUED_TASK_STATUS {
        /**
         * CentreJobsTest treats 5 and 6 as tasks in hand that block a new pull, and it waits on 7
         * or 8 as the end of a load.
         */
        STATUS_2(2), STATUS_5(5), STATUS_6(6), STATUS_7(7), STATUS_8(8);

        private final Integer value;

        ISSUED_TASK_STATUS(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * 表类型：全量、天增量，其余为月增量
     */
    public enum TABLE_TYPE {
        FULL("full"), DAY_INCREMENT("day_increment");

        private final String value;

        TABLE_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * clickHouse部署类型，与customConfig的clickHouse_type比较，其余值为集群
     */
    public enum ClickHouseTypeEnum {
        STANDALONE("standalone");

        private final String value;

        ClickHouseTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 字段类型关键字（小写），字段类型包含该值时按时间戳处理
     */
    public enum COLUMN_TYPE {
        /**
         * Matched by substring against a lowercased column type, so datetime and timestamp both
         * count as time columns.
         */
        TYPE_TIME("time"), TYPE_DATE("date");

        private final String value;

        COLUMN_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
