/*
 * Runs a background thread that, on each pass, selects the scheduled report rows that are due for
 * this server from the automatedreports table and generates them. Each pass calls
 * checkAutomatedReports for the daily, weekly, monthly and two-hour frequencies, in that order.
 * Each selected row goes to a per-frequency handler, which dispatches on the report id to a
 * generator class. An update method then stamps the row with the current day of month, week, month
 * or epoch-second time. That stamp stops the row from being selected again until its next period,
 * and serverId limits every select to rows assigned to this instance.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AutomatedReports extends Thread {

    /**
     * Read at the top of each pass. Because the field is volatile, a change made by another thread
     * is seen, and the loop ends after the current pass finishes.
     */
    private volatile boolean alive = true;
    private static AutomatedReports cInstance = null;
    /**
     * In run this queue only serves as a wait of up to ten seconds between passes; any value put
     * on it ends that wait early.
     */
    private BlockingQueue<Integer> mRequestQueue = new LinkedBlockingQueue<Integer>();
    private String automatedReportsPath = null;
    private String ftp_path = "";
    private String system_url = "https://social.company.example/SCIMDATA/";
    private String SOLRP_url = "http://10.10.110.202:8983/solr/collection1/select";
    private String base_url_client = "https://client.company.example";
    private String base_url_reports = "https://reports.company.example";
    private String base_url_social = "https://social.company.example";
    /**
     * Bound into every select in checkAutomatedReports, so a row is picked up only by an instance
     * whose serverId equals the row's serverId column.
     */
    private String serverId = "";

    /**
     * The instance is created on the first call and the same one is returned on every later call.
     * Its loop runs only once the caller starts the thread.
     */
    public static AutomatedReports getInstance() {
        if (cInstance == null) {
            cInstance = new AutomatedReports();
        }
        return cInstance;
    }

    /**
     * @return the SOLRP_url
     */
    public String getSOLRP_url() {
        return SOLRP_url;
    }

    /**
     * @param SOLRP_url the SOLRP_url to set
     */
    public void setSOLRP_url(String SOLRP_url) {
        this.SOLRP_url = SOLRP_url;
    }

    /**
     * @return the ftp_path
     */
    public String getFtp_path() {
        return ftp_path;
    }

    /**
     * @param ftp_path the ftp_path to set
     */
    public void setFtp_path(String ftp_path) {
        this.ftp_path = ftp_path;
    }

    /**
     * @return the system_url
     */
    public String getSystem_url() {
        return system_url;
    }

    /**
     * @param system_url the system_url to set
     */
    public void setSystem_url(String system_url) {
        this.system_url = system_url;
    }

    /**
     * @return the base_url
     */
    public String getBaseClient_url() {
        return base_url_client;
    }

    /**
     * @param base_url the base_url to set
     */
    public void setBaseClient_url(String base_url) {
        this.base_url_client = base_url;
    }

    /**
     * @return the base_url
     */
    public String getBaseReports_url() {
        return base_url_reports;
    }

    /**
     * @param base_url the base_url to set
     */
    public void setBaseReports_url(String base_url) {
        this.base_url_reports = base_url;
    }

    /**
     * @return the base_url
     */
    public String getBaseSocial_url() {
        return base_url_social;
    }

    /**
     * @param base_url the base_url to set
     */
    public void setBaseSocial_url(String base_url) {
        this.base_url_social = base_url;
    }

    public String getAutomatedReportsPath() {
        return this.automatedReportsPath;
    }

    public void setAutomatedReportsPath(String value) {
        this.automatedReportsPath = value;
    }

    /*
    @return the serverId
     */
    public final String getServerId() {
        return serverId;
    }

    /**
     * Sets the value of serverId.
     *
     * @param serverId Value to assign to serverId.
     */
    public final void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /*
        RUN THE AUTOMATED REPORTS EVERY 10 SECONDS
        READ ALL THE RECORDS FROM THE DATABASE AND RUNS THEM
     */
    @Override
    public void run() {

        LoggerI log = Log4jImp.getInstance();
        log.debug(" AutomatedReports Thread started...");
        log.debug("");
        try {
            while (alive) {
                // Blocks for up to ten seconds, or less if something is queued. The pass does not
                // read the returned id, so a timeout that returns null changes nothing.
                Integer lvRequestId = mRequestQueue.poll(10, TimeUnit.SECONDS);

                // One try covers all four frequencies. An exception escaping one handler skips the
                // remaining frequencies for this pass, and they are tried again after the next
                // wait.
                try {
                    List<AutomatedReportsData> lvReports = checkAutomatedReports(AutomatedReportsData.DATA_DAILY);
                    handleDailyReports(lvReports);

                    lvReports = checkAutomatedReports(AutomatedReportsData.DATA_WEEKLY);
                    handleWeeklyReports(lvReports);

                    lvReports = checkAutomatedReports(AutomatedReportsData.DATA_MONTHLY);
                    handleMonthlyReports(lvReports);

                    lvReports = checkAutomatedReports(AutomatedReportsData.DATA_2HOURS);
                    handle2HoursReport(lvReports);
                } catch (Exception e) {
                    log.exception(e, "EXCEPTION");
                }

            }
        } catch (Exception e) {
            // An InterruptedException from poll ends up here and ends the thread for good, because
            // failures inside a pass are caught by the inner catch.
            log.exception(e, "EXCEPTION::AutomatedReports ");
        }
    }

    /**
     * Passes milliseconds, and updateHourlyReports divides them by 1000 to store epoch seconds,
     * the unit that checkAutomatedReports compares against. The stamp is written even for report
     * ids that have no hourly generator.
     */
    public void handle2HoursReport(List<AutomatedReportsData> reports) {
        if (reports == null) {
            return;
        }

        for (AutomatedReportsData currentReport : reports) {
            handleByHour(currentReport);
            updateHourlyReports(currentReport.getId(), System.currentTimeMillis());
        }
    }

    private void handleDailyReports(List<AutomatedReportsData> reports) {
        if (reports == null) {
            return;
        }

        // handleDailyReport catches nothing, so a generator failure skips this row's stamp and all
        // rows after it. The unstamped row is selected again on the next pass.
        for (AutomatedReportsData currentReport : reports) {
            handleDailyReport(currentReport);
            updateDailyReports(currentReport.getId(), Utilities.getCurrentDayOfMonth());
        }
    }

    private void handleWeeklyReports(List<AutomatedReportsData> reports) {
        if (reports == null) {
            return;
        }

        for (AutomatedReportsData currentReport : reports) {
            // The week is read once per row and used for both the generator and the stamp, so the
            // stored week is the one that was generated, even if the week turns while earlier rows
            // run.
            int lvWeekOfYear = Utilities.getCurrentWeekOfYear();
            handleWeeklyReport(currentReport, lvWeekOfYear);
            updateWeeklyReports(currentReport.getId(), lvWeekOfYear);
        }
    }

    private void handleMonthlyReports(List<AutomatedReportsData> reports) {
        if (reports == null) {
            return;
        }

        for (AutomatedReportsData currentReport : reports) {
            // Read once per row so that the month generated and the month stamped always agree.
            int lvCurrentMonth = Utilities.getCurrentMonthOfYear();
            handleMonthlyReport(currentReport, lvCurrentMonth);
            updateMonthlyReports(currentReport.getId(), lvCurrentMonth);
        }
    }

    /**
     * Report ids 200, 205 and 206 have weekly generators; 201 and unknown ids do nothing but are
     * still marked as run by the caller. Exceptions are logged and rethrown, so the caller does
     * not record the week as done when generation failed.
     */
    private void handleWeeklyReport(AutomatedReportsData report, int weekOfyear) {
        if (report == null) {
            return;
        }

        LoggerI log = Log4jImp.getInstance();
        try {
            switch (report.getReportId()) {
                case 200:
                    TeamOverviewReport teamOverview = new TeamOverviewReport();
                    teamOverview.runWeekly(report.getTenantId(), weekOfyear, report);
                    break;
                case 201:
                    break;
                case 205:
                    CoxExecutiveReport coxReport = new CoxExecutiveReport();
                    coxReport.executiveWeekly(report.getTenantId(), weekOfyear, report);
                    break;
                case 206:
                    coxReport = new CoxExecutiveReport();
                    coxReport.managerWeekly(report.getTenantId(), weekOfyear, report);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::weekOfyear");
            throw new RuntimeException(e);
        }
    }

    /**
     * Same dispatch as the weekly case, per month; exceptions are logged and rethrown so the
     * caller does not mark the month done.
     */
    private void handleMonthlyReport(AutomatedReportsData report, int monthOfYear) {
        if (report == null) {
            return;
        }

        LoggerI log = Log4jImp.getInstance();
        log.debug("handleMonthlyReport with Id [%d] monthOfYear[%d] ", report.getReportId(), monthOfYear);
        try {
            switch (report.getReportId()) {
                case 200:
                    TeamOverviewReport teamOverview = new TeamOverviewReport();
                    teamOverview.runMonthly(report.getTenantId(), monthOfYear, report);
                    break;
                case 201:
                    break;
                case 205:
                    CoxExecutiveReport coxReport = new CoxExecutiveReport();
                    coxReport.executiveMonthly(report.getTenantId(), monthOfYear, report);
                    break;
                case 206:
                    coxReport = new CoxExecutiveReport();
                    coxReport.managerMonthly(report.getTenantId(), monthOfYear, report);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            log.exception(e, "EXCEPTION::monthOfYear");
            throw new RuntimeException(e);
        }
    }

    /**
     * Only report id 205 has an hourly generator, which gets the current time in epoch seconds;
     * every other id falls to default and does nothing.
     */
    private void handleByHour(AutomatedReportsData report) {
        if (report == null) {
            return;
        }

        switch (report.getReportId()) {
            case 205:
                CoxExecutiveReport coxReport = new CoxExecutiveReport();
                coxReport.executiveHourly(report.getTenantId(), System.currentTimeMillis() / 1000, report);
                break;
            default:
                break;

        }
    }

    /**
     * Each generator gets the current time in epoch seconds. Id 201 gets the row's ftpDirectory
     * and timezone instead of the whole record.
     */
    private void handleDailyReport(AutomatedReportsData report) {
        if (report == null) {
            return;
        }

        switch (report.getReportId()) {
            case 200:
                TeamOverviewReport teamOverview = new TeamOverviewReport();
                teamOverview.rundaily(report.getTenantId(), System.currentTimeMillis() / 1000, report);
                break;
            case 201:
                ProfileExecutiveSummaryReport phReport = new ProfileExecutiveSummaryReport();
                phReport.pizzaHutReport(report.getTenantId(), System.currentTimeMillis() / 1000, report.getFtpDirectory(), report.getTimezone());
                break;
            case 205:
                CoxExecutiveReport coxReport = new CoxExecutiveReport();
                coxReport.executiveDaily(report.getTenantId(), System.currentTimeMillis() / 1000, report);
                break;
            case 206:
                coxReport = new CoxExecutiveReport();
                coxReport.managerDaily(report.getTenantId(), System.currentTimeMillis() / 1000, report);
                // manager report also produces the interaction overview
            case 222:
                InteractionOverviewReport interactionOvRep = new InteractionOverviewReport();
                interactionOvRep.rundaily(report.getTenantId(), System.currentTimeMillis() / 1000, report);

            default:
                break;
        }
    }

    /**
     * Runs the id 201 generator for a fixed tenant, directory and timezone over a span of past
     * days, ending at today.
     */
    public void runPizzaHutFromDec4th() {
        ProfileExecutiveSummaryReport phReport = new ProfileExecutiveSummaryReport();
        Long now = System.currentTimeMillis() / 1000;

        long oneDay = 24 * 60 * 60;
        // i runs from 1 to 59, giving 59 calls. The first uses the current time and each later
        // call is 86,400 seconds earlier, so the third call uses now minus 172,800.
        for (int i = 1; i < 60; ++i) {
            phReport.pizzaHutReport(171, now, "c:/CUSTOMER_REPORTS/",
                    "America/Chicago");
            now = now - oneDay;
        }
    }

    public void runPizzaHutFromFeb18() {
        ProfileExecutiveSummaryReport phReport = new ProfileExecutiveSummaryReport();
        Long now = System.currentTimeMillis() / 1000;

        long oneDay = 24 * 60 * 60;
        // Three calls, at now, now minus 86,400 and now minus 172,800 seconds.
        for (int i = 1; i < 4; ++i) {
            phReport.pizzaHutReport(171, now, "c:/CUSTOMER_REPORTS_DEV/",
                    "America/Chicago");
            now = now - oneDay;
        }
    }

    /**
     * Returns null if the connection fails or any step throws; every handler treats null as
     * nothing to run. A statement is prepared only for the four frequency constants that run
     * passes in.
     */
    private List<AutomatedReportsData> checkAutomatedReports(int dataFrequency) {
        LoggerI log = Log4jImp.getInstance();
        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) {
                return null;
            }

            String lvQuery = "SELECT id,tenantId,reportId,reportName,dataFormat,sendType,ftpDirectory,emailAddress,dataFrequency, "
                    + "filterDateRangeStart,filterDateRangeEnd,filterDataIntervals,filterProfileId,filterGroupId,filterClusterId, "
                    + "filterAttributes,timezone,timezoneoffset,executetime,pdfScaling,pageWidth,pageHeight, "
                    + "smtpHost,smtpPort,fromEmailAddress,smtpUsername,smtpPassword,emailSubject, lastUpdatedHour, "
                    + "emailBody FROM automatedreports WHERE ";

            // For example, at now = 1,000,000 seconds the cutoff is 992,800. A row stamped at
            // 993,000 is skipped until now exceeds 1,000,200, that is, more than two hours after
            // its last run.
            if (dataFrequency == AutomatedReportsData.DATA_2HOURS) {
                long lvNow = System.currentTimeMillis() / 1000;
                long lastUpdatedHour = lvNow - (2 * 60 * 60);

                lvQuery = lvQuery + " dataFrequency = ? AND lastUpdatedHour < ? "
                        + " AND serverId = ?";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, AutomatedReportsData.DATA_2HOURS);
                odbcAccess.SetField(2, lastUpdatedHour);
                odbcAccess.SetField(3, serverId);
            }

            // A row is due when its stored day differs from today and its executetime hour has
            // already passed. For example, with executetime 6 on day 15, the row is selected from
            // hour 7 onward if lastUpdatedDay is 14. After updateDailyReports stores 15, it is not
            // selected again until day 16.
            if (dataFrequency == AutomatedReportsData.DATA_DAILY) {
                lvQuery = lvQuery + " dataFrequency = ? AND lastUpdatedDay != ? AND executetime < ? ";
                lvQuery = lvQuery + " "
                        + " AND serverId = ?";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, AutomatedReportsData.DATA_DAILY);
                odbcAccess.SetField(2, Utilities.getCurrentDayOfMonth());
                odbcAccess.SetField(3, Utilities.getCurrentHourOfDay());
                odbcAccess.SetField(4, serverId);
            }

            // Same rule as daily, with the week of the year as the period, so a weekly row runs in
            // the first pass after its hour has passed in a week it has not yet run.
            if (dataFrequency == AutomatedReportsData.DATA_WEEKLY) {
                lvQuery = lvQuery + " dataFrequency = ? AND lastUpdatedWeek != ? AND  executetime < ?  ";
                lvQuery = lvQuery + " "
                        + " AND serverId = ?";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, AutomatedReportsData.DATA_WEEKLY);
                odbcAccess.SetField(2, Utilities.getCurrentWeekOfYear());
                odbcAccess.SetField(3, Utilities.getCurrentHourOfDay());
                odbcAccess.SetField(4, serverId);
            }

            // Same rule again, keyed on the month of the year.
            if (dataFrequency == AutomatedReportsData.DATA_MONTHLY) {
                lvQuery = lvQuery + " dataFrequency = ? AND lastUpdatedMonth != ? AND  executetime < ? ";
                lvQuery = lvQuery + " "
                        + " AND serverId = ?";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1, AutomatedReportsData.DATA_MONTHLY);
                odbcAccess.SetField(2, Utilities.getCurrentMonthOfYear());
                odbcAccess.SetField(3, Utilities.getCurrentHourOfDay());
                odbcAccess.SetField(4, serverId);
            }

            List<AutomatedReportsData> lvReports = new LinkedList<AutomatedReportsData>();
            ResultSet r = odbcAccess.Select();
            while (r.next()) {
                log.debug("FOUND ONE REPORT ON FREQUENCY %s", dataFrequency);

                // Left null when the column is null or does not parse as a JSON array, so a bad
                // attributes value does not drop the row.
                JSONArray attributes = null;
                try {
                    attributes = new JSONArray(r.getString("filterAttributes"));
                } catch (Exception e) {
                    attributes = null;
                }

                String reportName = r.getString("reportName");

                long tenantId = r.getLong("tenantId");

                AutomatedReportsData automatedData = new AutomatedReportsData(
                        r.getString("id"),
                        tenantId,
                        r.getInt("executetime"),
                        r.getInt("reportId"),
                        reportName,
                        r.getInt("dataFormat"),
                        r.getInt("sendType"),
                        r.getString("ftpDirectory"),
                        r.getString("emailAddress"),
                        "jsFileName",
                        r.getInt("dataFrequency"),
                        r.getLong("filterDateRangeStart"),
                        r.getLong("filterDateRangeEnd"),
                        r.getInt("filterDataIntervals"),
                        r.getLong("filterGroupId"),
                        r.getLong("filterProfileId"),
                        r.getLong("filterClusterId"),
                        r.getString("timezone"),
                        r.getInt("timezoneoffset"),
                        attributes,
                        r.getDouble("pdfScaling"),
                        r.getString("pageHeight"),
                        r.getString("pageWidth"),
                        r.getString("smtpHost"),
                        r.getInt("smtpPort"),
                        r.getString("fromEmailAddress"),
                        r.getString("smtpUsername"),
                        r.getString("smtpPassword"),
                        r.getString("emailSubject"),
                        r.getString("emailBody"));

                lvReports.add(automatedData);
            }

            return lvReports;
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::checkDailyReports ");
            return null;
        } finally {
            // Runs on every exit, including the early return when the connection fails.
            odbcAccess.Disconnect();
        }
    }

    /**
     * A failed update is only logged. The row then keeps its old stamp and is selected again on
     * the next pass, so the report is generated again.
     */
    private void updateHourlyReports(String id, long currentTime) {
        LoggerI log = Log4jImp.getInstance();
        long lvTime = currentTime / 1000;
        log.debug("updateHourlyReports::reportId %s currentTime %s", id, lvTime);

        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) {
                return;
            }

            String lvQuery = "UPDATE automatedreports SET  lastUpdatedHour = ? WHERE id = ?  ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lvTime);
            odbcAccess.SetField(2, id);

            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::updateHourlyReports ");
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Stores the day of the month that the select compares against. The next selection happens
     * once the current day number differs from this value.
     */
    private void updateDailyReports(String id, int lastUpdatedDay) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("updateDailyReports::");

        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) {
                return;
            }

            String lvQuery = "UPDATE automatedreports set  lastUpdatedDay = ? WHERE id = ?  ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lastUpdatedDay);
            odbcAccess.SetField(2, id);

            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::updateDailyReports ");
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Stores the week of the year; the weekly select compares it with
     * Utilities.getCurrentWeekOfYear.
     */
    private void updateWeeklyReports(String id, int lastUpdatedWeek) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("updateWeeklyReports::");

        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) {
                return;
            }

            String lvQuery = "UPDATE automatedreports SET lastUpdatedWeek = ? WHERE id = ?  ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lastUpdatedWeek);
            odbcAccess.SetField(2, id);

            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::updateWeeklyReports ");
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Stores the month; the monthly select skips the row while this value equals the current
     * month.
     */
    private void updateMonthlyReports(String id, int lastUpdatedMonth) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("updateMonthlyReports::");

        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (!odbcAccess.ConnectToContext(Reports.mODBCContext)) {
                return;
            }

            String lvQuery = "UPDATE automatedreports set  lastUpdatedMonth = ? WHERE id = ?  ";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lastUpdatedMonth);
            odbcAccess.SetField(2, id);

            odbcAccess.InsertUpdate();
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::updateMonthlyReports ");
        } finally {
            odbcAccess.Disconnect();
        }
    }
}
