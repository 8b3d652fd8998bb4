/*
 * STAND-IN for the GBase JDBC driver: jdbc:gbase://host:port/database on embedded H2 in MySQL mode,
 * with the URL's database created and set as the current schema, and H2 given the function
 * b_db_statement_start_timestamp(int). Only SHOW TABLES FROM db LIKE 'x' is rewritten (to a query
 * on INFORMATION_SCHEMA.TABLES that returns a row only when the table exists).
 */
package stub.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.regex.Pattern;

public class GBaseStandInDriver extends H2StandInDriver {

    private static final Pattern SHOW_TABLES = Pattern.compile(
            "(?is)\\s*SHOW\\s+TABLES\\s+FROM\\s+[`\"]?([^`\"\\s]+)[`\"]?\\s+LIKE\\s*'([^']*)'\\s*;?\\s*");

    /** Body of b_db_statement_start_timestamp: the current time at the given fractional precision. */
    public static Timestamp statementStartTimestamp(int precision) {
        long millis = System.currentTimeMillis();
        return new Timestamp(precision == 0 ? millis / 1000 * 1000 : millis);
    }

    @Override
    protected String prefix() {
        return "jdbc:gbase:";
    }

    @Override
    protected String h2Settings() {
        return ";MODE=MySQL;DATABASE_TO_LOWER=TRUE";
    }

    @Override
    protected void init(Connection connection, String database, Properties info) throws SQLException {
        execute(connection, "CREATE SCHEMA IF NOT EXISTS \"" + database + "\"");
        execute(connection, "SET SCHEMA \"" + database + "\"");
        execute(connection, "CREATE ALIAS IF NOT EXISTS b_db_statement_start_timestamp FOR '"
                + GBaseStandInDriver.class.getName() + ".statementStartTimestamp'");
    }

    @Override
    protected String rewrite(String sql) {
        java.util.regex.Matcher matcher = SHOW_TABLES.matcher(sql);
        if (matcher.matches()) {
            return "SELECT table_name FROM information_schema.tables WHERE table_schema = '" + matcher.group(1)
                    + "' AND table_name LIKE '" + matcher.group(2) + "'";
        }
        return sql;
    }
}
