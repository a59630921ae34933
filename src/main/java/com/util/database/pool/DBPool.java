/*
 * Pools DBClient sessions: getConnection reuses an idle, still-connected session or opens a new
 * one from the stored properties, and a background ThreadProcess calls doingJob every minute to
 * close idle sessions older than the timeout while keeping at least the initial capacity.
 * startPool or setProperties must run before a getConnection that has to open a session, because
 * that path reads m_pt. closeAllConnections stops the trim thread and closes every pooled session.
 */
package com.util.database.pool;

import com.util.database.DBClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class DBPool implements ThreadProcess.ThreadInterface { 
	public class Result {
		public DBClient m_dbc;
		public long     m_nError = 0;
		public String   m_sError;
	}
	
	public interface Caller {
	    void logMessage(String sMsg);
	}

	public final static String DBPOOL_INITCAPACITY  = "DBPOOL_INITCAPACITY";
	public final static String DBPOOL_TIMEOUTMINUTES= "TIMEOUTMINUTES";
	public final static String DBPOOL_DATABASETYPE  = "DBPOOL_DATABASETYPE";
	public final static String DBPOOL_IPPORT        = "DBPOOL_IPPORT";
	public final static String DBPOOL_DATABASENAME  = "DBPOOL_DATABASENAME";
	public final static String DBPOOL_USERNAME      = "DBPOOL_USERNAME";
	public final static String DBPOOL_PASSWORD      = "DBPOOL_PASSWORD";
	
	public final static String DT_MYSQL             = "DT_MYSQL";
	public final static String DT_MSSQL2000         = "DT_MSSQL2000";
	public final static String DT_MSSQL2005         = "DT_MSSQL2005";
	public final static String DT_ORACLE            = "DT_ORACLE";
	public final static String DT_ODBC              = "DT_ODBC";
	
	private Caller  m_Caller;
	private Properties   m_pt;
	/**
	 * Shared by caller threads and the trim thread; scans that remove entries run under
	 * synchronized(this), while getPoolSize reads it without that lock.
	 */
	private List    m_ltAllSessions = Collections.synchronizedList(new ArrayList());
    private ThreadProcess m_BackProcess;
    private int  m_nInitCapacity    = 1;
    /**
     * Default of 10 minutes in milliseconds (600000).
     */
    private long m_nTimeout		    = 10*60*1000;
	
    public DBPool(Caller caller) {
	    m_Caller = caller;
	}
	
	public void startPool(Properties pt) {
	    if (pt != null) {
	        setProperties(pt);
	    }
	    if (m_BackProcess == null) {
	        // Interval 60000 ms; the type stays 0, so doingJob receives 0. A second startPool call
	        // only replaces the properties and does not start another thread.
	        m_BackProcess = new ThreadProcess(this, 1*60*1000);
	        m_BackProcess.setPriority(Thread.MIN_PRIORITY);
	        m_BackProcess.start();
	    }
	}
	
	public void setProperties(Properties pt) {
	    m_pt = pt;
	    // Missing keys fall back to "1" and "10"; a non-numeric value throws
	    // NumberFormatException. The timeout key is "TIMEOUTMINUTES" without the DBPOOL_ prefix,
	    // and "5" gives 300000 ms.
	    m_nInitCapacity = Integer.parseInt(m_pt.getProperty(DBPool.DBPOOL_INITCAPACITY, "1"));
	    m_nTimeout      = Long.parseLong(m_pt.getProperty(DBPool.DBPOOL_TIMEOUTMINUTES, "10")) * 60 * 1000;
	}
	
	public void setTimeout(int nMinuts) {
		// The product is computed in int before it is stored in the long field; 30 minutes gives
		// 1800000.
		m_nTimeout		   = nMinuts*60*1000;		
	}
	
	public Result getConnection() {
	    Result ret = new Result();

	    // getDBClient has already called startUse on any session it returns, so only a null result
	    // leads to opening a new one.
	    ret.m_dbc = getDBClient();
	    if (ret.m_dbc == null) {
	        ret.m_dbc = new DBClient();

		    String sDBType = m_pt.getProperty(DBPool.DBPOOL_DATABASETYPE);
		    String sIpPort = m_pt.getProperty(DBPool.DBPOOL_IPPORT      );
		    String sDBName = m_pt.getProperty(DBPool.DBPOOL_DATABASENAME);
		    String sUsername = m_pt.getProperty(DBPool.DBPOOL_USERNAME  );
		    String sPassword = m_pt.getProperty(DBPool.DBPOOL_PASSWORD  );

		    boolean bRet  = false;
		    // Dispatch on the configured type; ODBC takes no address. Any other value, null
		    // included, sets 3001 and opens nothing, so bRet stays false.
		    if (DT_MYSQL.equals(sDBType)) {
		        bRet = ret.m_dbc.openMySqlConnection(sIpPort, sDBName, sUsername, sPassword);
		    }
		    else if (DT_MSSQL2000.equals(sDBType)) {
		    	bRet = ret.m_dbc.openSQL2000Connection(sIpPort, sDBName, sUsername, sPassword);
		    }		    	
		    else if (DT_MSSQL2005.equals(sDBType)) {
		    	bRet = ret.m_dbc.openSQL2005Connection(sIpPort, sDBName, sUsername, sPassword);
		    }
		    else if (DT_ORACLE.equals(sDBType)) {
		    	bRet = ret.m_dbc.openOracleThinConnection(sIpPort, sDBName, sUsername, sPassword);
		    }
		    else if (DT_ODBC.equals(sDBType)) {
		    	bRet = ret.m_dbc.openODBCConnection(sDBName, sUsername, sPassword);
		    }
		    else
		        ret.m_nError = 3001;
	
		    if (bRet) {
		        // The session is marked busy before it joins the list, so neither getDBClient nor
		        // the trim pass can take it.
		        ret.m_dbc.startUse();
		        m_ltAllSessions.add(ret.m_dbc);
		        if (m_Caller != null)
		            m_Caller.logMessage("The connection (" + ret.m_dbc + ") is created with pool size = " + getPoolSize());
		    }
		    else {
		        // 3001 means unsupported type and 3000 means the open failed, with DBClient's last
		        // error as text; m_dbc is nulled so callers must check it or m_nError.
		        if (ret.m_nError == 3001)
			    	ret.m_sError = "Not support database type.";
		        else {
		        	ret.m_nError = 3000;
			        ret.m_sError = ret.m_dbc.getLastError();
		        }
		        ret.m_dbc = null;
		    }
	    }
	    return ret;
	}
	
	public String getPoolSize() {
	    int nBusyCount = 0;
	    for (int i = 0; i < m_ltAllSessions.size(); i++) {
	        DBClient dbc = (DBClient)m_ltAllSessions.get(i);
	        if (dbc.isBusy())
	            nBusyCount++;
	    }
	    
	    // Returns "total,busy", e.g. three sessions with one in use gives "3,1".
	    return "" + m_ltAllSessions.size() + "," + nBusyCount;
	}
	
	public void closeAllConnections() {
	    // The trim thread is stopped too; startPool starts a new one.
	    if (m_BackProcess != null) {
	        // Waits at most 1000 ms for the trim thread before closing sessions.
	        m_BackProcess.stopRun(1000);
	        m_BackProcess = null;
	    }
	    synchronized(this) {
		    // Removing from the end keeps the remaining indexes valid.
		    for (int i = m_ltAllSessions.size()-1; i>= 0; i--) {
		        DBClient dbc = (DBClient)m_ltAllSessions.remove(i);
		        dbc.closeConnection();
		    }
	    }
	}
	
	private DBClient getDBClient() {
	    synchronized(this) {
		    for (int i = 0; i < m_ltAllSessions.size(); i++) {
		        DBClient dbc = (DBClient)m_ltAllSessions.get(i);
		        // Busy sessions are skipped; the first idle, connected one is returned. An idle,
		        // disconnected one is removed and closed, and i-- makes the next pass read the
		        // element that moved into its slot.
		        if (!dbc.isBusy()) {
		            if (dbc.isConnected()) {
			            dbc.startUse();
			            return dbc;
		            } else {
		                m_ltAllSessions.remove(i--);
		                dbc.closeConnection();
		                if (m_Caller != null)
		                    m_Caller.logMessage("The connection '" + dbc + "' is disconnected.");
		                dbc = null;
		            }
		        }
		    }  
		    
		    return null;
	    }
	}
	
    public void doingJob(long nType) {
        // Cheap check without the lock; the size is checked again inside the loop.
        if (m_ltAllSessions.size() <= m_nInitCapacity)
            return;
        synchronized(this) {
		    // Scanning from the end closes the newest sessions first and stops once the size
		    // reaches m_nInitCapacity; with capacity 1 and three stale idle sessions, indexes 2
		    // and 1 close and 0 stays.
		    for (int i = m_ltAllSessions.size()-1; i >= 0; i--) {
		        if (m_ltAllSessions.size() <= m_nInitCapacity)
		            break;
		        DBClient dbc = (DBClient)m_ltAllSessions.get(i);
		        if (!dbc.isBusy()) {
		            // Idle age is now minus getLastIdleTime in ms; with the default timeout,
		            // 600000 ms or more qualifies.
		            if (Calendar.getInstance().getTime().getTime() - dbc.getLastIdleTime() >= m_nTimeout) {
		                m_ltAllSessions.remove(i);
		                dbc.closeConnection();
		                if (m_Caller != null)
		                    m_Caller.logMessage("The connection '" + dbc + "' is removed in " + m_nTimeout/(60*1000) + " minutes. Now the total connections = " + getPoolSize());
		                dbc = null;
		            }
		        }
		    }
        }
    }	
    
	public void finalize() {
	    closeAllConnections();
	}

	/**
	 * Only builds a pool without a caller; nothing is started.
	 */
	public static void main(String[] args) {
	    DBPool dbp = new DBPool(null);
	    
	}
}
