/*
 * Checks DBPool and ThreadProcess. startPool builds a pool through DBFactory with initial capacity
 * 1, the given type, password and timeout, and a listener collecting messages. The assertions read
 * getPoolSize as "total,in use": taking a client raises both, and closeDatabase on a pooled client
 * lowers only the second while the connection stays open. ThreadProcess is checked for repeated
 * runs, prompt stopping and scheduled runs.
 */
package com.util.database.pool;

import static org.junit.jupiter.api.Assertions.*;

import com.util.database.DBClient;
import com.util.database.engine.DBTable;
import com.util.database.factory.DBFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Runs on the local MariaDB that db/setup-mariadb.sh prepares.
 */
public class DBPoolTest
{
    private final List<String> m_ltMessages = new ArrayList<String>();

    private DBPool startPool(String sDBType, String sPassword, String sTimeoutMinutes)
    {
        DBPool pool = (DBPool)new DBFactory().getDBPoolInstance(m_ltMessages::add);
        Properties pt = new Properties();
        pt.setProperty(DBPool.DBPOOL_DATABASETYPE, sDBType);
        pt.setProperty(DBPool.DBPOOL_IPPORT, "127.0.0.1:3306");
        pt.setProperty(DBPool.DBPOOL_DATABASENAME, "sampledb");
        pt.setProperty(DBPool.DBPOOL_USERNAME, "sampleuser");
        pt.setProperty(DBPool.DBPOOL_PASSWORD, sPassword);
        pt.setProperty(DBPool.DBPOOL_INITCAPACITY, "1");
        pt.setProperty(DBPool.DBPOOL_TIMEOUTMINUTES, sTimeoutMinutes);
        pool.startPool(pt);
        return pool;
    }

    @Test
    public void getConnectionReusesReleasedClient()
    {
        DBPool pool = startPool(DBPool.DT_MYSQL, "XXXXX", "10");
        DBClient dbc = pool.getConnection().m_dbc;
        assertNotNull(dbc);
        // Exactly one message is logged for the first open, and it carries the size after the
        // client was taken.
        assertEquals(1, m_ltMessages.size());
        assertTrue(m_ltMessages.get(0).contains("is created with pool size = 1,1"), m_ltMessages.get(0));
        assertEquals("1,1", pool.getPoolSize());
        dbc.closeDatabase();
        assertEquals("1,0", pool.getPoolSize());
        assertTrue(dbc.isConnected());
        // The released client is handed out again rather than a new connection being opened.
        assertSame(dbc, pool.getConnection().m_dbc);
        assertEquals("1,1", pool.getPoolSize());
        pool.closeAllConnections();
    }

    @Test
    public void lostIdleClientIsDroppedAndNextHandedOut()
    {
        DBPool pool = startPool(DBPool.DT_MYSQL, "XXXXX", "10");
        DBClient dbc1 = pool.getConnection().m_dbc;
        DBClient dbc2 = pool.getConnection().m_dbc;
        DBTable table = dbc1.openTable("select connection_id()");
        table.next();
        // dbc2 kills dbc1's server session by its connection ID; the kill reports 0 affected rows.
        assertEquals(0, dbc2.doUpdateAction("kill " + table.getIntFieldData(0)), dbc2.getLastError());
        dbc1.closeDatabase();
        dbc2.closeDatabase();
        assertFalse(dbc1.isConnected());

        // getConnection finds dbc1 lost, drops it with a "disconnected" message and hands out
        // dbc2, leaving one client in use.
        assertSame(dbc2, pool.getConnection().m_dbc);
        assertEquals("1,1", pool.getPoolSize());
        assertTrue(m_ltMessages.get(m_ltMessages.size() - 1).endsWith("is disconnected."));
        pool.closeAllConnections();
    }

    @Test
    public void doingJobTrimsIdleClientsBeyondInitCapacity()
    {
        DBPool pool = startPool(DBPool.DT_MYSQL, "XXXXX", "0");
        DBClient dbc1 = pool.getConnection().m_dbc;
        DBClient dbc2 = pool.getConnection().m_dbc;
        // Three clients are taken although the initial capacity is 1, so the pool grows beyond it.
        DBClient dbc3 = pool.getConnection().m_dbc;
        dbc2.closeDatabase();
        pool.doingJob(0);
        // Only dbc2 was idle; removing it and closing its connection leaves 2 clients, both in
        // use.
        assertEquals("2,2", pool.getPoolSize());
        assertFalse(dbc2.isConnected());
        assertTrue(dbc1.isConnected() && dbc3.isConnected());
        dbc1.closeDatabase();
        dbc3.closeDatabase();
        pool.doingJob(0);
        // With dbc1 and dbc3 both idle, trimming keeps one of them, giving "1,0".
        assertEquals("1,0", pool.getPoolSize());
        pool.closeAllConnections();
        assertEquals("0,0", pool.getPoolSize());
    }

    @Test
    public void failedOpensReportErrors()
    {
        DBPool pool = startPool("DT_NONE", "XXXXX", "10");
        DBPool.Result ret = pool.getConnection();
        assertNull(ret.m_dbc);
        // An unknown type and a failed login give different codes, and neither leaves a client in
        // the pool.
        assertEquals(3001, ret.m_nError);
        assertEquals("Not support database type.", ret.m_sError);
        assertEquals("0,0", pool.getPoolSize());

        pool = startPool(DBPool.DT_MYSQL, "wrong", "10");
        ret = pool.getConnection();
        assertNull(ret.m_dbc);
        assertEquals(3000, ret.m_nError);
        assertTrue(ret.m_sError.contains("Access denied"), ret.m_sError);
        assertEquals("0,0", pool.getPoolSize());
    }

    @Test
    public void threadProcessRunsJobUntilStopped() throws InterruptedException
    {
        AtomicInteger nCalls = new AtomicInteger();
        // The second argument is the pause in milliseconds between runs, so 200 ms should allow at
        // least two calls.
        ThreadProcess tp = new ThreadProcess(nType -> nCalls.incrementAndGet(), 20);
        tp.start();
        Thread.sleep(200);
        tp.stopRun(1000);
        assertFalse(tp.isAlive());
        assertTrue(nCalls.get() >= 2, "" + nCalls.get());

        tp = new ThreadProcess(nType -> {}, 60000);
        tp.start();
        tp.stopRun(1000);
        // stopRun must end the thread well before the 60 s pause runs out, so a one-second join
        // finds it dead.
        tp.join(1000);
        assertFalse(tp.isAlive());

        nCalls.set(0);
        tp = new ThreadProcess(nType -> nCalls.incrementAndGet(), 0);
        // The job runs after 0 ms and then every 20 ms; after stopSchedule the count must stay
        // frozen for the next 100 ms.
        tp.startSchedule(0, 20);
        Thread.sleep(200);
        tp.stopSchedule();
        int nStopped = nCalls.get();
        assertTrue(nStopped >= 2, "" + nStopped);
        Thread.sleep(100);
        assertEquals(nStopped, nCalls.get());
    }
}
