package com.util.database;

import com.util.database.engine.DBTable;
import com.util.database.engine.Database;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * DBClient is a Database that remembers the current database name, so switchDatabase can skip a
 * redundant "use" command. It also tracks whether it is pooled, whether it is busy and when it was
 * last released.
 */
public class DBClient extends Database
{
    
    /**
     * Holds the name from the last open call or the last successful switch. It starts as a
     * placeholder, so switchDatabase never calls equalsIgnoreCase on a null name.
     */
    private String                m_sDBName               = "nodatabase";

    public DBClient()
    {
    }
    
    /**
     * Only the JNDI name is passed on; host and port are fixed.
     */
    public boolean openDataSource(String sJndiName)
    {
        return openDataSource("127.0.0.1", 80, sJndiName);
    }

    public boolean openDataSource(String sIp, int nPort, String sJndiName)
    {
        // The JNDI name becomes the current database name before any lookup, so it stays set even
        // when false is returned.
        m_sDBName = sJndiName;
        
        try 
        {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.PROVIDER_URL, "t3://" + sIp + ":" + nPort);
            DataSource ds = (DataSource)new InitialContext(env).lookup(sJndiName);
            
            if(ds != null)
            {
                Connection con = ds.getConnection();
                setConnection(con);
                return true;
            }
            else
            {
                m_sLastError = "Error";
            }
        }
        catch(SQLException se)
        {
            // The SQL error is handed to SQLErrorException, and execution falls through to return
            // false.
            SQLErrorException(se);
        }
        catch(NamingException ne)
        {
            m_sLastError = ne.toString();
        }
        return false;
    }
    
    /******************************************************
     * Function to open MS SQL7 Database
     *
     * @param sIpPort the IP address and port number of database server
     * @param sDBName the database name
     * @param sUsername the username to login server
     * @param sPassword the password of user
     *
     * @return return true if opened
     */
    public boolean openSQL7Connection(String sIpPort, String sDBName, String sUsername, String sPassword)
    {
        // Each open method records the name before connecting, so m_sDBName changes even if
        // openDatabase fails.
        m_sDBName = sDBName;
        String sDriveName = "weblogic.jdbc.mssqlserver4.Driver";
        // sIpPort is inserted verbatim, so it must already hold the host and port in the form the
        // URL expects.
        String sUrl = "jdbc:weblogic:mssqlserver4:" + sDBName + '@' + sIpPort;
        return openDatabase(sDriveName, sUrl, sUsername, sPassword);
    }

    /******************************************************
     * Function to open MS2000 Database
     *
     * @param sIpPort the IP address and port number of database server
     * @param sDBName the database name
     * @param sUsername the username to login server
     * @param sPassword the password of user
     *
     * @return return true if opened
     */
    public boolean openSQL2000Connection(String sIpPort, String sDBName, String sUsername, String sPassword)
    {
        m_sDBName = sDBName;
        String sDriveName = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
        String sUrl = "jdbc:microsoft:sqlserver://" + sIpPort + ";DatabaseName=" + sDBName + ";SelectMethod=cursor";
        return openDatabase(sDriveName, sUrl, sUsername, sPassword);
    }
    
    /******************************************************
     * Function to open MS2005 Database
     *
     * @param sIpPort the IP address and port number of database server
     * @param sDBName the database name
     * @param sUsername the username to login server
     * @param sPassword the password of user
     *
     * @return return true if opened
     */
    public boolean openSQL2005Connection(String sIpPort, String sDBName, String sUsername, String sPassword)
    {
        m_sDBName = sDBName;
        String sDriveName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String sUrl = "jdbc:sqlserver://" + sIpPort + ";DatabaseName=" + sDBName + ";SelectMethod=cursor";
        return openDatabase(sDriveName, sUrl, sUsername, sPassword);
    }

    /******************************************************
     * Function to open ODBC Database
     *
     * @param sDBName the database name
     * @param sUsername the username to login server
     * @param sPassword the password of user
     *
     * @return return true if opened
     */
    public boolean openODBCConnection(String sDBName, String sUsername, String sPassword)
    {
        m_sDBName = sDBName;
        // An ODBC URL carries only the data source name; host and port come from the data source
        // itself.
        String sDriveName = "sun.jdbc.odbc.JdbcOdbcDriver";
        String sUrl = "jdbc:odbc:" + sDBName;
        return openDatabase(sDriveName, sUrl, sUsername, sPassword);
    }

    /******************************************************
     * Function to open MYSQL Database
     *
     * @param sIpPort the IP address and port number of database server
     * @param sDBName the database name
     * @param sUsername the username to login server
     * @param sPassword the password of user
     *
     * @return return true if opened
     */
    public boolean openMySqlConnection(String sIpPort, String sDBName, String sUsername, String sPassword)
    {
        m_sDBName = sDBName;
        String sDriveName = "com.mysql.jdbc.Driver";
        String sUrl = "jdbc:mysql://" + sIpPort + '/' + sDBName;
        return openDatabase(sDriveName, sUrl, sUsername, sPassword);
    }

    /******************************************************
     * Function to open ORACLE Database
     *
     * @param sIpPort the IP address and port number of database server
     * @param sDBName the database name
     * @param sUsername the username to login server
     * @param sPassword the password of user
     *
     * @return return true if opened
     */
    public boolean openOracleThinConnection(String sIpPort, String sDBName, String sUsername, String sPassword)
    {
        m_sDBName = sDBName;
        String sDriveName = "oracle.jdbc.driver.OracleDriver";
        // For example, "host:1521" and "ORCL" give "jdbc:oracle:thin:@host:1521:ORCL", so sDBName
        // is placed where the thin URL expects the SID.
        String sUrl = "jdbc:oracle:thin:@" + sIpPort + ':' + sDBName;
        return openDatabase(sDriveName, sUrl, sUsername, sPassword);
    }

    /*****************************************************
     * Switch current database for some database enginer, e.g. SQL Server
     *
     * @param sDBName the database name
     *
     * @return Return true if it is successed to switch.
     */
    public boolean switchDatabase(String sDBName)
    {
        // The comparison ignores case, so a name differing only in case sends no command and
        // returns true.
        if(m_sDBName.equalsIgnoreCase(sDBName) == true)
        {
            return true;
        }
        
        // sDBName is concatenated unquoted, so it must be a plain database identifier.
        String sCmd = "use " + sDBName;
        int nRet = doUpdateAction(sCmd);
        // Any non-negative result counts as success. The stored name changes only then, so a
        // failed switch keeps the old name.
        if(nRet >= 0)
        {
            m_sDBName = sDBName;
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private boolean m_bPooling = false;
    /**
     * Starts true, so a new client counts as in use until its first release.
     */
    private boolean m_bBusy = true;     //true if it is used by someone.
    /**
     * Holds the epoch time of the last release. It stays 0 until release is first called.
     */
    private long m_nLastIdleTime;    //time in milliseconds when it was last released

    /*****************************************************
     * Close database connection. <br>
     * If it is using connection-pool, database connection will be released, do not close. <br>
     * If it is using single connection, close database connection.
     */
    public void closeDatabase()
    {
        // A pooled client keeps its connection open and only marks itself idle. Only a non-pooled
        // client actually closes the connection.
        if(m_bPooling)
        {
            release();
        }
        else
        {
            closeConnection();
        }
    }

    /***************************************************
     * Tell Database that it is managed by DBPool now.
     */
    public void startUse()
    {
        // Nothing in this class clears m_bPooling, so once startUse runs, every later
        // closeDatabase only releases.
        m_bPooling = true;  /** Indicate that it is managed by DBPool */
        m_bBusy = true;
    }

    /***************************************************
     * Tell database that it is idle. <br>
     * It is called by DBPool
     */
    public void release()
    {
        m_bBusy = false;
        // Current time in milliseconds since the epoch.
        m_nLastIdleTime = Calendar.getInstance().getTime().getTime();
    }

    /**************************************************
     *  Tell database that it was released or not.
     * @return Return true if it is not released to pool
     */
    public boolean isBusy()
    {
        return m_bBusy;
    }

    /***************************************************
     * Get the time when it was last released to the pool.
     * @return Return the time in milliseconds of the last release
     */
    public long getLastIdleTime()
    {
        return m_nLastIdleTime;
    }
    
    /**
     * Test routine that prints up to ten rows. A null stream falls back to System.out, but failure
     * messages always go to System.out. The system property dbclient.testNow.ipPort overrides the
     * server address.
     */
    public void testNow(PrintStream out)
    {
        if(out == null)
        {
            out = System.out;
        }
        String strUsername = "sampleuser";
        String strPassword = "XXXXX";
        
        if(openMySqlConnection(System.getProperty("dbclient.testNow.ipPort", "192.168.165.190:3306"), "sampledb", strUsername, strPassword) == false)
        {
            System.out.println("It is failed to connect = " + getLastError());
            return;
        }
        
        out.println("Database is connected.");
        
        String strQuery = " select * from Category";
        
        DBTable table = openTable(strQuery);
        if(table != null)
        {
            int nCount = 0;
            
            boolean bNext = table.next();
            // The count is checked first, so at most 10 rows are printed.
            while(nCount++ < 10 && bNext)
            {
                out.println("" + table.getIntFieldData(0) + "," + table.getFieldData(1) + "," + table.getFieldData(2));
                bNext = table.next();
            }
            table.closeTable();
        }
        else
        {
            System.out.println("Open Table is failed = " + getLastError());
        }
        
        // This runs after a failed openTable too, but not after a failed connect, which returns
        // early.
        closeDatabase();
    }
    
    public void testNow1(PrintWriter out)
    {
        openDataSource("192.168.164,12", 80, "JNDI_AdminDB");
        closeDatabase();
        out.println("Database disconnected.");
    }
    
    
    public static void main(String[] args)
    {
        DBClient dbc = new DBClient();
        boolean bRet = dbc.openSQL2005Connection("dbhost.example", "ORDERDB", "dbuser", "PASSWORD");
        if(bRet)
        {
            int nTotal = dbc.getTotalRecords("dbo.OrderTable");
            System.out.println("nRet=" + bRet + ", " + nTotal);
            
            DBTable table = dbc.openTable("select count(*) from dbo.OrderTable");
            
            System.out.println("table=" + table);
            if(table != null)
            {
                table.closeTable();
            }
        }

        // Called whether or not the open succeeded.
        dbc.closeDatabase();
    }
}
