package jdbcstub;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in base for JDBC drivers that no registry serves: a subclass turns its own URL form into a
 * MySQL URL, and the connection is opened by the MySQL driver on the local MariaDB.
 */
public abstract class ForwardingDriver implements Driver
{
    /**
     * @return the MySQL URL for sUrl, null if sUrl is not of this driver's form
     */
    protected abstract String toMySqlUrl(String sUrl);

    protected static void register(Driver driver)
    {
        try {
            DriverManager.registerDriver(driver);
        }
        catch(SQLException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    public Connection connect(String sUrl, Properties info) throws SQLException
    {
        String sMySqlUrl = toMySqlUrl(sUrl);
        return sMySqlUrl == null ? null : DriverManager.getConnection(sMySqlUrl, info);
    }

    public boolean acceptsURL(String sUrl)
    {
        return toMySqlUrl(sUrl) != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String sUrl, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
