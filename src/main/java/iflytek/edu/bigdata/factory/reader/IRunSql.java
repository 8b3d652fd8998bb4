package iflytek.edu.bigdata.factory.reader;

/**
 * 执行sql
 *
 */
public interface IRunSql {

    /**
     * 执行sql前操作：创建表,覆盖数据前操作等
     *
     * @return 是否成功
     */
    Boolean runPreSql();

    /**
     * 数据写入，只负责写入
     */
    void runInsertSql();

    /**
     * 下发前和还原后数据量的检验
     *
     * @return 是否一致
     */
    Boolean checkDataQuantity();

    /**
     * 执行sql后操作：数据替换、删除，重命名等,备份可能无用数据
     *
     * @return 是否成功
     */
    Boolean runPostSql();
}
