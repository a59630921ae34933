package com.microsoft.jdbc.sqlserver;

import jdbcstub.ForwardingDriver;

/**
 * Stand-in for the SQL Server 2000 JDBC driver: jdbc:microsoft:sqlserver://host:port;DatabaseName=db;...
 * opens db on the MariaDB at host:port.
 */
public class SQLServerDriver extends ForwardingDriver
{
    static
    {
        register(new SQLServerDriver());
    }

    protected String toMySqlUrl(String sUrl)
    {
        String sPrefix = "jdbc:microsoft:sqlserver://";
        int nName = sUrl.indexOf(";DatabaseName=");
        if(!sUrl.startsWith(sPrefix) || nName < 0)
        {
            return null;
        }
        String sDBName = sUrl.substring(nName + ";DatabaseName=".length()).split(";")[0];
        return "jdbc:mysql://" + sUrl.substring(sPrefix.length(), nName) + "/" + sDBName;
    }
}
