/*
 * Druid filter that rewrites SQL text on its way to the driver. Prepared statements and the three
 * plain execute paths each pass their SQL through toDmSql. The rewritten text then goes down the
 * filter chain as usual.
 */
package iflytek.edu.bigdata.conf;

import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.filter.FilterEventAdapter;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;

import java.sql.SQLException;

/**
 * 达梦数据源的代理过滤器：入库语句按MySQL习惯用反引号引用库表名和字段名，经过本过滤器的每条语句都把
 * 反引号引用改为达梦的双引号引用。单引号内的字符串常量保持不变。
 */
public class DruidFilterAdapter extends FilterEventAdapter {

    /**
     * 把单引号常量之外的反引号替换为双引号
     */
    public static String toDmSql(String sql) {
        // Null SQL, or SQL with no backtick, is returned as the same instance without a copy.
        if (sql == null || sql.indexOf('`') < 0) {
            return sql;
        }
        StringBuilder builder = new StringBuilder(sql.length());
        boolean inLiteral = false;
        for (char c : sql.toCharArray()) {
            // Each single quote flips the literal flag and is copied as is. In select `a` from t
            // where x='`b`' only the first backtick pair becomes double quotes.
            if (c == '\'') {
                inLiteral = !inLiteral;
            }
            builder.append(c == '`' && !inLiteral ? '"' : c);
        }
        return builder.toString();
    }

    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql) throws SQLException {
        // Only SQL passed to these four overrides is rewritten, and every other proxy event goes
        // through the base adapter untouched.
        return super.connection_prepareStatement(chain, connection, toDmSql(sql));
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        return super.statement_execute(chain, statement, toDmSql(sql));
    }

    @Override
    public ResultSetProxy statement_executeQuery(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        return super.statement_executeQuery(chain, statement, toDmSql(sql));
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        return super.statement_executeUpdate(chain, statement, toDmSql(sql));
    }
}
