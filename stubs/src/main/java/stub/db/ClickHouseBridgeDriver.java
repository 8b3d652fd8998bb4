/*
 * STAND-IN bridge between the agent and Debian's ClickHouse 18.16 server: a JDBC driver for
 * jdbc:clickhouse: URLs that hands everything on to ru.yandex.clickhouse.ClickHouseDriver (0.2.6).
 * 18.16's system.columns has no position column, which DBUtil.getCkTableSchemaList selects and
 * orders by; for that query only, the bridge supplies position as the row number (18.16 returns
 * the rows in table order). 18.16 also refuses to create a ReplicatedMergeTree table whose columns
 * carry comments ("Table structure in ZooKeeper is too different"), so the bridge leaves the column
 * comments out of such CREATE statements.
 */
package stub.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import ru.yandex.clickhouse.ClickHouseDriver;

public class ClickHouseBridgeDriver implements Driver {

    private final Driver driver = new ClickHouseDriver();

    static String rewrite(String sql) {
        if (sql.contains("`system`.columns") && sql.contains("`position`")) {
            return sql.replace(",`position`,", ",toUInt64(rowNumberInAllBlocks() + 1) AS `position`,");
        }
        if (sql.contains("ReplicatedMergeTree(")) {
            return sql.replaceAll("COMMENT\\s+'(?:[^']|'')*'", "");
        }
        return sql;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection connection = driver.connect(url, info);
        if (connection == null) {
            return null;
        }
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            if (method.getName().equals("prepareStatement") && args[0] instanceof String) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }
}
