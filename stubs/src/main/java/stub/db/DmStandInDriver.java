/*
 * STAND-IN for the DM (Dameng) JDBC driver: jdbc:dm://host:port[/schema] on embedded H2 in LEGACY
 * mode. On open it creates the schema (the URL's database, else the user's own schema, as DM
 * does) and a sysobjects view whose name column lists the tables. Only NOT CLUSTER PRIMARY KEY is
 * rewritten (to PRIMARY KEY); the rest of the loader's DM SQL runs on H2 as it is.
 */
package stub.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class DmStandInDriver extends H2StandInDriver {

    @Override
    protected String prefix() {
        return "jdbc:dm:";
    }

    @Override
    protected String h2Settings() {
        return ";MODE=LEGACY;DATABASE_TO_LOWER=TRUE";
    }

    @Override
    protected void init(Connection connection, String database, Properties info) throws SQLException {
        String schema = database.isEmpty() ? info.getProperty("user") : database;
        execute(connection, "CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
        execute(connection, "CREATE VIEW IF NOT EXISTS public.sysobjects AS SELECT table_name AS name FROM information_schema.tables");
    }

    @Override
    protected String rewrite(String sql) {
        return sql.replaceAll("(?i)NOT\\s+CLUSTER\\s+PRIMARY\\s+KEY", "PRIMARY KEY");
    }
}
