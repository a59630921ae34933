package com.util.database.engine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

/**
 * DBTable wraps one statement and its current ResultSet on a connection it does not own; no method
 * here closes m_Connection. Public field indexes are zero-based and become JDBC's one-based
 * indexes by adding 1. No method throws SQLException; the message goes to m_sLastError and a
 * neutral value (false, null, -1 or 0) is returned.
 */
public class DBTable
{
    /**
     * Null until the first failure. It is never cleared on success, so it may describe an earlier
     * call.
     */
    private String          m_sLastError;

    private Connection      m_Connection       = null;
    private Statement       m_stmt             = null;
    private PreparedStatement   m_PreparedStm;
    private ResultSet       m_rs               = null;
    
    public DBTable(Connection con)
    {
        setConnection(con);
    }
    
    public void setConnection(Connection con)
    {
        m_Connection = con;
    }
    
    public String getLastError()
    {
        return m_sLastError;
    }
    
    protected void finalize()
    {
        // Releases the result set and statement if the caller never did, at a time the garbage
        // collector decides.
        closeTable();
    }
        
    /***************************************************
     * Open a table, the table content is holded in system memory. You can get record fast and no auto-refresh.
     * @param sSQLString The sql string for query the table
     * @param nMaxRowSize The fetch size hint, zero or less uses the driver default.
     * @return true if open table successly.
     */
    public boolean openTable(String sSQLString, int nMaxRowSize)
    {
        boolean bRet = false;
        // With no connection, false is returned and m_sLastError is left unchanged.
        if(m_Connection == null)
        {
            return bRet;
        }
        
        try {
            // Any earlier m_stmt and m_rs are replaced without being closed, so call closeTable
            // before reopening.
            m_stmt = m_Connection.createStatement();
            if(nMaxRowSize > 0)
            {
                m_stmt.setFetchSize(nMaxRowSize);
            }
            m_rs = m_stmt.executeQuery(sSQLString);
            bRet = true;
        }
        catch (SQLException ex) 
        {
            SQLErrorException(ex);
        }
        catch (Exception ex)
        {
            m_sLastError = ex.toString();
        }
        return bRet;
    }

    /**************************************************
     * Open a table for editing. You can add new record or update some records.
     * The ResultSet is memory table, the content of the memory table can be auto-refresh by DBServer.
     * @param sSQLString The sql string for query the table
     * @return true if open table successly.
     */
    public boolean editTable(String sSQLString)
    {
        boolean bRet = false;
        if(m_Connection == null)
        {
            return false;
        }
         
        try {
            // Scroll-sensitive and updatable mode is what moveToEditRow, updateEditRow and
            // setFieldData rely on. If the driver grants a weaker mode, those calls fail with
            // false.
            m_stmt = m_Connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            m_rs  = m_stmt.executeQuery(sSQLString);
            bRet = true;
        }
        catch (SQLException ex) 
        {
            SQLErrorException(ex);
        }

        return bRet;
    }
    
    /*********************************************************
     * Add a new record to table or update an existed record in table.
     * After update some fields in the edited record, you must call this function to do real update.
     * @param bInsert [in] true = Add a new record to table, false = update an existed record.
     * @return true if success to add new or update an existed.
     */
    public boolean updateEditRow(boolean bInsert)
    {
        // Call this after moveToEditRow and setFieldData. insertRow needs the cursor on the insert
        // row, and updateRow needs it on a real row.
        if(m_rs != null)
        {
            try {
                if(bInsert == true)
                {
                    m_rs.insertRow();
                }
                else
                {
                    m_rs.updateRow();
                }
                return true;
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }

    /************************************************
     * Get ResultSet of table
     * @return the result set Class
     */
    public ResultSet getResultSet()
    {
        return m_rs;
    }

    /***************************************************
     * Set the result set for table
     * @param rs New result set
     */
    public void setResultSet(ResultSet rs)
    {
        // The old result set and its statement are closed first. The new rs is then closed by the
        // next closeTable, but its own statement is not, since m_stmt is null.
        closeTable();
        m_rs = rs;
    }

    /***************************************************
     * Close current table
     */
    public void closeTable()
    {
        // The result set is closed before its statement. If rs.close throws, stmt.close is
        // skipped, but both references are still cleared.
        try {
            if(m_rs != null)
            {
                m_rs.close();
            }
            if(m_stmt != null)
            {
                m_stmt.close();
            }
        }
        catch(SQLException ex)
        {
            SQLErrorException(ex);
        }
        // Clearing even after a failure makes repeated calls harmless no-ops.
        m_stmt = null;
        m_rs = null;
    }
    
    /*****************************************************
     * Prepare a statement for the sql string.
     * @param sSQLString The sql string to prepare
     * @param nMaxRowSize The fetch size hint, zero or less uses the driver default.
     * @return true if the statement is prepared.
     */
    public boolean openPrepareStatement(String sSQLString, int nMaxRowSize)
    {
        if(m_Connection != null)
        {
            try
            {
                // Any earlier prepared statement is replaced without being closed.
                m_PreparedStm = m_Connection.prepareStatement(sSQLString);
                if(nMaxRowSize > 0)
                {
                    m_PreparedStm.setFetchSize(nMaxRowSize);
                }
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
                return false;
            }
            catch (Exception ex)
            {
                m_sLastError = ex.toString();
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /***********************************************************
     * Get the prepared-statement
     * @return null if there is no prepared statement opened.
     */
    public PreparedStatement getPreparedStatement()
    {
        return m_PreparedStm;
    }
    
    /******************************************************
     * Execute the prepared-statement. The prepared-statement must be open or the param callStatement must be not-null.
     * @param callStatement The prepared statement
     * @param nOutPosition Zero indicate not OUT parameter, over 0 indicate the position of out parameter. e.g. 1 is as first out parameter in the list.
     * @return false if failed to execute the prepared-statement.
     */
    public boolean executePreparedStatement(CallableStatement callStatement, int nOutPosition)
    {
        // With a null callStatement, the statement from openPrepareStatement is used and must
        // exist.
        if(callStatement != null)
        {
            m_PreparedStm = callStatement;
        }
        try {
            if(nOutPosition <= 0)
            {
                m_rs = m_PreparedStm.executeQuery();
            }
            else
            {
                // This branch uses callStatement directly, so nOutPosition > 0 needs a non-null
                // callStatement. A null one ends in the generic catch with false.
                callStatement.execute();
                // The OUT parameter at this one-based position must yield a ResultSet. Any other
                // object fails the cast and returns false.
                m_rs = (ResultSet)callStatement.getObject(nOutPosition);
            }
        }
        catch(SQLException ex)
        {
            SQLErrorException(ex);
            return false;
        }
        catch (Exception ex)
        {
            m_sLastError = ex.toString();
            return false;
        }
        return true;
    }
    
    /**
     * Closes the result set and prepared statement only; a statement from openTable stays open.
     */
    public void closePreparedStatement()
    {
        try {
            if(m_rs != null)
            {
                m_rs.close();
            }
            if(m_PreparedStm != null)
            {
                m_PreparedStm.close();
            }
        }
        catch(SQLException ex)
        {
            SQLErrorException(ex);
        }
        m_PreparedStm = null;
        m_rs = null;
    }
    

    /********************************************************
     * Get the total number of fields in table
     * @return the total fields
     */
    public int getTotalFields()
    {
        if(m_rs != null)
        {
            try {
                ResultSetMetaData rsMetaData = m_rs.getMetaData();
                return rsMetaData.getColumnCount();
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return 0;
    }

    /*****************************************************
     * Return the field name in table
     * @param nIndex The index of field in the table, zero means the first.
     * @return The field name
     */
    public String getFieldName(int nIndex)
    {
        if(m_rs != null)
        {
            try {
                // getColumnLabel returns the alias given with AS, if any, instead of the
                // underlying column name.
                return m_rs.getMetaData().getColumnLabel(nIndex + 1);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return null;
    }

    /**
     * Returns the zero-based index of the first column whose label matches ignoring case, or -1
     * when none matches or the metadata fails.
     */
    public int getFieldColumn(String sFieldName)
    {
        if(m_rs != null)
        {
            try {
                int nTotalColumn = m_rs.getMetaData().getColumnCount();
                for(int nCol=0; nCol<nTotalColumn; nCol++)
                {
                    if(sFieldName.equalsIgnoreCase(m_rs.getMetaData().getColumnLabel(nCol + 1)) == true)
                    {
                        return nCol;
                    }
                }
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return -1;
    }
    
    /*****************************************************
     * Return the field type data in table
     * @param nIndex The index of field in the table, zero means the first.
     * @return Field type
     */
    public int getFieldType(int nIndex)
    {
        if(m_rs != null)
        {
            try {
                // The result is a java.sql.Types code. The failure value -1 equals
                // Types.LONGVARCHAR, so it cannot distinguish an error from such a column.
                return m_rs.getMetaData().getColumnType(nIndex + 1);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return -1;
    }

    /******************************************************
     * Return the field data in table
     * @param nIndex The index of field in the table, zero means the first.
     * @return Field data
     */
    public String getFieldData(int nIndex)
    {
        if(m_rs != null)
        {
            try {
                // SQL NULL comes back as null, the same value returned on failure.
                return m_rs.getString(nIndex + 1);
            }
            catch (SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return null;
    }

    /*****************************************************
     * Return the field data in table
     * @param sFieldName The field name which is in the table, such as column name.
     * @return Field data
     */
    public String getFieldData(String sFieldName)
    {
        if(m_rs != null)
        {
            try {
                return m_rs.getString(sFieldName);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return null;
    }

    /******************************************************
     * Return the field data in table
     * @param nIndex The index of field in the table, zero means the first.
     * @return Field data
     */
    public int getIntFieldData(int nIndex)
    {
        if(m_rs != null)
        {
            try {
                // SQL NULL reads as 0 here, while a failure returns -1.
                return m_rs.getInt(nIndex + 1);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return -1;
    }
    
    /*****************************************************
     * Return the field data in table
     * @param sFieldName The field name which is in the table, such as column name.
     * @return Field data
     */
    public int getIntFieldData(String sFieldName)
    {
        if(m_rs != null)
        {
            try {
                return m_rs.getInt(sFieldName);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return -1;
    }
    
    /******************************************************
     * Return the field data in table
     * @param nIndex The index of field in the table, zero means the first.
     * @return Field data
     */
    public float getFloatFieldData(int nIndex)
    {
        if(m_rs != null)
        {
            try {
                // SQL NULL and failure both return 0.
                return m_rs.getFloat(nIndex + 1);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return 0;
    }
    
    /*****************************************************
     * Return the field data in table
     * @param sFieldName The field name which is in the table, such as column name.
     * @return Field data
     */
    public float getFloatFieldData(String sFieldName)
    {
        if(m_rs != null)
        {
            try {
                return m_rs.getFloat(sFieldName);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return 0;
    }
    
    
    /******************************************************
     * Return the field data in table
     * @param nIndex The index of field in the table, zero means the first.
     * @return Field data
     */
    public double getDoubleFieldData(int nIndex)
    {
        if(m_rs != null)
        {
            try {
                return m_rs.getDouble(nIndex + 1);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return 0;
    }
    
    /*****************************************************
     * Return the field data in table
     * @param sFieldName The field name which is in the table, such as column name.
     * @return Field data
     */
    public double getDoubleFieldData(String sFieldName)
    {
        if(m_rs != null)
        {
            try {
                return m_rs.getDouble(sFieldName);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return 0;
    }
    
    
    /******************************************************
     * Return the field data in table
     * @param nIndex The index of field in the table, zero means the first.
     * @return Field data
     */
    public byte[] getBytesFieldData(int nIndex)
    {
        if(m_rs != null)
        {
            try {
                return m_rs.getBytes(nIndex + 1);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return null;
    }
    
    /*****************************************************
     * Return the field data in table
     * @param sFieldName The field name which is in the table, such as column name.
     * @return Field data
     */
    public byte[] getBytesFieldData(String sFieldName)
    {
        if(m_rs != null)
        {
            try {
                return m_rs.getBytes(sFieldName);
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return null;
    }
    
    /*****************************************************
     * Set the field data to db server
     * @param nIndex [in] The index of field in the table, zero means the first.
     * @param sData [in] The field data
     * @return Return true if it is modified.
     */
    public boolean setFieldData(int nIndex, String sData)
    {
        if(m_rs == null)
        {
            return false;
        }
        
        boolean bRet = false;
        try {
            // The column's declared type picks the conversion, and only the five listed types are
            // written. A text that does not parse throws NumberFormatException, which is caught
            // below and returns false.
            int nType = getFieldType(nIndex);
            switch(nType)
            {
                case java.sql.Types.INTEGER:
                    m_rs.updateInt(nIndex + 1, Integer.parseInt(sData));
                    bRet = true;
                    break;
                case java.sql.Types.FLOAT:
                    m_rs.updateFloat(nIndex + 1, Float.parseFloat(sData));
                    bRet = true;
                    break;
                case java.sql.Types.DOUBLE:
                    m_rs.updateDouble(nIndex + 1, Double.parseDouble(sData));
                    bRet = true;
                    break;
                case java.sql.Types.VARCHAR:
                    m_rs.updateString(nIndex + 1, sData);
                    bRet = true;
                    break;
                case java.sql.Types.TIMESTAMP:
                    // timestamp fields get the current date, sData is ignored
                    Date dt = new Date(Calendar.getInstance().getTime().getTime());
                    m_rs.updateDate(nIndex + 1, dt);
                    bRet = true;
                    break;
                default:
                    {
                        // Other types, for example CHAR or DECIMAL, are not written; only this
                        // message is recorded.
                        m_sLastError = "Field Colum is not support now.";
                    }
            }
        }
        catch(SQLException ex)
        {
            SQLErrorException(ex);
        }
        catch(Exception e)
        {
            m_sLastError = e.toString();
        }
        return bRet;
    }
    
    /*****************************************************
     * Set the field data to db server
     * @param sFieldName [in] The field name which is in the table, such as column name.
     * @param sData [in] The field data
     * @return Return true if it is modified.
     */
    public boolean setFieldData(String sFieldName, String sData)
    {
        // A name that matches no column gives -1, which is passed on unchanged as the index.
        return setFieldData(getFieldColumn(sFieldName), sData);
    }

    /*****************************************************
     * Set the field data to db server
     * @param nIndex [in] The index of field in the table, zero means the first.
     * @param btArray [in] The field data
     * @return Return true if it is modified.
     */
    public boolean setFieldDataBytes(int nIndex, byte[] btArray)
    {
        boolean bRet = false;
        if(m_rs != null)
        {
            try
            {
                // byte[] data is written as given, without the type check setFieldData makes.
                m_rs.updateBytes(nIndex + 1, btArray);
                bRet = true;
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return bRet;
    }
    
    /*****************************************************
     * Set the field data to db server
     * @param sFieldName [in] The field name which is in the table, such as column name.
     * @param btArray [in] The field data
     * @return Return true if it is modified.
     */
    public boolean setFieldDataBytes(String sFieldName, byte[] btArray)
    {
        boolean bRet = false;
        if(m_rs != null)
        {
            try
            {
                m_rs.updateBytes(sFieldName, btArray);
                bRet = true;
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return bRet;
    }

    /***************************************************
     * Move to the previous record in table
     * @return true if success to move.
     */
    public boolean previous()
    {
        if(m_rs != null)
        {
            try {
                // previous, first, last and the is-checks need a scrollable result set. A
                // forward-only one from openTable makes them fail with false.
                return m_rs.previous();
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }

    /**************************************************
     * Move to the next record in table
     * @return true if success to move.
     */
    public boolean next()
    {
        if(m_rs != null)
        {
            try {
                return m_rs.next();
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }

    /**************************************************
     * Judge current record is at first in the table
     * 
     * @return true if current is at first
     */
    public boolean isFirst()
    {
        if(m_rs != null)
        {
            try {
                return m_rs.isFirst();
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }

    /***************************************************
     * Judge current record is at last in the table
     * 
     * @return true if current is at the last of table
     */
    public boolean isLast()
    {
        if(m_rs != null)
        {
            try {
                return m_rs.isLast();
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }

    /***************************************************
     * Move to the first record
     * 
     * @return true if success to move
     */
    public boolean first()
    {
        if(m_rs != null)
        {
            try {
                return m_rs.first();
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }
    
    /*****************************************************
     * Move to the last record
     * 
     * @return true if success to move
     */
    public boolean last()
    {
        if(m_rs != null)
        {
            try {
                return m_rs.last();
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }
    
    /****************************************************
     * Move to edit row.
     * After move to edit row, you can update values to fields in table. <br>
     * It works when the table is opened by function editTable().
     * @param bInsert Set true to tell the-table to add a new row, set false to edit the first record.
     * @return true if moved.
     */
    public boolean moveToEditRow(boolean bInsert)
    {
        if(m_rs != null)
        {
            try {
                if(bInsert == true)
                {
                    m_rs.moveToInsertRow();
                }
                else
                {
                    // false moves to row 1, not to the current row. The result of absolute is
                    // ignored, so true is returned even for an empty result.
                    m_rs.absolute(1);
                }
                return true;
            }
            catch(SQLException ex)
            {
                SQLErrorException(ex);
            }
        }
        return false;
    }
    
    
    /*****************************************************
     * Display all record to console. It is called by test.
     */
    public void dumpAllRecords()
    {
        // Starts from the current cursor position, so rows already passed are not printed, and the
        // cursor ends after the last row.
        int nTotalFields = getTotalFields();
        int nCount = 0;
        while(next())
        {
            System.out.println("Record " + (nCount++) + ":");
            for(int i=0; i<nTotalFields; i++)
            {
                System.out.println("" + i + ". " + getFieldName(i) + " = " + getFieldData(i));
            }
        }
    }
    
    private void SQLErrorException(SQLException ex)
    {
       // Only ex.toString() is kept; chained exceptions are not recorded.
       m_sLastError = ex.toString();
    }
}
