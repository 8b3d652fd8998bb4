/*
 * STAND-IN base for the DM and GBase JDBC drivers, whose servers can't be had here. Each URL
 * jdbc:<kind>://host:port[/database] opens an embedded H2 database kept in files under the folder
 * named by the system property stub.db.dir (default ./work/stub-db), so a run's tables can be
 * read afterwards. Every statement is handed on to H2; a subclass rewrites only what H2 can't
 * parse, both in Statement.execute* text and in prepareStatement text.
 */
package stub.db;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class H2StandInDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:\\w+://([^:/?]+):?(\\d*)/?([^?;]*).*");

    /** URL prefix this driver answers, e.g. "jdbc:dm:". */
    protected abstract String prefix();

    /** H2 settings after the file name, e.g. ";MODE=LEGACY". */
    protected abstract String h2Settings();

    /** Prepares a fresh connection: schema, views, functions. */
    protected abstract void init(Connection connection, String database, Properties info) throws SQLException;

    /** Rewrites what H2 can't parse. */
    protected abstract String rewrite(String sql);

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            throw new SQLException("bad URL " + url);
        }
        String dir = System.getProperty("stub.db.dir", "work/stub-db");
        String file = new File(dir, prefix().replaceAll("\\W", "") + "_" + matcher.group(1) + "_" + matcher.group(2)).getAbsolutePath();
        Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + file + h2Settings(), "sa", "");
        init(h2, matcher.group(3), info);
        return (Connection) wrap(h2, Connection.class);
    }

    /** A proxy that rewrites SQL text on its way to H2 and wraps the statements it hands out. */
    private Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && isSqlMethod(method)) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                if (method.getName().equals("createStatement") && result instanceof Statement) {
                    return wrap(result, Statement.class);
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private static boolean isSqlMethod(Method method) {
        String name = method.getName();
        return name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(getClass().getName());
    }

    protected static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
