package com.renbelio.HFNReports;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Turns the current row's id and name columns into {"id": ..., "name": ...}.
 */
final class IDNameRowMapper {
	private IDNameRowMapper() {
	}

	/**
	 * Reads from the row the cursor is on and does not move it. A SQL NULL id reads as 0. A null
	 * name is left out of the object, because org.json drops keys put with null.
	 */
	static JSONObject apply(ResultSet r) throws SQLException {
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", r.getLong("id"));
		lvJSON.put("name", r.getString("name"));
		return lvJSON;
	}
}
