/*
 * Loads every row of the adminreports table into AdminReport objects and returns their JSON forms
 * as a JSONArray. A connection is opened on RESTAPI.mODBCContext, the rows are read through a
 * prepared SELECT, and the connection is released in a finally block. Every path returns an array
 * and never null, so a failed connection or query looks like an empty or partial list to callers.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class AdminReportsManager
{

	public static JSONArray getAll()
	{
		LoggerI log = Log4jImp.getInstance();

		log.debug("getAll AdminReportsManager From Database");

		JSONArray lvArrayOfUsers = new JSONArray();

		ODBCAccess odbcAccess = new ODBCAccess();

		// A failed connection returns the empty array, which callers cannot tell apart from a
		// table with no rows.
		if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext))
		{
			return lvArrayOfUsers;
		}

		try
		{
			// Generate the SQL query string for the adminreports table.
			odbcAccess.CreatePrepareStatement("SELECT * FROM adminreports");

			// Make the select call and store the result in "r".
			ResultSet r = odbcAccess.Select();
			AdminReport lvReport = null;

			// Each row becomes one AdminReport, read column by column with getInt, getLong and
			// getString, so a SQL NULL in an int column comes back as 0.
			while (r.next())
			{
				lvReport = new AdminReport();

				lvReport.setId(r.getLong("id"));
				lvReport.setTemplateId(r.getInt("templateId"));
				lvReport.setName(r.getString("name"));
				lvReport.setFilterDateStart(r.getInt("filterDateStart"));
				lvReport.setFilterDateEnd(r.getInt("filterDateEnd"));
				lvReport.setFilterDataIntervals(r.getInt("filterDataIntervals"));
				lvReport.setFilterGroupId(r.getInt("filterGroupId"));
				lvReport.setFilterProfileId(r.getInt("filterProfileId"));
				lvReport.setFilterClusterId(r.getInt("filterClusterId"));
				lvReport.setFilterAttributes(r.getInt("filterAttributes"));
				lvReport.setFilterANI(r.getInt("filterANI"));
				// filterKeywords is read in its own try so that a missing or unreadable column
				// leaves the report with its initial value, and the row is still added.
				try
				{
					lvReport.setFilterKeyWord(r.getInt("filterKeywords"));
				}
				catch (Exception e)
				{
				}
				lvReport.setJsFileName(r.getString("jsFileName"));
				lvReport.setSectionName(r.getString("sectionName"));
				lvReport.setFilterMedia(r.getInt("filterMedia"));
				lvReport.setFilterProfiles(r.getInt("filterProfiles"));
				lvReport.setFilterGroups(r.getInt("filterGroups"));
				lvReport.setFilterClusters(r.getInt("filterClusters"));
				try
				{
					// dashboardEnabled is guarded the same way. An error here skips only this
					// field, not the row.
					lvReport.setDashboardsEnabled(r.getInt("dashboardEnabled"));
				}
				catch (Exception e)
				{
				}

				lvArrayOfUsers.put(lvReport.toJSON());
			}

		}
		catch (SQLException e)
		{
			// An SQLException part way through the loop returns the reports collected so far. For
			// example, a failure on the fourth row yields three entries.
			log.exception(e, "EXCEPTION: getAll  AdminReportsManager");
			return lvArrayOfUsers;
		}
		finally
		{
			// Runs after a successful connect on every path, including the return in the catch, so
			// the connection is always released.
			odbcAccess.Disconnect();
		}

		return lvArrayOfUsers;
	}
}
