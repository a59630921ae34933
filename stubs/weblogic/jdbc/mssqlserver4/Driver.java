package weblogic.jdbc.mssqlserver4;

import jdbcstub.ForwardingDriver;

/**
 * Stand-in for the SQL Server 7 JDBC driver: jdbc:weblogic:mssqlserver4:db@host:port opens db on
 * the MariaDB at host:port.
 */
public class Driver extends ForwardingDriver
{
    static
    {
        register(new Driver());
    }

    protected String toMySqlUrl(String sUrl)
    {
        String sPrefix = "jdbc:weblogic:mssqlserver4:";
        int nAt = sUrl.indexOf('@');
        if(!sUrl.startsWith(sPrefix) || nAt < 0)
        {
            return null;
        }
        return "jdbc:mysql://" + sUrl.substring(nAt + 1) + "/" + sUrl.substring(sPrefix.length(), nAt);
    }
}
