package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;

/**
 * Wraps a database connection obtained from an ODBCContext or ODBCDataSource
 * together with the statements and result set created on it.
 */
public class ODBCAccess
{
    /**
     * One connection plus at most one Statement, PreparedStatement and ResultSet at a time;
     * creating a new one closes the previous one of the same kind.
     */
    Connection conn = null;
    Statement stm = null;
    ResultSet rst = null;
    PreparedStatement ps = null;
    String connectedTo;

    public String getConnectedTo()
    {
      return connectedTo;
    }
    public void setConnection(Connection conn, String connectedTo)
    {
      this.conn = conn;
      this.connectedTo = connectedTo;
    }
    /**
     * This method ConnectToContext takes ODBCContext object as a parameter,
     * and opens a connection from its active data source; if no connection
     * is available, it switches to the other data source and tries again.
     *
     * @param odbcDataContext
     * @return true if a connection was obtained
     */
    public boolean ConnectToContext(ODBCContext odbcDataContext)
    {
        LoggerI log = Log4jImp.getInstance();
        if (odbcDataContext == null)
        {
            log.error("ODBCAccess: Error getting DataSource");
            return false;
        }

        // Failover flips the context's active source before the single retry, so a second failure
        // leaves it on the other source.
        conn = odbcDataContext.getActiveConnection();
        if (conn == null)
        {
            log.error("ODBCAccess::ConnectToContext Cannot access Context, Trying other connection");

            odbcDataContext.dataSourceFailed();

            // Only one retry; the secondary path does not call dataSourceFailed again, so this
            // never loops.
            return ConnectToSecondaryContext(odbcDataContext);
        }
        return true;
    }

    private boolean ConnectToSecondaryContext(ODBCContext odbcDataContext)
    {
        LoggerI log = Log4jImp.getInstance();

        if (odbcDataContext == null)
        {
            log.error("ODBCAccess::ConnectToSecondaryContext Error getting DataSource");
            return false;
        }
        conn = odbcDataContext.getActiveConnection();
        if (conn == null)
        {
            log.error("ODBCAccess::ConnectToSecondaryContext No Connection available");
            return false;
        }
        return true;
    }

    /**
     * This procedure ConnectToDataSource takes ODBCDataSource object as a
     * parameter and opens a connection from its active data source.
     *
     * @param odbcDataSource
     * @return true if a connection was obtained
     */
    public boolean ConnectToDataSource(ODBCDataSource odbcDataSource)
    {
        LoggerI log = Log4jImp.getInstance();
        if (odbcDataSource == null)
        {
            log.error("ODBCAccess: Error getting DataSource");
            return false;
        }

        // No failover here, and no log on failure, unlike ConnectToContext.
        conn = odbcDataSource.getActiveConnection();
        if (conn == null)
        {
            return false;
        }
        return true;

    }

    /*
     * This procedure CreatePrepareStatement takes prepareStm parameter and
     * opens a PreparedStatement for it, closing the previous one.
     */
    public void CreatePrepareStatement(String prepareStm)
    {
        if (conn == null)
        {
            return;
        }
        // Closing first keeps only one PreparedStatement open; on prepare failure ps stays null,
        // so later SetField calls do nothing.
        closePStatement();

        try
        {
            ps = conn.prepareStatement(prepareStm);
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:CreatePrepareStatement CreatePrepareStatement[%s] ", prepareStm);
        }
    }

    /**
     * All SetField overloads silently do nothing without a prepared statement, and log rather than
     * throw on failure, so a missing parameter shows up only when the statement runs.
     */
    public void SetField(int index, String value)
    {
        if (ps == null)
        {
            return;
        }
        try
        {
            ps.setString(index, value);
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
        }
    }

    public void SetField(int index, int value)
    {
        if (ps == null)
        {
            return;
        }
        try
        {
            ps.setInt(index, value);
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
        }
    }

    public void SetField(int index, Long value)
    {
        if (ps == null)
        {
            return;
        }
        try
        {
            // Unboxing a null Long throws NullPointerException, which is not caught here; the
            // Double overload behaves the same.
            ps.setLong(index, value);
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
        }
    }

    public void SetField(int index, Double value)
    {
        if (ps == null)
        {
            return;
        }
        try
        {
            ps.setDouble(index, value);
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
        }
    }

    public void SetField(int index, InputStream file, int length)
    {
        if (ps == null)
        {
            return;
        }
        try
        {
            ps.setBinaryStream(index, file, length);
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
        }
    }

    /*
     * This procedure public void Disconnect() closes resultset, prepared
     * statement, connection and statement.
     */
    public void Disconnect()
    {
        // Result set and statements are closed before the connection that owns them.
        closeResultSet();
        closeStatement();
        closePStatement();
        closeConnection();
    }

    /*
	 * This procedure closes the current active connection
     */
    private void closeConnection()
    {
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                // Close failures are printed and the field is still cleared, so a later Disconnect
                // does not retry the close.
                e.printStackTrace();
            }
            conn = null;
        }
    }

    /*
	 * This procedure closes the current active ResultSet object
     */
    private void closeResultSet()
    {
        if (rst != null)
        {
            try
            {
                rst.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            rst = null;
        }
    }

    /*
	 * This procedure closes the current active Statement object
     */
    private void closeStatement()
    {
        if (stm != null)
        {
            try
            {
                stm.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            stm = null;
        }
    }

    /*
     * This procedure closes the current active PreparedStatement object
     */
    private void closePStatement()
    {
        if (ps != null)
        {
            try
            {
                ps.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            ps = null;
        }
    }

    /*
	 * This procedure InsertUpdate() executes the given insert or update query
	 * on a new Statement, closing the previous one first.
     */
    public int InsertUpdate(String query)
    {
        int result = -1;
        if (conn == null)
        {
            return -1;
        }
        // The previous Statement is closed without closing rst, so a ResultSet from Select(String)
        // is invalidated by this call.
        closeStatement();
        try
        {
            stm = conn.createStatement();
            try
            {
                // Returns the row count; -2 marks a constraint violation such as a duplicate key,
                // -1 any other failure or no connection.
                result = stm.executeUpdate(query);
            }
            catch (java.sql.SQLIntegrityConstraintViolationException sqle)
            {
                // constraint violation, e.g. a duplicate record
                result = -2;
            }
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", query);
        }
        return result;
    }

    /*
	 * This procedure InsertUpdate() executes the current PreparedStatement
	 * as an insert or update.
     */
    public int InsertUpdate()
    {
        int result = -1;
        if (conn == null)
        {
            return -1;
        }
        if (ps == null)
        {
            return -1;
        }
        try
        {
            try
            {
                result = ps.executeUpdate();
            }
            catch (java.sql.SQLIntegrityConstraintViolationException sqle)
            {
                // constraint violation, e.g. a duplicate record
                result = -2;
            }
        }
        catch (SQLException e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e, "EXCEPTION: ODBCAccess:InsertUpdate failed ");
        }
        return result;
    }

    /*
	 * This procedure Select(String query) takes the String query get the data
	 * from the data base as a ResultSet object after the statement executed.
     */
    public ResultSet Select(String query)
    {
        if (conn == null)
        {
            return null;
        }
        // Closing the statement also invalidates any ResultSet a caller still holds from an
        // earlier Select.
        closeResultSet();
        closeStatement();

        try
        {
            stm = conn.createStatement();
            rst = stm.executeQuery(query);
            return rst;
        }
        catch (Exception e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e,
                    "EXCEPTION: ODBCAccess:Select failed[%s] ", query);
        }
        return null;
    }

    /*
	 * This procedure Select() takes the prepared statement object and gets
	 * data as ResultSet data set and returns the resultset after the execution
	 * of the statement.
     */
    public ResultSet Select()
    {
        if (conn == null)
        {
            return null;
        }
        if (ps == null)
        {
            return null;
        }
        // The prepared statement is kept open so it can be executed again with new fields.
        closeResultSet();
        try
        {
            rst = ps.executeQuery();
            return rst;
        }
        catch (Exception e)
        {
            LoggerI log = Log4jImp.getInstance();
            log.exception(e, "EXCEPTION: ODBCAccess:Select failed ");
        }
        return null;
    }
}
