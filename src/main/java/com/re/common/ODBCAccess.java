package com.re.common;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps one JDBC connection and keeps at most one plain Statement, one PreparedStatement and one
 * ResultSet open at a time. Creating a new one closes the one before it, so a ResultSet from an
 * earlier call becomes unusable. Most failures are logged and turned into null, false or negative
 * codes instead of exceptions.
 */
public class ODBCAccess implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger(ODBCAccess.class);

	protected Connection conn = null;
	protected Statement stm = null;
	protected ResultSet rst = null;
	protected PreparedStatement ps = null;

	protected String connectedTo;

	/**
	 * Empty constructor to allow inheritance without a requirement to call a proper
	 * constructor
	 */
	public ODBCAccess() {
	}

	/**
	 * Auto-commit is forced on, so callers that need transactions must call setAutoCommit(false)
	 * afterwards. A null connection throws NullPointerException here.
	 */
	public ODBCAccess(java.sql.Connection conn) throws SQLException {
		this.conn = conn;
		if (!this.conn.getAutoCommit()) {
			this.conn.setAutoCommit(true);
		}
	}

	public void setConnection(Connection conn, String name) {
		this.conn = conn;
		connectedTo = name;
	}

	/**
	 * Tries the context once, reports the failure to it, then asks the same context again; the
	 * second call relies on dataSourceFailed() switching the active connection.
	 */
	public boolean ConnectToContext(ODBCContext dataSource) {
		if (dataSource == null) {
			LOGGER.error("ODBCAccess: Error getting DataSource");
			return false;
		}
		conn = dataSource.getActiveConnection();
		if (conn == null) {
			LOGGER.error("ODBCAccess::ConnectToContext Cannot access Context, Trying other connection");
			dataSource.dataSourceFailed();
			return ConnectToSecondaryContext(dataSource);
		}
		return true;
	}

	private boolean ConnectToSecondaryContext(ODBCContext dataSource) {
		if (dataSource == null) {
			LOGGER.error("ODBCAccess::ConnectToSecondaryContext Error getting DataSource");
			return false;
		}
		conn = dataSource.getActiveConnection();
		if (conn == null) {
			LOGGER.error("ODBCAccess::ConnectToSecondaryContext No Connection available");
			return false;
		}
		return true;
	}

	public boolean ConnectToDataSource(ODBCDataSource dataSource) {
		if (dataSource == null) {
			LOGGER.error("ODBCAccess: Error getting DataSource");
			return false;
		}
		conn = dataSource.getActiveConnection();
		if (conn == null) {
			return false;
		}
		return true;
	}

	/**
	 * This method return the int value of the transaction isolation level
	 * 
	 * @return int with the info of the transaction isolation level:
	 *             TRANSACTION_READ_UNCOMMITTED(1); TRANSACTION_READ_COMMITTED(2);
	 *             TRANSACTION_REPEATABLE_READ(3); TRANSACTION_SERIALIZABLE(4); and
	 *             in case the connection is not valid it will return -1
	 */
	public int getTransactionIsolation() {
		try {
			if (conn == null || conn.isClosed()) {
				return -1;
			}
			// Returns -1 for both a missing connection and a failure, so callers cannot tell the
			// two apart.
			return conn.getTransactionIsolation();
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:getTransactionIsolation", e);
		}
		return -1;
	}

	/**
	 * With this method, it is possible to set the transaction isolation level. The
	 * method will receive an int parameter, one of these values:
	 * TRANSACTION_READ_UNCOMMITTED(1); TRANSACTION_READ_COMMITTED(2);
	 * TRANSACTION_REPEATABLE_READ(3); TRANSACTION_SERIALIZABLE(4)
	 * 
	 * @param transactionIsolation, an int with the level of the transaction
	 *                              isolation.
	 * @return true if the value passed on as parameter was accepted by the database
	 *         connection, false otherwise
	 */
	public boolean setTransactionIsolation(int transactionIsolation) {
		try {
			if (conn == null || conn.isClosed()) {
				return false;
			}
			conn.setTransactionIsolation(transactionIsolation);
			return true;
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:setTransactionIsolation setTransactionIsolation[{}] ",
					transactionIsolation, e);
			return false;
		}
	}

	/**
	 * When a value specified as true for auto commit, any changed made to the
	 * database will be persisted automatically.
	 * 
	 * @param autoCommitState, a boolean to set if the database should commit the
	 *                         changes automatically
	 * 
	 * @return true if the value was accepted by the database, false otherwise
	 */
	public boolean setAutoCommit(boolean autoCommitState) {
		try {
			if (conn == null || conn.isClosed()) {
				return false;
			}
			conn.setAutoCommit(autoCommitState);
			return true;
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:setAutoCommit setAutoCommit[{}] ", autoCommitState, e);
			return false;
		}
	}

	/**
	 * Returns the auto commit state of the database
	 * 
	 * @return The auto commit property with true or false if the auto commit is on
	 *         or off and null if there is an exception or the connection is off
	 */
	public String getAutoCommit() {
		try {
			if (conn == null || conn.isClosed()) {
				return null;
			}
			// Returns a String rather than a boolean so that null can signal a missing or failed
			// connection.
			return String.valueOf(conn.getAutoCommit());
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:getAutoCommit", e);
		}
		return null;
	}

	/**
	 * Commit the current changes if the auto commit is turned off
	 * 
	 * @return true if the commit was performed successfully, false otherwise.
	 */
	public boolean commit() {
		try {
			// Does nothing and returns false when auto-commit is on or unknown, because the driver
			// would reject a commit in auto-commit mode.
			if (getAutoCommit() != null && getAutoCommit().equals("false")) {
				// Only reached when getAutoCommit returned "false", which needs an open
				// connection, so this branch guards against the connection closing between the
				// checks.
				if (conn == null || conn.isClosed()) {
					LOGGER.error("ODBCAccess:commit The autoCommit state is [{}]", getAutoCommit());
					return false;
				}
				conn.commit();
				return true;
			}
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:commit", e);
		}
		return false;
	}

	/**
	 * rollback the changes since the last commit performed, if the auto commit is
	 * turned off
	 * 
	 * @return true if the rollback was performed successfully, false otherwise.
	 */
	public boolean rollback() {
		try {
			// Follows the same rule as commit: returns false without acting unless auto-commit is
			// off.
			if (getAutoCommit() != null && getAutoCommit().equals("false")) {
				if (conn == null || conn.isClosed()) {
					LOGGER.error("ODBCAccess:rollback The autoCommit state is [{}]", getAutoCommit());
					return false;
				}
				conn.rollback();
				return true;
			}
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:rollback", e);
		}
		return false;
	}

	/**
	 * Create the prepared statement and add it to the ps variable so that it can be
	 * used to set variables before execution.
	 * 
	 * @param prepareStm
	 * 
	 */
	public void CreatePrepareStatement(String prepareStm) {
		long elapsedTime = DbLogUtil.startTimer();
		try {
			CreatePrepareStatementInternal(prepareStm);
		} finally {
			// The timing is logged even when preparing fails, so that slow or failing prepares
			// still appear in the log.
			DbLogUtil.logQryElapsedTime("PS", null, prepareStm, elapsedTime);
		}
	}

	public void CreatePrepareStatementInternal(String prepareStm) {
		if (conn == null) {
			return;
		}

		// The previous prepared statement is closed first. On a prepare failure ps stays null, and
		// later SetField and execute calls then quietly do nothing or return error codes.
		closePStatement();

		try {
			ps = conn.prepareStatement(prepareStm);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:CreatePrepareStatement CreatePrepareStatement[{}] ", prepareStm, e);
		}
	}

	/**
	 * 
	 * Replace the {? , value} parameter with a String
	 * 
	 * @param index
	 * @param stringVal
	 */
	public void SetField(int index, String stringVal) {
		// Every SetField returns silently when no statement is prepared, so a failed prepare shows
		// up only in the log and as a failed execute.
		if (ps == null) {
			return;
		}
		try {
			ps.setString(index, stringVal);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ", e);
		}
	}

	/**
	 * 
	 * Replace the {? , value} parameter with a int
	 * 
	 * @param index
	 * @param intVal
	 */
	public void SetField(int index, int intVal) {
		if (ps == null) {
			return;
		}
		try {
			ps.setInt(index, intVal);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ", e);
		}
	}

	/**
	 * 
	 * Replace the {? , value} parameter with a long
	 * 
	 * @param index
	 * @param longVal
	 */
	public void SetField(int index, Long longVal) {
		if (ps == null) {
			return;
		}
		try {
			// Unboxing a null Long throws NullPointerException; use SetNull for a null value.
			ps.setLong(index, longVal);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ", e);
		}
	}

	/**
	 * 
	 * Replace the {? , value} parameter with a double
	 * 
	 * @param index
	 * @param doubleVal
	 */
	public void SetField(int index, Double doubleVal) {
		if (ps == null) {
			return;
		}
		try {
			// Unboxing a null Double throws NullPointerException, the same as for Long.
			ps.setDouble(index, doubleVal);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ", e);
		}
	}

	/**
	 * 
	 * Replace the {? , value} parameter with a boolean
	 * 
	 * @param index
	 * @param toBoolean
	 */
	public void SetField(int index, boolean toBoolean) {
		if (ps == null) {
			return;
		}
		try {
			ps.setBoolean(index,  toBoolean);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ", e);
		}
	}
	
	/**
	 * Replace the {? , value} parameter with the InputStream
	 * @param index
	 * @param binaryContent
	 * @param length
	 */
	public void SetField(int index, InputStream binaryContent, int length) {
		if (ps == null) {
			return;
		}
		try {
			ps.setBinaryStream(index, binaryContent, length);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:SetField CreatePrepareStatement ", e);
		}
	}
	
	public void SetNull(int index, int type, String stype) {
		if (ps == null) {
			return;
		}
		try {
			ps.setNull(index, type, stype);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:setNull CreatePrepareStatement ", e);
		}
	}
	
	public void SetNull(int index, int type) {
		if (ps == null) {
			return;
		}
		try {
			ps.setNull(index, type);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:setNull CreatePrepareStatement ", e);
		}
	}

	public void SetNull(int index) {
		if (ps == null) {
			return;
		}
		try {
			// Types.NULL is used when the caller gives no SQL type.
			ps.setNull(index, Types.NULL);
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:setNull CreatePrepareStatement ", e);
		}
	}

	/**
	 * Close the connection instance
	 */
	public void Disconnect() {
		// The ResultSet is closed before its statements, and the statements before the connection.
		// After this call the object holds no connection and every operation fails or returns
		// early.
		closeResultSet();
		closeStatement();
		closePStatement();
		closeConnection();
	}
	
	/**
	 * Calls Disconnect()
	 */
	@Override
	public void close() {
		Disconnect();
	}

	private void closeConnection() {
		if (conn != null) {
			try {
				// Closing a pooled connection returns it to the pool rather than ending it.
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			conn = null;
		}
	}

	private void closeResultSet() {
		if (rst != null) {
			try {
				rst.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			rst = null;
		}
	}

	private void closeStatement() {
		if (stm != null) {
			try {
				stm.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			stm = null;
		}
	}

	private void closePStatement() {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			ps = null;
		}
	}

	/**
	 * Execute a query string
	 * 
	 * @param queryString
	 * @return the number of rows inserted or updated, -1 if an exception
	 *         occurred, -3 if a lock wait timeout occurred
	 * 
	 */
	public int InsertUpdate(String queryString) {
		long elapsedTime = DbLogUtil.startTimer();
		int success = -1;
		try {

			if (conn == null) {
				return -1;
			}

			// Kill the previous open statement
			closeStatement();

			stm = conn.createStatement();

			success = stm.executeUpdate(queryString);
		} catch (SQLIntegrityConstraintViolationException sqle) {
			LOGGER.error("EXCEPTION: ODBCAccess:InsertUpdate failed[{}] ", queryString, sqle);
			return success;
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: ODBCAccess:InsertUpdate failed[{}] ", queryString, e);
			// 1205: lock wait timeout exceeded
			if (e != null && e.getErrorCode() == 1205) {
				return -3;
			}
			if (e != null && e.getMessage() != null && e.getMessage().toLowerCase().contains("lock wait timeout")) {
				return -3;
			}
		} finally {
			DbLogUtil.logQryElapsedTime("InsertUpdate", null, queryString, elapsedTime);
		}
		// Any other SQLException leaves success at -1.
		return success;

	}

	/**
	 * This method will execute the Query represented as a PreparedStatement on the
	 * add variable ps
	 * 
	 * @return the number of rows inserted or updated, and -1 if an exception
	 *         occurred,
	 * 		-2 if an integrity constraint violation occurred,
	 * 		-3 if a lock wait timeout occurred
	 * 
	 */
	public int InsertUpdate() {
		long elapsedTime = DbLogUtil.startTimer();
		int success = -1;
		try {

			if (conn == null) {
				return -1;
			}

			if (ps == null) {
				return -1;
			}

			success = ps.executeUpdate();

		} catch (SQLIntegrityConstraintViolationException sqle) {
			this.LOGGER.error("EXCEPTION: ODBCAccess:InsertUpdate failed[{}] ", ps, sqle);
			// -2 separates a duplicate or constraint violation from other failures, so callers can
			// treat it as "already exists".
			success = -2;
			return success;
		} catch (SQLException e) {
			this.LOGGER.error("EXCEPTION: ODBCAccess:InsertUpdate failed[{}] ", ps, e);
			// 1205: lock wait timeout exceeded
			if (e != null && e.getErrorCode() == 1205) {
				return -3;
			}
			if (e != null && e.getMessage() != null && e.getMessage().toLowerCase().contains("lock wait timeout")) {
				return -3;
			}
		} finally {
			String queryString = "";
			if (ps != null) {
				// The log shows the statement's toString, which some drivers render with the bound
				// values.
				queryString = ps.toString();
			}
			DbLogUtil.logQryElapsedTime("InsertUpdate", null, queryString, elapsedTime);
		}
		return success;

	}

	/**
	 * 
	 * @return 1 if success, <BR>
	 *         -1 if conn is null,<BR>
	 *         -2 if ps is null,<BR>
	 *         -3 if executeBatch fail,<BR>
	 *         -4 if there are integrity constraints violation.<BR>
	 */
	public int executeBatch() {
		if (conn == null) {
			LOGGER.error("ODBCAccess:executeBatch The Connection is null. We cannot proceed.");
			return -1;
		}
		if (ps == null) {
			LOGGER.error("ODBCAccess:executeBatch The PreparedStament is null. We cannot proceed.");
			return -2;
		}

		try {
			// The per-command update counts are dropped; success only means that no exception was
			// thrown.
			ps.executeBatch();
			return 1;
		} catch (SQLIntegrityConstraintViolationException sqle) {
			// A constraint violation inside the batch is not logged, and earlier commands in the
			// batch may already have been applied.
			return -4;
		} catch (SQLException e) {
			this.LOGGER.error(
					"EXCEPTION: ODBCAccess:executeBatch encountered problems. Some or all commands in the batch could have not completed. ",
					e);
			return -3;
		}
	}

	/**
	 * Call ps.addBatch() to add this batch to be performed on a future
	 * call of executeBatch()
	 * 
	 * @return 1 if success, <BR>
	 *         -1 if conn is null,<BR>
	 *         -2 if ps is null,<BR>
	 *         -3 if addBatch fail.<BR>
	 * 
	 */
	public int addBatch() {
		if (conn == null) {
			LOGGER.error("ODBCAccess:addBatch The Connection is null. We cannot proceed.");
			return -1;
		}
		if (ps == null) {
			LOGGER.error("ODBCAccess:addBatch The PreparedStament is null. We cannot proceed.");
			return -2;
		}

		try {
			ps.addBatch();
			return 1;
		} catch (SQLException e) {
			this.LOGGER.error("EXCEPTION: ODBCAccess:addBatch encountered problems.", e);
			return -3;
		}
	}

	/**
	 * Select the query string
	 * 
	 * @param queryString
	 * @return the result set, or null on failure
	 */
	public ResultSet Select(String queryString) {
		long elapsedTime = DbLogUtil.startTimer();
		try {

			if (conn == null) {
				return null;
			}

			// Kill the previous open statement
			closeResultSet();
			closeStatement();

			stm = conn.createStatement();

			rst = stm.executeQuery(queryString);

			return rst;

		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:Select failed[{}] ", queryString, e);
			return null;
		} finally {
			DbLogUtil.logQryElapsedTime("Select", null, queryString, elapsedTime);
		}
	}

	/** 
	 * Select the query prepared statement
	 * @return ResultSet
	 */
	protected ResultSet SelectInternal() {
		if (conn == null) {
			return null;
		}

		if (ps == null) {
			return null;
		}
		// Kill the previous open result set
		closeResultSet();
		
		try {

			rst = ps.executeQuery();
			return rst;

		} catch (Exception e) {
			LOGGER.error("EXCEPTION: ODBCAccess:Select failed ", e);
			return null;
		}
	}
	
	/** 
	 * Select this (wraps SelectInternal so we can call DbLogUtil.logQryElapsedTime)
	 * @return ResultSet
	 */
	public ResultSet Select() {
		long elapsedTime = DbLogUtil.startTimer();
		try {
			return SelectInternal();
		} finally {
			String queryString = "";
			if (ps != null) {
				queryString = ps.toString();
			}
			
			DbLogUtil.logQryElapsedTime("Select", null, queryString, elapsedTime);
		}

	}
	
	/**
	 * Execute an action with the connection; the connection handed to the action
	 * cannot be closed by it
	 *
	 * @param action the action to run
	 *
	 * @return result of the action
	 */
	public  <T> T execute(ConnectionCallback<T> action) throws Exception {
        if (conn == null) {
    			throw new SQLException("Connection is not available");
        }
        
        // The wrapper stops the action from closing the shared connection, which this object still
        // owns.
        return action.doInConnection(new CloseSuppressingConnection(conn));
	}	
	
	//////////////////////
	// Higher level methods
	
	public String getCatalog() throws SQLException {
		// Throws NullPointerException when there is no connection.
		return conn.getCatalog();
	}
	
	/**
	 * Only null, Double, Integer, Long and String are accepted. Any other type, including Boolean,
	 * throws SQLException so that the query does not run with an unbound parameter.
	 */
	public void SetObjectOrNull(int index, Object value) throws SQLException {
		if (value == null) {
			SetNull(index);
		} else if (value instanceof Double) {
			SetField(index, (Double) value);
		} else if (value instanceof Integer) {
			SetField(index, ((Integer) value).intValue());
		} else if (value instanceof Long) {
			SetField(index, (Long) value);
		} else if (value instanceof String) {
			SetField(index, (String) value);
		} else {
			throw new SQLException("Parameter #" + index + "(" + value + ") of a query has invalid type: " + value.getClass());
		}
	}
	
	private void setParams(Object... params ) throws SQLException {
		// JDBC parameter indexes start at 1, so params[0] binds to index 1. For example, three
		// params bind to indexes 1, 2 and 3.
		for (int i = 0; i < params.length; i++) {
			// Parameters start at 1, not 0
			SetObjectOrNull(i+1, params[i]);
		}
	}
	
	/**
	 * Never returns null. A failed prepare or select gives an empty list, just like a query with
	 * no rows.
	 */
	public <T> List<T> QueryForList(String sql, ResultSetMapper<T> resultSetMapper, Object... params) throws SQLException {
		CreatePrepareStatement(sql);
		setParams(params);
		
		List<T> result = new ArrayList<>();
		ResultSet resultSet = Select();
		if (resultSet != null) {
			while (resultSet.next()) {
				result.add(resultSetMapper.map(resultSet));
			}
		}
		return result;
	}

	/**
	 * Parameters are submitted to the query in order
	 * @return the number of rows affected
	 */
	public int InsertUpdate(String sql, Object... params) throws SQLException {
		CreatePrepareStatement(sql);
		setParams(params);
		
		// Returns the InsertUpdate() codes: -1, -2 or -3 on failure, not an exception.
		return InsertUpdate();
	}

	/**
	 * Return the first result, or null if no results
	 */
	public <T> T Query(String sql, ResultSetMapper<T> resultSetMapper, Object... params) throws SQLException {
		// Only the first row is mapped; any other rows are left unread in the open result set.
		CreatePrepareStatement(sql);
		setParams(params);

		ResultSet resultSet = Select();
		if (resultSet != null && resultSet.next()) {
			return resultSetMapper.map(resultSet);
		} else {
			return null;
		}
	}
	
	/**
	 * Process each result
	 */
	public void QueryAndProcess(String sql, ResultSetProcessor resultSetProcessor, Object... params) throws SQLException {
		CreatePrepareStatement(sql);
		setParams(params);

		ResultSet resultSet = Select();
		if (resultSet != null) {
			while (resultSet.next()) {
				resultSetProcessor.process(resultSet);
			}
		}
	}
	
	public Long getLastInsertId() throws SQLException {
		// last_insert_id() is tracked per connection in MySQL, so this must run on the same
		// connection as the insert. It replaces the prepared statement that the insert used.
		CreatePrepareStatement("select last_insert_id() as id");
		ResultSet resultSet = Select();
		if (resultSet != null && resultSet.next()) {
			return resultSet.getLong("id");
		} else {
			return null;
		}
	}
}
