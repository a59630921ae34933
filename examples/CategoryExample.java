/*
 * Opens sampledb through the factory client, prints the Category row count and then every row, and
 * afterwards switches the same connection to sampledb2 before closing it. The table is closed
 * before the switch.
 */
import com.util.database.DBClient;
import com.util.database.engine.DBTable;
import com.util.database.factory.DBFactory;

/**
 * Reads the Category table of the local MariaDB's sampledb, then switches to sampledb2.
 */
public class CategoryExample
{
    public static void main(String[] args)
    {
        DBClient dbc = (DBClient)new DBFactory().getInstance();
        if(dbc.openMySqlConnection("127.0.0.1:3306", "sampledb", "sampleuser", "XXXXX") == false)
        {
            System.out.println("Open failed: " + dbc.getLastError());
            return;
        }
        System.out.println("Category has " + dbc.getTotalRecords("Category") + " rows:");

        DBTable table = dbc.openTable("select CategoryID, CategoryName, Description from Category");
        while(table.next())
        {
            // Columns 0 and 2 are read by position and column 1 by name; positions follow the
            // select list and start at 0.
            System.out.println(table.getIntFieldData(0) + " | " + table.getFieldData("CategoryName") + " | " + table.getFieldData(2));
        }
        table.closeTable();

        System.out.println("Switched to sampledb2: " + dbc.switchDatabase("sampledb2"));
        dbc.closeDatabase();
    }
}
