/*
 * Checks DBTable on sampledb: reads by column index and by name, scrolling and editing an
 * updatable result, and a prepared statement with one parameter. Each test gets a fresh MySQL
 * client from the BeforeEach method, which AfterEach closes again. The editing test creates, fills
 * and drops EditTest and verifies its edits with a plain query.
 */
package com.util.database.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.util.database.DBClient;
import com.util.database.factory.DBFactory;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs on the local MariaDB that db/setup-mariadb.sh prepares; the edits go to a table of its own.
 */
public class DBTableTest
{
    private DBClient m_dbc;

    @BeforeEach
    public void open()
    {
        m_dbc = (DBClient)new DBFactory().getInstance();
        assertTrue(m_dbc.openMySqlConnection("127.0.0.1:3306", "sampledb", "sampleuser", "XXXXX"), m_dbc.getLastError());
    }

    @AfterEach
    public void close()
    {
        m_dbc.closeDatabase();
    }

    @Test
    public void readByIndexAndName()
    {
        // 2.5e0 is a double literal, which is why column 2 reports Types.DOUBLE; the where clause
        // leaves exactly one row.
        DBTable table = m_dbc.openTable("select CategoryID, CategoryName, 2.5e0 as Price from Category where CategoryID = 1");
        assertEquals(3, table.getTotalFields());
        assertEquals("CategoryName", table.getFieldName(1));
        // The lookup finds the Price alias from "price", so name matching ignores case; an unknown
        // name gives -1.
        assertEquals(2, table.getFieldColumn("price"));
        assertEquals(-1, table.getFieldColumn("Missing"));
        assertEquals(Types.INTEGER, table.getFieldType(0));
        assertEquals(Types.VARCHAR, table.getFieldType(1));
        assertEquals(Types.DOUBLE, table.getFieldType(2));
        assertTrue(table.next());
        assertEquals(1, table.getIntFieldData(0));
        assertEquals(1, table.getIntFieldData("CategoryID"));
        assertEquals("Beverages", table.getFieldData(1));
        assertEquals("Beverages", table.getFieldData("CategoryName"));
        assertEquals(2.5, table.getDoubleFieldData(2));
        assertEquals(2.5, table.getDoubleFieldData("Price"));
        // The raw bytes of the text column equal the string's bytes in the default charset for
        // this ASCII value.
        assertArrayEquals("Beverages".getBytes(), table.getBytesFieldData(1));
        assertArrayEquals("Beverages".getBytes(), table.getBytesFieldData("CategoryName"));
        assertFalse(table.next());
        table.closeTable();
    }

    @Test
    public void editTableScrollsInsertsAndUpdates()
    {
        // DDL through doUpdateAction returns 0 rows, hence the >= 0 checks; dropping first means
        // an existing EditTest does not make create fail.
        assertTrue(m_dbc.doUpdateAction("drop table if exists EditTest") >= 0, m_dbc.getLastError());
        assertTrue(m_dbc.doUpdateAction("create table EditTest (ID int primary key, Name varchar(50), Price double, Amount decimal(8,2))") >= 0);
        assertEquals(2, m_dbc.doUpdateAction("insert into EditTest values (1, 'one', 1.5, 1), (2, 'two', 2.5, 2)"));

        // A query is opened and closed only to obtain a DBTable bound to the connection, which
        // editTable then reuses.
        DBTable table = m_dbc.openTable("select 1");
        table.closeTable();
        assertTrue(table.editTable("select ID, Name, Price, Amount from EditTest"), table.getLastError());
        assertTrue(table.last());
        assertTrue(table.isLast());
        assertEquals(2, table.getIntFieldData(0));
        assertTrue(table.previous());
        assertEquals(1, table.getIntFieldData(0));
        assertTrue(table.first());
        assertTrue(table.isFirst());

        assertTrue(table.moveToEditRow(true));
        // Column 3 is the decimal Amount, which setFieldData rejects with this message.
        assertFalse(table.setFieldData(3, "3"));
        assertEquals("Field Colum is not support now.", table.getLastError());
        // Parsing "three" into the int ID fails, and the exception text lands in getLastError.
        assertFalse(table.setFieldData(0, "three"));
        assertTrue(table.getLastError().contains("NumberFormatException"), table.getLastError());
        assertTrue(table.setFieldData(0, "3"));
        assertTrue(table.setFieldData("Name", "three"));
        assertTrue(table.setFieldData(2, "3.5"));
        // true stores the insert row built since moveToEditRow(true); false below updates the row
        // under the cursor, which the final check shows is ID 1.
        assertTrue(table.updateEditRow(true), table.getLastError());

        assertTrue(table.moveToEditRow(false));
        assertTrue(table.setFieldData(1, "first"));
        assertTrue(table.updateEditRow(false), table.getLastError());
        table.closeTable();

        table = m_dbc.openTable("select ID, Name, Price from EditTest order by ID");
        StringBuilder sb = new StringBuilder();
        while(table.next())
        {
            sb.append(table.getIntFieldData(0) + "," + table.getFieldData(1) + "," + table.getDoubleFieldData(2) + ";");
        }
        table.closeTable();
        // ID 1 shows the update, ID 3 the insert, and ID 2 is untouched.
        assertEquals("1,first,1.5;2,two,2.5;3,three,3.5;", sb.toString());
        m_dbc.doUpdateAction("drop table EditTest");
    }

    @Test
    public void preparedStatementWithParameter() throws SQLException
    {
        DBTable table = m_dbc.openTable("select 1");
        table.closeTable();
        assertTrue(table.openPrepareStatement("select CategoryName from Category where CategoryID = ?", 0));
        // The parameter is bound on the JDBC PreparedStatement itself, whose indexes start at 1,
        // so CategoryID 2 is asked for.
        table.getPreparedStatement().setInt(1, 2);
        assertTrue(table.executePreparedStatement(null, 0), table.getLastError());
        assertTrue(table.next());
        assertEquals("Condiments", table.getFieldData(0));
        table.closePreparedStatement();
        // Closing clears the held statement, so getPreparedStatement returns null afterwards.
        assertNull(table.getPreparedStatement());
    }
}
