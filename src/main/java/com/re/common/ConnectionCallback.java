package com.re.common;

import java.sql.Connection;

/**
 * An action run with the connection of an ODBCAccess (see ODBCAccess.execute).
 */
@FunctionalInterface
public interface ConnectionCallback<T> {

	/**
	 * The connection given here ignores close(). Any exception thrown passes out of
	 * ODBCAccess.execute unchanged.
	 */
	T doInConnection(Connection c) throws Exception;
}
