/*
 * Tests DBAccess's static connection helpers against a live database reached through the db.*
 * settings. In setUp a second connection, other, is opened with the same URL and credentials. It
 * drops the test table before and after each test and shows from outside what the shared
 * connection has committed. tearDown closes whatever connection DBAccess still holds. Failures are
 * checked through return values of null, -1 or false together with getDBError, not through
 * exceptions.
 */
package db_functions;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs DBAccess against the PostgreSQL stand-in that the pom names in the db.* settings. */
public class DBAccessTest
{
    /**
     * Kept apart from DBAccess, so it sees only rows the shared connection has committed.
     */
    private Connection other;

    @Before
    public void setUp() throws SQLException
    {
        other = DriverManager.getConnection(DBAccess.DB_getURL(), DBAccess.DB_getUserName(), DBAccess.DB_getPassword());
        other.createStatement().execute("DROP TABLE IF EXISTS dbaccess_test");
    }

    @After
    public void tearDown() throws SQLException
    {
        // DBAccess may hold no connection, so the null check keeps tearDown from throwing.
        if (DBAccess.DB_getConnection() != null)
        {
            DBAccess.DB_getConnection().close();
        }
        other.createStatement().execute("DROP TABLE IF EXISTS dbaccess_test");
        other.close();
    }

    /**
     * Passes every setting explicitly through the four-argument overload, unlike the no-argument
     * DB_Connection used by later tests.
     */
    private static Connection connectWithGivenSettings()
    {
        return DBAccess.DB_Connection(DBAccess.DB_getURL(), DBAccess.DB_getDriver(), DBAccess.DB_getUserName(), DBAccess.DB_getPassword());
    }

    /**
     * Returns the INSERT's row count, 2, because one multi-row VALUES adds both rows; the CREATE
     * result is dropped, and setUp's drop keeps it from failing on an existing table.
     */
    private static int createTable(Connection connection)
    {
        DBAccess.DB_Update("CREATE TABLE dbaccess_test (id INT PRIMARY KEY, name VARCHAR(20))", connection);
        return DBAccess.DB_Update("INSERT INTO dbaccess_test VALUES (1, 'one'), (2, 'two')", connection);
    }

    private static int countRows(Connection connection) throws SQLException
    {
        ResultSet resultSet = connection.createStatement().executeQuery("SELECT COUNT(*) FROM dbaccess_test");
        // COUNT(*) always yields exactly one row, so a single unchecked next() is enough.
        resultSet.next();
        return resultSet.getInt(1);
    }

    @Test
    public void connectWithGivenSettingsSharesTheConnection() throws SQLException
    {
        Connection connection = connectWithGivenSettings();
        assertFalse(connection.isClosed());
        assertSame(connection, DBAccess.DB_getConnection());

        // An unknown driver class makes the call return null and leaves a driver-loading message
        // in getDBError.
        assertNull(DBAccess.DB_Connection(DBAccess.DB_getURL(), "no.such.Driver", "user", "password"));
        assertTrue(DBAccess.getDBError().contains("Error loading driver"));

        // With a connection already held, the four-argument call returns it rather than using the
        // SQL Server URL; port 1 and loginTimeout=2 keep any real attempt short.
        Connection earlier = connectWithGivenSettings();
        assertSame(earlier, DBAccess.DB_Connection("jdbc:sqlserver://127.0.0.1:1;loginTimeout=2",
                "com.microsoft.sqlserver.jdbc.SQLServerDriver", "user", "password"));
        assertSame(earlier, DBAccess.DB_getConnection());
        connection.close();
    }

    @Test
    public void updateReturnsTheRowCount() throws SQLException
    {
        Connection connection = connectWithGivenSettings();
        assertEquals(2, createTable(connection));
        // A successful update resets getDBError to null, so no earlier message lingers.
        assertNull(DBAccess.getDBError());

        // Reusing id 1 breaks the primary key, so DB_Update returns -1 and sets an error.
        assertEquals(-1, DBAccess.DB_Update("INSERT INTO dbaccess_test VALUES (1, 'again')", connection));
        assertNotNull(DBAccess.getDBError());

        // The proxy forwards each Connection call to the real one and records every Statement
        // returned, so the test can show DB_Update closes its statement both after success and
        // after failure; two updates give two statements.
        List<Statement> made = new ArrayList<>();
        Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) ->
                {
                    Object result = method.invoke(connection, args);
                    if (result instanceof Statement)
                    {
                        made.add((Statement) result);
                    }
                    return result;
                });
        assertEquals(1, DBAccess.DB_Update("DELETE FROM dbaccess_test WHERE id = 2", watched));
        assertEquals(-1, DBAccess.DB_Update("DELETE FROM no_such_table", watched));
        assertEquals(2, made.size());
        for (Statement statement : made)
        {
            assertTrue(statement.isClosed());
        }
    }

    @Test
    public void selectReturnsScrollableRows() throws SQLException
    {
        Connection connection = connectWithGivenSettings();
        createTable(connection);
        String query = "SELECT name FROM dbaccess_test ORDER BY id";
        // All three overloads must return a set that moves to last and back with previous, which a
        // forward-only result set would reject.
        for (ResultSet resultSet : new ResultSet[] {DBAccess.DB_Select(query, connection),
                DBAccess.DB_Select(query, connection, 10), DBAccess.DB_Select(query, connection, null, 10)})
        {
            assertTrue(resultSet.last());
            assertEquals("two", resultSet.getString(1));
            assertTrue(resultSet.previous());
            assertEquals("one", resultSet.getString(1));
        }

        // The failing query's message names the missing table.
        assertNull(DBAccess.DB_Select("SELECT * FROM no_such_table", connection, null, 10));
        assertTrue(DBAccess.getDBError().contains("no_such_table"));
        // Putting -1 where the other calls pass 10 makes both longer overloads return null.
        assertNull(DBAccess.DB_Select(query, connection, -1));
        assertNull(DBAccess.DB_Select(query, connection, null, -1));
        // A failing select followed by a good one shows success resets getDBError to null.
        assertNull(DBAccess.DB_Select("SELECT * FROM no_such_table", connection));
        assertNotNull(DBAccess.DB_Select(query, connection));
        assertNull(DBAccess.getDBError());
    }

    @Test
    public void closeGivenConnection() throws SQLException
    {
        Connection connection = connectWithGivenSettings();
        // Closing an already closed connection still reports true.
        assertTrue(DBAccess.DB_CloseConnection(connection));
        assertTrue(connection.isClosed());
        assertTrue(DBAccess.DB_CloseConnection(connection));
    }

    @Test
    public void connectWithTheSettingsSharesTheConnection() throws SQLException
    {
        Connection connection = DBAccess.DB_Connection();
        assertFalse(connection.isClosed());
        assertSame(connection, DBAccess.DB_getConnection());
    }

    @Test
    public void separateConnectionLeavesTheSharedOne() throws SQLException
    {
        Connection shared = DBAccess.DB_Connection();
        // Given the shared connection, this overload opens a separate one and leaves the shared
        // one in place; the test closes it itself because tearDown only closes the shared one.
        Connection separate = DBAccess.DB_Connection(shared);
        assertNotSame(shared, separate);
        assertFalse(separate.isClosed());
        assertSame(shared, DBAccess.DB_getConnection());
        separate.close();
    }

    @Test
    public void transactionCommitsOrRollsBack() throws SQLException
    {
        // The table is created through other, so it is committed and visible to the transaction.
        createTable(other);
        assertTrue(DBAccess.DB_TransactionConnection());
        DBAccess.DB_Update("INSERT INTO dbaccess_test VALUES (3, 'three')", DBAccess.DB_getConnection());
        assertTrue(DBAccess.DB_TransactionRollBack());
        // The rollback discards row 3, so the same connection counts 2 again.
        assertEquals(2, countRows(DBAccess.DB_getConnection()));

        DBAccess.DB_Update("INSERT INTO dbaccess_test VALUES (3, 'three')", DBAccess.DB_getConnection());
        // The uncommitted row is hidden from other, which sees 2 until the commit makes it 3.
        assertEquals(2, countRows(other));
        assertTrue(DBAccess.DB_TransactionCommit());
        assertEquals(3, countRows(other));

        assertTrue(DBAccess.DB_TurnOnAutoCommit());
        assertTrue(DBAccess.DB_getConnection().getAutoCommit());
    }

    @Test
    public void closeSharedConnection() throws SQLException
    {
        DBAccess.DB_Connection();
        assertTrue(DBAccess.DB_CloseConnection());
        // After closing, DB_getConnection still returns the closed connection rather than null,
        // and a second close again reports true.
        assertTrue(DBAccess.DB_getConnection().isClosed());
        assertTrue(DBAccess.DB_CloseConnection());

        // Committing on the closed connection returns false and records an error.
        assertFalse(DBAccess.DB_TransactionCommit());
        assertNotNull(DBAccess.getDBError());
    }
}
