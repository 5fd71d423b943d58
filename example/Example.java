/*
 * Walks through DBAccess on its single shared connection, using the db.* settings. It rebuilds a
 * table, then reopens in transaction mode to commit two inserts and roll back a third. It then
 * restores auto-commit, prints the rows that remain, shows that a failing query records an error
 * instead of throwing, and drops the table. Every statement passes DB_getConnection(), so all
 * steps act on the one connection DBAccess holds.
 */
import db_functions.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Uses DBAccess from start to end on the database that the db.* settings name. */
public class Example
{
    public static void main(String[] args) throws SQLException
    {
        // A null connection means setup failed, and getDBError holds the reason.
        if (DBAccess.DB_Connection() == null)
        {
            System.out.println("No connection: " + DBAccess.getDBError());
            return;
        }
        DBAccess.DB_Update("DROP TABLE IF EXISTS example_items", DBAccess.DB_getConnection());
        DBAccess.DB_Update("CREATE TABLE example_items (id INT, name VARCHAR(20))", DBAccess.DB_getConnection());
        System.out.println("Created table example_items");
        DBAccess.DB_CloseConnection();

        DBAccess.DB_TransactionConnection();
        DBAccess.DB_Update("INSERT INTO example_items VALUES (1, 'apple')", DBAccess.DB_getConnection());
        DBAccess.DB_Update("INSERT INTO example_items VALUES (2, 'pear')", DBAccess.DB_getConnection());
        DBAccess.DB_TransactionCommit();
        System.out.println("Inserted apple and pear, committed");
        DBAccess.DB_Update("INSERT INTO example_items VALUES (3, 'plum')", DBAccess.DB_getConnection());
        // Only plum is undone because apple and pear were committed at the line above, so the
        // select below prints rows 1 and 2.
        DBAccess.DB_TransactionRollBack();
        System.out.println("Inserted plum, rolled back");
        // Auto-commit is restored so that the select, the drop and the failing query below commit
        // on their own.
        DBAccess.DB_TurnOnAutoCommit();

        ResultSet resultSet = DBAccess.DB_Select("SELECT id, name FROM example_items ORDER BY id", DBAccess.DB_getConnection());
        while (resultSet.next())
        {
            System.out.println("Row: " + resultSet.getInt("id") + " " + resultSet.getString("name"));
        }

        // The result is ignored on purpose: the bad table makes the select fail without an
        // exception, and its message is left in getDBError.
        DBAccess.DB_Select("SELECT * FROM no_such_table", DBAccess.DB_getConnection());
        System.out.println("A failing query leaves: " + DBAccess.getDBError());

        DBAccess.DB_Update("DROP TABLE example_items", DBAccess.DB_getConnection());
        System.out.println("Connection closed: " + DBAccess.DB_CloseConnection());
    }
}
