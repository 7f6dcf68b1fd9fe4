package com.re.common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Can be used to process a result set
 * 
 * This is an alternative to map since we may want to return something other than a list of objects
 * 
 */
public interface ResultSetProcessor {
	/**
	 * A processor that can be implemented as a lambda expression
	 * @param resultSet A result set positioned on the row to process
	 * @throws SQLException
	 */
	void process(ResultSet resultSet) throws SQLException;
}
