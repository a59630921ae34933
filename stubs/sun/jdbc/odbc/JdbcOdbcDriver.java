package sun.jdbc.odbc;

import jdbcstub.ForwardingDriver;

/**
 * Stand-in for the JDBC-ODBC bridge, gone from the JDK: jdbc:odbc:dsn opens the data source name
 * as a database on the MariaDB at 127.0.0.1:3306.
 */
public class JdbcOdbcDriver extends ForwardingDriver
{
    static
    {
        register(new JdbcOdbcDriver());
    }

    protected String toMySqlUrl(String sUrl)
    {
        String sPrefix = "jdbc:odbc:";
        return sUrl.startsWith(sPrefix) ? "jdbc:mysql://127.0.0.1:3306/" + sUrl.substring(sPrefix.length()) : null;
    }
}
