/*
 * Wraps JDBC access behind static methods that share one connection field and one last-error
 * message. Connection settings come from JVM system properties, and the DB_Connection overloads
 * open connections. DB_Select and DB_Update run SQL text on whatever connection the caller passes.
 * Failures are never thrown: each method prints to standard error, records a message for
 * getDBError, and signals failure through a null, -1 or false result. The transaction methods act
 * only on the static connection, so DB_TransactionConnection must run before commit, rollback or
 * re-enabling auto-commit.
 */
package db_functions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBAccess {
    /**
     * Each setting is read once, when the class loads, from the named system property, with the
     * literal as fallback, so later property changes have no effect.
     */
    private static String driver = System.getProperty("db.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    private static String url = System.getProperty("db.url", "jdbc:sqlserver://dbhost.example:1433;databaseName=MediaLib;integratedSecurity=true");
    private static String userName = System.getProperty("db.userName", "dbuser");     //username for SQL Server
    private static String password = System.getProperty("db.password", "PASSWORD_PLACEHOLDER");
    /**
     * Shared by every method that takes no connection argument, and replaced by DB_Connection()
     * and DB_TransactionConnection.
     */
    private static Connection connection;
    /**
     * Holds the most recent failure message. Selects and updates reset it to null first, so a null
     * right after one of them means it succeeded.
     */
    private static String DB_Error;

    public DBAccess()
    {
    }

    public static Connection DB_getConnection()
    {
        return connection;
    }

    public static String DB_getDriver()
    {
        return driver;
    }

    public static String DB_getURL()
    {
        return url;
    }

    public static String DB_getUserName() {
        return userName;
    }
    public static String DB_getPassword()
    {
        return password;
    }

    /**
     * Returns null when the statement fails. The statement is left open because closing it would
     * also close the returned result set, which is scrollable and read-only.
     */
    public static ResultSet DB_Select(String query, Connection connection)
    {
        ResultSet resultSet = null;
        DB_Error = null;
        try
        {
            Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,   //read-only multiple users
                                                                             ResultSet.CONCUR_READ_ONLY);
            resultSet = statement.executeQuery(query);
        }
        catch(SQLException sqle)
        {
            System.err.println("Error with connection: " + sqle);
            DB_Error = "DB Connection Error." + sqle;
        }
        return resultSet;
    }

    /**
     * Same as the two-argument form, but also passes fetchSize to the driver as a hint for how
     * many rows to pull per round trip, for example 500.
     */
    public static ResultSet DB_Select(String query, Connection connection, int fetchSize)
    {
        ResultSet resultSet = null;
        DB_Error = null;
        try
        {
            Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,   //read-only multiple users
                    ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(fetchSize);
            resultSet = statement.executeQuery(query);
        }
        catch(SQLException sqle)
        {
            System.err.println("Error with connection: " + sqle);
            DB_Error = "DB Connection Error." + sqle;
        }
        return resultSet;
    }

    /**
     * The statement argument is replaced by a new one. Java passes the reference by value, so the
     * caller's variable keeps what it held before.
     */
    public static ResultSet DB_Select(String query, Connection connection, Statement statement, int fetchSize)
    {
        ResultSet resultSet = null;
        DB_Error = null;
        try
        {
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,   //read-only multiple users
                                                                    ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(fetchSize);
            resultSet = statement.executeQuery(query);
        }
        catch(SQLException sqle)
        {
            System.err.println("Error with SELECT: " + sqle + "\nSELECT = " + query);
            DB_Error = "DB Selection Error." + sqle;
        }
        return resultSet;
    }

    /**
     * Returns the row count from executeUpdate, for example 3 when an UPDATE matches three rows.
     * It returns 0 for statements that report no rows and -1 when a SQLException was caught.
     * Try-with-resources closes the statement either way.
     */
    public static int DB_Update(String query, Connection connection)
    {
        int recordCounter = -1;
        DB_Error = null;
        try(Statement statement = connection.createStatement())
        {
            recordCounter = statement.executeUpdate(query);
        }
        catch(SQLException sqle)
        {
            System.err.println("Error with UPDATE: " + sqle + "\nUPDATE = " + query);
            DB_Error = "DB Connection Error." + sqle;
        }
        return recordCounter;
    }

    /**
     * Stores the new connection in the static field as well as returning it. A missing driver
     * class sets the field to null, but a SQLException leaves it holding whatever it held before.
     */
    public static Connection DB_Connection()
    {
        try
        {
            Class.forName(driver);
            connection = DriverManager.getConnection(url, userName, password);
        }
        catch( ClassNotFoundException cnfe)
        {
            DB_Error = "Error loading driver: " + cnfe;
            System.err.println(DB_Error);
            connection = null;
        }
        catch( SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
        }
        return connection;
    }

    /**
     * The arguments shadow the static settings for this call only, yet the new connection still
     * replaces the static field.
     */
    public static Connection DB_Connection(String url, String driver, String userName, String password)
    {
        try
        {
            Class.forName(driver);
            connection = DriverManager.getConnection(url, userName, password);
        }
        catch( ClassNotFoundException cnfe)
        {
            DB_Error = "Error loading driver: " + cnfe;
            System.err.println(DB_Error);
            connection = null;
        }
        catch( SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
        }
        return connection;
    }

    /**
     * The value passed in is ignored and the static field is untouched. The caller gets a fresh
     * connection from the static settings, or null on either failure.
     */
    public static Connection DB_Connection(Connection c)
    {
        try
        {
            Class.forName(driver);
            c = DriverManager.getConnection(url, userName, password);
        }
        catch(ClassNotFoundException cnfe)
        {
            DB_Error = "Error loading driver: " + cnfe;
            System.err.println(DB_Error);
            c = null;
        }
        catch(SQLException sqle)
        {
            DB_Error = "Error creating connection: " + sqle;
            System.err.println(DB_Error);
            c=null;
        }
        return c;
    }

    /**
     * Returns true when the connection was already closed.
     */
    public static boolean DB_CloseConnection()
    {
        boolean success =true;
        try
        {
            if(!connection.isClosed())
            {
                connection.close();
            }
        }
            catch(SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
            success = false;
        }
        return success;
    }

    public static boolean DB_CloseConnection(Connection connection)
    {
        boolean success =true;
        try
        {
            if(!connection.isClosed())
            {
                connection.close();
            }
        }
        catch(SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
            success = false;
        }
        return success;
    }

    /**
     * Replaces the static connection with a new one in manual-commit mode. Updates must use
     * DB_getConnection() to join this transaction, and nothing is saved until DB_TransactionCommit
     * runs.
     */
    public static boolean DB_TransactionConnection()
    {
        boolean success = true;
        try
        {
            connection = DriverManager.getConnection(url, userName, password);
            connection.setAutoCommit(false);
        }
        catch(SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
            success = false;
        }
        return success;
    }

    public static boolean DB_TransactionCommit()
    {
        boolean success = true;
        try
        {
            connection.commit();
        }
        catch(SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
            success = false;
        }
        return success;
    }

    /**
     * Discards every change made on the static connection since the last commit.
     */
    public static boolean DB_TransactionRollBack()
    {
        boolean success = true;
        try
        {
            connection.rollback();
        }
        catch(SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
            success = false;
        }
        return success;
    }

    /**
     * Call after commit or rollback so each statement on the static connection again commits on
     * its own.
     */
    public static boolean DB_TurnOnAutoCommit()
    {
        boolean success = true;
        try
        {
            connection.setAutoCommit(true);
        }
        catch(SQLException sqle)
        {
            DB_Error = "Error loading driver: " + sqle;
            System.err.println(DB_Error);
            success = false;
        }
        return success;
    }

    public static String getDBError()
    {
        return DB_Error;
    }
}
