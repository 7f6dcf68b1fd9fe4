/*
 * Wraps one JDBC Connection together with at most one plain Statement, one PreparedStatement and
 * one ResultSet, so callers run SQL through this object instead of the JDBC API directly. A
 * connection arrives through setConnection or one of the Connect methods, and statements are then
 * opened on it. Opening a new object of one kind closes the previous one first, so a ResultSet
 * returned earlier stops working once the next query runs. Prepared work follows the order
 * CreatePrepareStatement, then SetField or SetNull, then InsertUpdate(), Select() or addBatch and
 * executeBatch. Except in execute, failures are logged and returned as null, false or negative
 * codes instead of being thrown.
 */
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

public class ODBCAccess
{
	private static LoggerI log = Log4jImp.getInstance();
    
    /**
     * Each of these fields holds at most one open object; the close helpers set them to null after
     * closing, and the null checks throughout read null as nothing open.
     */
    protected Connection  conn = null;
    protected Statement	stm = null;
    protected ResultSet   rst = null;
    protected PreparedStatement ps = null;
	
	/**
	 * Only setConnection sets this label; the Connect methods replace conn but leave the label
	 * unchanged.
	 */
	protected String connectedTo;
	
	public String getConnectedTo()
	{
		return connectedTo;
	}
    
    /**
     * Takes the given connection as it is and does not close a connection held before; Disconnect
     * will close this one.
     */
    public void setConnection(Connection conn, String name)
    {
    	this.conn = conn;
    	connectedTo = name;
    }

	/**
	 * Returns -1 both when there is no open connection and when the driver call throws.
	 */
	public int getTransactionIsolation() {
		try {
			if(conn == null || conn.isClosed() == true) {
				return -1;
			}
			return conn.getTransactionIsolation();
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:getTransactionIsolation ");
		}
		return -1;
	}

	public boolean setTransactionIsolation(int transIsolation) {
		try {
			if(conn == null || conn.isClosed() == true) {
				return false;
			}
			conn.setTransactionIsolation(transIsolation);
			return true;
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:setTransactionIsolation setTransactionIsolation[%s] ", transIsolation);
		}
		return false;
	}

	/**
	 * Returns true only after the driver accepted the new mode; a missing or closed connection
	 * gives false without logging.
	 */
	public boolean setAutoCommit(boolean autoCommit) {
		try {
			if(conn == null || conn.isClosed() == true) {
				return false;
			}
			conn.setAutoCommit(autoCommit);
			return true;
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:setAutoCommit setAutoCommit[%s] ", autoCommit);
		}
		return false;
	}

	/**
	 * The mode is returned as the text "true" or "false", or null when there is no open connection
	 * or the driver throws; commit and rollback rely on that null.
	 */
	public String getAutoCommit()
	{
		try {
			if(conn == null || conn.isClosed() == true) {
				return null;
			}
			return String.valueOf(conn.getAutoCommit());
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:getAutoCommit");
		}
		return null;
	}

	public boolean commit() {
		try {
			// Acts only in manual-commit mode: the call returns false when auto-commit is on, and
			// also when getAutoCommit gives null because the connection is missing, closed or
			// failing.
			if(getAutoCommit() == null || !getAutoCommit().equals("false"))
			{
				return false;
			}
			if(conn == null || conn.isClosed() == true) {
				log.error("ODBCAccess:commit The autoCommit state is [%s]", getAutoCommit());
				return false;
			}
			conn.commit();
			return true;
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:commit");
		}
		return false;
	}

	public boolean rollback() {
		try {
			// Uses the same gate as commit, so nothing is rolled back unless auto-commit reads
			// "false".
			if(getAutoCommit() == null || !getAutoCommit().equals("false"))
			{
				return false;
			}
			if(conn == null || conn.isClosed() == true) {
				log.error("ODBCAccess:rollback The autoCommit state is [%s]", getAutoCommit());
				return false;
			}
			conn.rollback();
			return true;
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:rollback");
		}
		return false;
	}

	/**
	 * When the context yields no connection, calls dataSourceFailed on it and then asks it exactly
	 * once more through ConnectToSecondaryContext; there is no loop, and any earlier conn is
	 * overwritten either way.
	 */
	public boolean ConnectToContext(ODBCContext dataSource)
    {
    	if(dataSource == null)
    	{
    		log.error("ODBCAccess: Error getting DataSource");
    		return false;
    	}
    	conn = dataSource.getActiveConnection();
		if(conn == null)
		{
			log.error("ODBCAccess::ConnectToContext Cannot access Context, Trying other connection");
			dataSource.dataSourceFailed();
			return ConnectToSecondaryContext(dataSource);
		}
		return true;
    }
    
	/**
	 * Runs only after a failed first attempt; if the second request also yields null, conn stays
	 * null and false is returned.
	 */
	private boolean ConnectToSecondaryContext(ODBCContext dataSource)
    {
    	if(dataSource == null)
    	{
    		log.error("ODBCAccess::ConnectToSecondaryContext Error getting DataSource");
    		return false;
    	}
    	conn = dataSource.getActiveConnection();
		if(conn == null)
		{
			log.error("ODBCAccess::ConnectToSecondaryContext No Connection available");
			return false;
		}
		return true;
    }
    
    /**
     * Unlike ConnectToContext, there is no second attempt here; a null connection just returns
     * false, without logging.
     */
    public boolean ConnectToDataSource(ODBCDataSource dataSource)
    {
    	if(dataSource == null)
    	{
    		log.error("ODBCAccess: Error getting DataSource");
    		return false;
    	}
    	conn = dataSource.getActiveConnection();
		if(conn == null)
		{
			return false;
		}
		return true;
    }

	/**
	 * The elapsed time is logged under "PS" even when preparation fails or no connection exists.
	 */
	public void CreatePrepareStatement(String theSqlStmt)
    {
		long start = DbLogUtil.startTimer();
		try {
			CreatePrepareStatementInternal(theSqlStmt);
		} finally {
			DbLogUtil.logQryElapsedTime("PS", null, theSqlStmt, start);
		}
    }
	
    
	public void CreatePrepareStatementInternal(String theSqlStmt)
    {
    	// Returning here skips closePStatement, so any earlier prepared statement stays in ps.
    	if(conn == null)
    		return;

    	// Closing the earlier statement discards its bound parameters and queued batch; if
    	// prepareStatement then throws, ps stays null and later SetField, InsertUpdate() and
    	// Select() calls do nothing or return error codes.
    	closePStatement();
		try
		{
			ps = conn.prepareStatement(theSqlStmt);    		
		} catch (SQLException ex) {
			Log4jImp.getInstance().exception(ex, "EXCEPTION: ODBCAccess:CreatePrepareStatement CreatePrepareStatement[%s] ", theSqlStmt);
		}
    }
    
    /**
     * theIndex is 1-based, as JDBC requires; with no prepared statement the value is dropped
     * without any log entry.
     */
    public void SetField(int theIndex, String theData)
    {
    	if(ps == null)
    		return;

		try
		{
			ps.setString(theIndex, theData);    		
		} catch (SQLException ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
    }
    
    public void SetField(int theIndex, int theData)
    {
    	if(ps == null)
    		return;

		try
		{
			ps.setInt(theIndex, theData);    		
		} catch (SQLException ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
    }

    
    /**
     * theData is unboxed for setLong, so a null Long throws a NullPointerException that this catch
     * does not handle; use SetNull to write SQL NULL.
     */
    public void SetField(int theIndex, Long theData)
    {
    	if(ps == null)
    		return;

		try
		{
			ps.setLong(theIndex, theData);    		
		} catch (SQLException ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
    }

    
    /**
     * Same unboxing rule as the Long overload: a null Double throws instead of binding NULL.
     */
    public void SetField(int theIndex, Double theData)
    {
    	if(ps == null)
    		return;

		try
		{
			ps.setDouble(theIndex, theData);    		
		} catch (SQLException ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
    }

    /**
     * theNumberSize is the number of bytes the driver reads from inputStream for this parameter.
     */
    public void SetField(int theIndex, InputStream inputStream, int theNumberSize)
    {
    	if(ps == null)
    		return;

		try
		{
			ps.setBinaryStream(theIndex, inputStream, theNumberSize);    		
		} catch (SQLException ex) {
			Log4jImp.getInstance().exception(ex, "EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ");
		}
    }


	/**
	 * The theTypeName overload is the JDBC form for user-defined and REF types; other columns can
	 * use the two-argument version below.
	 */
	public void SetNull(int theIndex, int theSqlType, String theTypeName)
    {
    	if(ps == null)
    		return;

		try
		{
			ps.setNull(theIndex, theSqlType, theTypeName);    		
		} catch (SQLException ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:setNull CreatePrepareStatement ");
		}
    }

	public void SetNull(int theIndex, int theSqlType)
    {
    	if(ps == null)
    		return;

		try
		{
			ps.setNull(theIndex, theSqlType);    		
		} catch (SQLException ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:setNull CreatePrepareStatement ");
		}
    }

	// Clean up and disconnect from the data base
	public void Disconnect()
    {
		// Closes the result set and statements before the connection; each close helper catches
		// its own SQLException, so the later steps still run.
		closeResultSet();
		closeStatement();
		closePStatement();
    	closeConnection();
    }
    
    /**
     * The field is set to null even when close throws, so the object then counts as disconnected.
     */
    private void closeConnection()
    {
    	if(conn != null)
    	{
    		try{
    			conn.close(); 
    		}catch(SQLException e){e.printStackTrace();
    		}
    		conn = null;
    	}
    }

    private void closeResultSet()
    {
    	if(rst != null)
    	{
    		try{
    			rst.close(); 
    		}catch(SQLException e){e.printStackTrace();
    		}
    		rst = null;
    	}
    }

    private void closeStatement()
    {
		if(stm != null)
		{
			try{
				stm.close(); 
			}catch(SQLException e){e.printStackTrace();
			}
			stm = null;
		}
    }

    private void closePStatement()
    {
		if(ps != null)
		{
			try{
				ps.close(); 
			}catch(SQLException e){e.printStackTrace();
			}
			ps = null;
		}
    }
    
    // Insert/Update the MySQL database
    // Returns the update count, -1 for general error (including constraint violations) and -3 for lock wait timeout
    public int InsertUpdate(String theSqlStmt)
    {
 		long start = DbLogUtil.startTimer();
		try {
			if(conn == null) {
				return -1;
			}
	
			// Closing the previous Statement also closes any ResultSet that Select(String)
			// returned through it, although rst still refers to it.
			closeStatement();
			stm = conn.createStatement();
			return stm.executeUpdate(theSqlStmt);
		} catch (SQLIntegrityConstraintViolationException icve) {
			// A constraint violation is only logged and ends in -1 below; this variant never
			// returns -2.
			log.exception(icve, "EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", theSqlStmt);
		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", theSqlStmt);
			// Lock timeouts are matched either by vendor code 1205 or by the message text, so a
			// timeout reported under another code still maps to -3.
			if (e != null && e.getErrorCode() == 1205) { // MySQL lock wait timeout error code
				return -3;
			}
			
			if (e != null && e.getMessage() != null && e.getMessage().toLowerCase().contains("lock wait timeout")) {
				return -3;
			}
		} finally {
			DbLogUtil.logQryElapsedTime("InsertUpdate", null, theSqlStmt, start);
		}
		return -1;
    }

    // Executes the prepared statement
    // Returns the update count, -1 for general error, -2 for unique constraint (record already exists) and -3 for lock wait timeout
    public int InsertUpdate()
    {
 		long start = DbLogUtil.startTimer();
		try {
			if(conn == null) {
				return -1;
			}
			if(ps == null) {
				return -1;
			}
			
			// Bound parameters stay on ps after running, so the same statement can be run again
			// after new SetField calls.
			return ps.executeUpdate();
		} catch (SQLIntegrityConstraintViolationException icve) {
			log.exception(icve, "EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", ps.toString());
			return -2;
		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: ODBCAccess:InsertUpdate failed[%s] ", ps.toString());
			if (e != null && e.getErrorCode() == 1205) { // MySQL lock wait timeout error code
				return -3;
			}
			
			if (e != null && e.getMessage() != null && e.getMessage().toLowerCase().contains("lock wait timeout")) {
				return -3;
			}
		} finally {
			// The statement text is logged in every case, including success; it is empty when no
			// statement was prepared.
			String failureStr = "";
			if (ps != null) failureStr = ps.toString();
			DbLogUtil.logQryElapsedTime("InsertUpdate", null, failureStr, start);
		}
		return -1;
    }
	/**
	 * Returns 1 on success and drops the per-command update counts; -1 means no connection, -2 no
	 * prepared statement, -4 an integrity violation, which is not logged, and -3 any other
	 * SQLException.
	 */
	public int executeBatch()
	{
		if(conn == null)
		{
			log.error("ODBCAccess:executeBatch The Connection is null. We cannot proceed.");
			return -1;
		}
		if(ps == null) {
			log.error("ODBCAccess:executeBatch The PreparedStament is null. We cannot proceed.");
			return -2;
		}

		try {
			ps.executeBatch();
			return 1;
		} catch (SQLIntegrityConstraintViolationException icve) {
			return -4;
		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: ODBCAccess:executeBatch encountered problems. Some or all commands in the batch could have not completed. ");
			return -3;
		}
	}

	/**
	 * Queues the parameters currently bound on ps as one batch row, so SetField calls for a row
	 * must come first and executeBatch afterwards; the codes -1, -2 and -3 mean the same as in
	 * executeBatch.
	 */
	public int addBatch() {
		if(conn == null) {
			log.error("ODBCAccess:addBatch The Connection is null. We cannot proceed.");
			return -1;
		}
		if(ps == null) {
			log.error("ODBCAccess:addBatch The PreparedStament is null. We cannot proceed.");
			return -2;
		}

		try {
			ps.addBatch();
			return 1;
		} catch (SQLException e) {
			log.exception(e, "EXCEPTION: ODBCAccess:addBatch encountered problems. ");
			return -3;
		}
	}

    /**
     * The returned ResultSet belongs to this object and stays valid only until the next Select,
     * InsertUpdate(String) or Disconnect; any exception, not only SQLException, yields null.
     */
    public ResultSet Select(String theSqlStmt)
    {
 		long start = DbLogUtil.startTimer();
		try {
			if(conn == null)
				return null;
	
			closeResultSet();
			closeStatement();
			stm = conn.createStatement();
			rst = stm.executeQuery(theSqlStmt);
			return rst;
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:Select failed[%s] ", theSqlStmt);
		} finally {
			DbLogUtil.logQryElapsedTime("Select", null, theSqlStmt, start);
		}
		return null;
    }
   

    protected ResultSet SelectInternal()
    {
    
    	if(conn == null)
    		return null;
        if(ps == null)
        {
        	return null;
        }
    	// Only the result set is closed here; ps is kept so the same query can run again with new
    	// parameters.
    	closeResultSet();
		try
		{
			rst = ps.executeQuery();
			return rst;
		} catch (Exception ex) {
			log.exception(ex, "EXCEPTION: ODBCAccess:Select failed ");
		}
		return null;
    }

    public ResultSet Select()
    {
		// The elapsed time and statement text are logged even when SelectInternal returns null.
		long start = DbLogUtil.startTimer();
		try {
			return SelectInternal();
		} finally {
			String failureStr = "";
			if (ps != null) failureStr = ps.toString();
			DbLogUtil.logQryElapsedTime("Select", null, failureStr, start);
		}
    }

	/**
	 * Execute a callback without closing the connection afterwards.
	 * Generally, an ODBCAccess object represents a dedicated Connection, not a connection pool.
	 * Thus, we want to keep the main connection open.
	 */
	public <T> T execute(ConnectionCallback<T> action) throws Exception {
		// Unlike the other methods, a missing connection is thrown as an exception here, and
		// anything thrown by the callback reaches the caller.
		if (this.conn == null) {
			throw new SQLException("Connection is not available");
		}

		// Create close-suppressing Connection proxy
		Connection ncToUse = new CloseSuppressingConnection(this.conn);
		return action.doInConnection(ncToUse);
	}
}
