package com.re.common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Can be used to map a result set onto an object
 * 
 */
@FunctionalInterface
public interface ResultSetMapper<T> {
	/**
	 * A mapper that can be implemented as a lambda expression
	 * @param resultSet A result set to map onto an object
	 * @return the object (of type T) that represents the resultSet
	 * @throws SQLException
	 */
	T map(ResultSet resultSet) throws SQLException;
}
