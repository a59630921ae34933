package com.util.database;

import static org.junit.jupiter.api.Assertions.*;

import com.util.database.engine.DBTable;
import com.util.database.factory.DBFactory;
import com.util.database.pool.DBPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Runs on the local MariaDB that db/setup-mariadb.sh prepares.
 */
public class DBClientTest
{
    static final String IPPORT = "127.0.0.1:3306";

    /**
     * Stops the test at once, with the driver error as its message, when the open fails, so
     * callers can assume a live connection.
     */
    static DBClient openSampleDb()
    {
        DBClient dbc = (DBClient)new DBFactory().getInstance();
        assertTrue(dbc.openMySqlConnection(IPPORT, "sampledb", "sampleuser", "XXXXX"), dbc.getLastError());
        return dbc;
    }

    /**
     * Ordering by CategoryID fixes the row order; each row becomes the integer ID and the second
     * column joined by a comma, e.g. "1,Beverages".
     */
    static List<String> readCategory(DBClient dbc)
    {
        DBTable table = dbc.openTable("select * from Category order by CategoryID");
        assertNotNull(table, dbc.getLastError());
        List<String> ltRows = new ArrayList<String>();
        while(table.next())
        {
            ltRows.add(table.getIntFieldData(0) + "," + table.getFieldData(1));
        }
        table.closeTable();
        return ltRows;
    }

    /**
     * Asks the server through database(), so the answer is where the session really is, not what
     * the client remembers.
     */
    static String currentDatabase(DBClient dbc)
    {
        DBTable table = dbc.openTable("select database()");
        table.next();
        return table.getFieldData(0);
    }

    @Test
    public void openMySqlReadsCategory()
    {
        DBClient dbc = openSampleDb();
        List<String> ltRows = readCategory(dbc);
        assertTrue(ltRows.contains("1,Beverages"), ltRows.toString());
        assertEquals(ltRows.size(), dbc.getTotalRecords("Category"));
        // getTotalRecords runs a count(*) query; when openTable returns null for a missing table,
        // the count keeps its initial -1.
        assertEquals(-1, dbc.getTotalRecords("NoSuchTable"));
        assertNull(dbc.openTable("select * from NoSuchTable"));
        // The error text is the SQLException's toString, which carries the server message, so the
        // table name shows up in it.
        assertTrue(dbc.getLastError().contains("NoSuchTable"), dbc.getLastError());
        dbc.closeDatabase();
        assertFalse(dbc.isConnected());
    }

    @Test
    public void wrongPasswordFails()
    {
        DBClient dbc = new DBClient();
        assertFalse(dbc.openMySqlConnection(IPPORT, "sampledb", "sampleuser", "wrong"));
        assertTrue(dbc.getLastError().contains("Access denied"), dbc.getLastError());
        dbc.closeDatabase();
    }

    @Test
    public void switchDatabase()
    {
        DBClient dbc = openSampleDb();
        assertTrue(dbc.switchDatabase("sampledb2"));
        assertEquals("sampledb2", currentDatabase(dbc));
        assertFalse(dbc.switchDatabase("nosuchdb"));
        // A failed switch leaves the session on sampledb2; the later switches after closing show
        // the client also keeps sampledb2 as its remembered name.
        assertEquals("sampledb2", currentDatabase(dbc));

        // Without a connection any command fails, so only a switch that sends nothing succeeds.
        dbc.closeDatabase();
        // The uppercase name still succeeds, so the comparison with the remembered name ignores
        // case.
        assertTrue(dbc.switchDatabase("SAMPLEDB2"));
        assertFalse(dbc.switchDatabase("sampledb"));
        assertTrue(dbc.switchDatabase("sampledb2"));
    }

    @Test
    public void testNowPrintsCategory()
    {
        System.setProperty("dbclient.testNow.ipPort", IPPORT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush puts every print in the buffer before it is read; the expected row joins ID,
        // name and description, and the description itself holds a comma.
        new DBClient().testNow(new PrintStream(out, true));
        assertTrue(out.toString().startsWith("Database is connected."), out.toString());
        assertTrue(out.toString().contains("1,Beverages,Soft drinks, coffees, teas"), out.toString());
    }

    @Test
    public void openDataSourceLooksUpJndiName()
    {
        DBClient dbc = new DBClient();
        assertTrue(dbc.openDataSource("JNDI_AdminDB"), dbc.getLastError());
        assertTrue(readCategory(dbc).contains("1,Beverages"));
        dbc.closeDatabase();
        // After closeDatabase the same client can open again; an unbound name fails, and the error
        // text must name it.
        assertFalse(dbc.openDataSource("JNDI_NotBound"));
        assertTrue(dbc.getLastError().contains("JNDI_NotBound"), dbc.getLastError());
    }

    @Test
    public void standInDriversReachMariaDb()
    {
        DBClient dbc = new DBClient();
        // Three URL forms lead to one server: each open must read the same Category rows, and the
        // ODBC open takes no address at all.
        assertTrue(dbc.openSQL2000Connection(IPPORT, "sampledb", "sampleuser", "XXXXX"), dbc.getLastError());
        assertTrue(readCategory(dbc).contains("1,Beverages"));
        dbc.closeDatabase();
        assertTrue(dbc.openSQL7Connection(IPPORT, "sampledb", "sampleuser", "XXXXX"), dbc.getLastError());
        assertTrue(readCategory(dbc).contains("1,Beverages"));
        dbc.closeDatabase();
        assertTrue(dbc.openODBCConnection("sampledb", "sampleuser", "XXXXX"), dbc.getLastError());
        assertTrue(readCategory(dbc).contains("1,Beverages"));
        dbc.closeDatabase();

        // The same check runs through a pool with no message listener for each type, and each pool
        // is closed before the next.
        for(String sDBType : new String[] {DBPool.DT_MSSQL2000, DBPool.DT_ODBC})
        {
            DBPool pool = (DBPool)new DBFactory().getDBPoolInstance(null);
            Properties pt = new Properties();
            pt.setProperty(DBPool.DBPOOL_DATABASETYPE, sDBType);
            pt.setProperty(DBPool.DBPOOL_IPPORT, IPPORT);
            pt.setProperty(DBPool.DBPOOL_DATABASENAME, "sampledb");
            pt.setProperty(DBPool.DBPOOL_USERNAME, "sampleuser");
            pt.setProperty(DBPool.DBPOOL_PASSWORD, "XXXXX");
            pool.startPool(pt);
            DBPool.Result ret = pool.getConnection();
            assertNotNull(ret.m_dbc, ret.m_sError);
            assertTrue(readCategory(ret.m_dbc).contains("1,Beverages"));
            pool.closeAllConnections();
        }
    }

    @Test
    public void realDriversReportConnectionError()
    {
        DBClient dbc = new DBClient();
        // Port 1 on localhost is used so the connect fails; the check is on the exception class
        // name, which toString puts first.
        assertFalse(dbc.openSQL2005Connection("127.0.0.1:1", "sampledb", "sampleuser", "XXXXX"));
        assertTrue(dbc.getLastError().startsWith("com.microsoft.sqlserver.jdbc.SQLServerException"), dbc.getLastError());
        assertFalse(dbc.openOracleThinConnection("127.0.0.1:1", "sampledb", "sampleuser", "XXXXX"));
        assertTrue(dbc.getLastError().contains("ORA-12541"), dbc.getLastError());
    }
}
