/*
 * Reads every row of the adminreports table, copies each column into an AdminReport and collects
 * the serialized reports into one JSONArray. The constructor is private and the only method is
 * static, so the class is used without instances. An SQLException is logged and the rows already
 * added are returned, so callers may get a partial array but never null.
 */
package com.renbelio.HFNReports;

import com.renbelio.adminconsole.AdminReport;
import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

final class AdminReportsManager {
    private AdminReportsManager() {
    }

    public static JSONArray getAll() {
        LoggerI log = Log4jImp.getInstance();
        log.debug("getAll AdminReportsManager From Database");

        JSONArray lvArrayOfUsers = new JSONArray();
        AdminReport lvReport = null;
        // Try-with-resources closes the database access object whether the loop finishes or an
        // SQLException is thrown.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            odbcAccess.CreatePrepareStatement("SELECT * FROM adminreports");
            ResultSet r = odbcAccess.Select();

            while (r.next()) {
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

                // Reading filterKeywords has its own try, so a failure on this one column, such as
                // an unknown column label, is logged and the row is still built from the other
                // fields.
                try {
                    lvReport.setFilterKeyWord(r.getInt("filterKeywords"));
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION");
                }


                lvReport.setJsFileName(r.getString("jsFileName"));
                lvReport.setSectionName(r.getString("sectionName"));
                lvReport.setFilterMedia(r.getInt("filterMedia"));
                lvReport.setFilterProfiles(r.getInt("filterProfiles"));
                lvReport.setFilterGroups(r.getInt("filterGroups"));
                lvReport.setFilterClusters(r.getInt("filterClusters"));
                // dashboardEnabled is read the same way: a failure leaves the setter uncalled, and
                // the report is still added to the array.
                try {
                    lvReport.setDashboardsEnabled(r.getInt("dashboardEnabled"));
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION");
                }
                // Each report is converted to JSON right away, so the array holds JSON objects
                // rather than AdminReport instances.
                lvArrayOfUsers.put(lvReport.toJSON());
            }
        } catch (SQLException e) {
            log.exception(e, "EXCEPTION: getAll  AdminReportsManager");
        }
        return lvArrayOfUsers;
    }

}
