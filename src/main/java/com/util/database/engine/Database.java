package com.util.database.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database owns one JDBC connection: DBClient opens it through openDatabase or setConnection, and
 * closeConnection closes it. No method throws SQLException; the message goes to m_sLastError and a
 * neutral value (false, null or -1) is returned.
 */
public class Database
{
    protected String        m_sLastError;

    private Connection      m_Connection       = null;

    public void setConnection(Connection con)
    {
        m_Connection = con;
    }

    public String getLastError()
    {
        return m_sLastError;
    }

    /******************************************************
     * Load the JDBC driver by its class name and open the connection
     *
     * @param sDriveName the class name of the JDBC driver
     * @param sUrl the JDBC url of the database
     * @param sUsername the username to login server
     * @param sPassword the password of user
     *
     * @return return true if opened
     */
    public boolean openDatabase(String sDriveName, String sUrl, String sUsername, String sPassword)
    {
        try {
            Class.forName(sDriveName);
            setConnection(DriverManager.getConnection(sUrl, sUsername, sPassword));
            return true;
        }
        catch(SQLException ex)
        {
            SQLErrorException(ex);
        }
        catch(ClassNotFoundException ex)
        {
            m_sLastError = ex.toString();
        }
        return false;
    }

    /******************************************************
     * Run a sql command that returns no result set, e.g. insert, update or use
     *
     * @param sSQLString the sql command
     *
     * @return the row count, 0 for a command without rows, -1 if failed
     */
    public int doUpdateAction(String sSQLString)
    {
        if(m_Connection == null)
        {
            return -1;
        }

        try(Statement stmt = m_Connection.createStatement())
        {
            return stmt.executeUpdate(sSQLString);
        }
        catch(SQLException ex)
        {
            SQLErrorException(ex);
        }
        return -1;
    }

    /******************************************************
     * Open a table on this connection
     *
     * @param sSQLString the sql string for query the table
     *
     * @return the opened table, null if failed
     */
    public DBTable openTable(String sSQLString)
    {
        DBTable table = new DBTable(m_Connection);
        if(table.openTable(sSQLString, 0) == true)
        {
            return table;
        }
        m_sLastError = table.getLastError();
        return null;
    }

    /******************************************************
     * Count the records of a table
     *
     * @param sTableName the table name
     *
     * @return the total records, -1 if failed
     */
    public int getTotalRecords(String sTableName)
    {
        int nTotal = -1;
        DBTable table = openTable("select count(*) from " + sTableName);
        if(table != null)
        {
            if(table.next() == true)
            {
                nTotal = table.getIntFieldData(0);
            }
            table.closeTable();
        }
        return nTotal;
    }

    /******************************************************
     * Close the database connection. It does nothing if there is no connection.
     */
    public void closeConnection()
    {
        try {
            if(m_Connection != null)
            {
                m_Connection.close();
            }
        }
        catch(SQLException ex)
        {
            SQLErrorException(ex);
        }
        m_Connection = null;
    }

    /******************************************************
     * Ask the driver whether the connection is still valid, waiting at most 5 seconds
     *
     * @return false if it is closed or lost
     */
    public boolean isConnected()
    {
        if(m_Connection != null)
        {
            try {
                return m_Connection.isValid(5);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }

    protected void SQLErrorException(SQLException ex)
    {
        m_sLastError = ex.toString();
    }
}
