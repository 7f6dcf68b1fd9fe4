/*
 * Builds a daily Excel report of responded social interactions for one tenant and, when
 * configured, emails it. rundaily works out a 24-hour window in the report's timezone. getItems
 * reads the matching socialitems rows and fills in display names from lookup maps, and
 * generateExcelDoc writes a title row, a blank details row, a column-name row and one row per item
 * to an .xlsx file. Each database method opens and closes its own ODBCAccess on
 * Reports.mODBCContext and returns whatever it has collected so far when a step fails. A run with
 * no matching rows still produces a file holding one placeholder item.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds no per-run state: each call to rundaily computes its window, file name and items afresh,
 * so one instance can serve several tenants in turn.
 */
public class InteractionOverviewReport {
    /**
     * Shadowed inside rundaily by a local of the same name built from the report's own timezone,
     * so this UTC zone does not shape the report window.
     */
    final DateTimeZone dtz = DateTimeZone.forID("UTC");
    LoggerI log = Log4jImp.getInstance();

    /**
     * currentDay is in epoch seconds, as is every time passed on to the query; the file is always
     * written and only optionally emailed.
     */
    public void rundaily(Long tenantId, Long currentDay, AutomatedReportsData report)
    {
        log.debug("",new Object[0]);
        log.debug(" InteractionOverviewReport ",new Object[0]);
        log.debug("",new Object[0]);

        DateTimeZone dtz = DateTimeZone.forID(report.getTimezone());

        // Multiplying by 1000 turns seconds into the milliseconds DateTime expects, and
        // withTimeAtStartOfDay snaps to local midnight of that day in the report's zone.
        DateTime dateBeingProcessed = new DateTime(currentDay*1000, dtz).withTimeAtStartOfDay();

        Long	lvEndtime		= dateBeingProcessed.getMillis()/1000;
        // The window is the 86400 seconds before that midnight. For example, a currentDay of
        // 1000000 gives an end of 950400 (midnight UTC when the zone is UTC) and a start of
        // 864000, which is the whole preceding day.
        Long	lvStartTime		= lvEndtime - (24*3600);

        String path = AutomatedReports.getInstance().getAutomatedReportsPath();

        // The millisecond timestamp in the name gives each run its own file under the reports
        // path, so a second run does not overwrite the first.
        String   filename = path+"/executiveTeamDaily"+System.currentTimeMillis()+".xlsx";
        log.debug(" path %s", filename);

        ArrayList<InteractionOverviewData> items = getItems(tenantId, lvStartTime, lvEndtime);
        // An empty list would leave the sheet with headers only, so one placeholder item is added
        // and becomes the single data row.
        if(items.isEmpty()){
            items.add(new InteractionOverviewData("No Items Availabe"));
        }

        generateExcelDoc(filename, items);

        // The attachment is always named dailyExcel.xlsx in the email, whatever timestamped name
        // the file has on disk.
        if(report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL)
        {
            log.debug("Preparing to send report by email", new Object[0]);
            Utilities.sendReportByEmail(report.getSmtpHost(),
                    report.getEmailAddress(),
                    report.getFromEmailAddress(),
                    report.getEmailSubject(),
                    report.getEmailBody(),
                    filename,
                    "Daily Excel Report",
                    "dailyExcel.xlsx",
                    report.getSmtpPort(),
                    report.getSmtpUsername(),
                    report.getSmtpPassword());

        }


    }

    /**
     * Returns an empty list if the connection fails. If the query fails part way, it returns the
     * rows read before the failure. Name fields come from maps rather than SQL joins.
     */
    private ArrayList<InteractionOverviewData> getItems(Long tenantId, Long startPeriod, Long endPeriod)
    {
        LoggerI							log = Log4jImp.getInstance();
        ArrayList<InteractionOverviewData>		lvRes = new ArrayList<InteractionOverviewData>();

        log.debug("tenantId[%s]:  getItems  startPeriod[%s] endPeriod[%s]",
                tenantId.toString(),
                startPeriod.toString(),
                endPeriod.toString());

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) { return lvRes; }

        try
        {
            // Each loader opens its own connection, so these lookups run before the main statement
            // is prepared on odbcAccess. Each map comes back empty, or partly filled, if its own
            // load fails.
            Map<Long, String> mapOfProfiles =  loadProfiles(tenantId);
            Map<Long, String> mapOfUsers =  loadUsers(tenantId);
            Map<Long, String> mapOfGroups =  Utilities.getGroupsProfiles(tenantId);
            Map<Long, String> mapOfDispositions =  loadDispositions(tenantId);
            Map<Long, String> mapOfMailAccounts =  loadMailAccounts(tenantId);

            // The leading tabs and the spacing inside the string do not affect SQL parsing. The
            // three durations are differences of stored times, worked out by the database in the
            // columns' own units.
            String lvQuery =    "\t\t\tSELECT " +
                    " socialitems.id as itemId, " +
                    " starttime, " +
                    " mediatype, " +
                    " profileId, " +
                    " dispositionId, " +
                    " assignedtime-starttime as queuetime, " +
                    " workedById, " +
                    " resDate-assignedtime \tas handletime, "+
                    "  resDate-starttime \tas resolutionTime "+
                    "  FROM socialitems " +
                    " WHERE socialitems.tenantId = ?" +
                    " AND  socialitems.profileId > -1" +
                    " AND  mediaType > 0" +
                    " AND  wasResponded = 1 " +
                    " AND workedById > 1" +
                    " AND datePublished BETWEEN ? AND ?";

            odbcAccess.CreatePrepareStatement(lvQuery);
            // Parameter positions follow the order of the three placeholders: tenant first, then
            // start and end of the window.
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startPeriod);
            odbcAccess.SetField(3, endPeriod);

            log.debug("tenantId[%s]:  getItems - query [%s]", tenantId.toString(), lvQuery);
            log.debug(" SD[%s] ED[%s]", startPeriod, endPeriod);

            ResultSet resultSet = odbcAccess.Select();

            while (resultSet.next())
            {
                InteractionOverviewData	lvItem = new InteractionOverviewData();
                try {
                    // getLong returns 0 for an SQL NULL, so a missing dispositionId is looked up
                    // under key 0. Any key absent from a map leaves that field null on the item.
                    lvItem.setDisposition(mapOfDispositions.get(resultSet.getLong("dispositionId")));
                    // The result set is read with "startTime" while the query selects "starttime".
                    // JDBC column labels match without regard to case.
                    lvItem.setStartTime(resultSet.getLong("startTime"));
                    lvItem.setQueueTime(resultSet.getLong("queuetime"));
                    lvItem.setHandleTime(resultSet.getLong("handletime"));
                    lvItem.setResolutionTime(resultSet.getLong("resolutionTime"));
                    lvItem.setItemid(resultSet.getString("itemId"));
                    lvItem.setMediaType(resultSet.getInt("mediatype"));
                    lvItem.setProfileId(resultSet.getString("profileId"));
                    // Groups, mail accounts and profile names are all keyed by the item's
                    // profileId, while the user name is keyed by workedById.
                    lvItem.setGroupName(mapOfGroups.get(resultSet.getLong("profileId")));
                    lvItem.setUserName(mapOfUsers.get(resultSet.getLong("workedById")));
                    lvItem.setEmail(mapOfMailAccounts.get(resultSet.getLong("profileId")));
                    lvItem.setProfileName(mapOfProfiles.get(resultSet.getLong("profileId")));

                    lvRes.add(lvItem);
                }catch (Exception e){
                    log.debug("Exception parsing item", new Object[0]);
                }

            }
        }

        catch (Exception e)
        {
            log.exception(e, "tenantId[%s]:  getAgentsOutreachedTotalsWithWotkingHours - EXCEPTION ", tenantId.toString());

        }

        finally
        {
            // Runs on success, on failure and on the early returns alike, so the connection opened
            // above is always released.
            odbcAccess.Disconnect();
        }

        log.debug("TOTAL ITEMS FOUND %s",lvRes.size());

        return lvRes;

    }

    /**
     * Maps profile id to profile name for one tenant. A row that fails to read is skipped
     * silently. When several rows share an id, HashMap.put keeps the last one read.
     */
    private Map<Long, String> loadProfiles(Long tenantId)
    {
        LoggerI		log		 = Log4jImp.getInstance();
        Map<Long, String> lvRes = new HashMap<Long, String>();
        log.debug("*LoadProfiles for tenantId %s", tenantId);

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) { return lvRes; }
        try
        {
            String	lvQuery =  "SELECT * FROM profiles WHERE tenantid = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet resultSet = odbcAccess.Select();

            while (resultSet.next())
            {
                try {
                    lvRes.put(resultSet.getLong("id"), resultSet.getString("name"));
                }catch (Exception e){

                }

            }
        }
        catch (Exception e)
        {
            // The finally block below still disconnects before this partial map is returned.
            return lvRes;

        }
        finally
        {
            odbcAccess.Disconnect();
        }
        return lvRes;
    }

    /**
     * Maps user id to "fname lname". String concatenation turns a NULL first or last name into the
     * text null, so a user with no last name reads as "Ann null".
     */
    private Map<Long, String> loadUsers(Long tenantId)
    {
        LoggerI		log		 = Log4jImp.getInstance();
        Map<Long, String> lvRes = new HashMap<Long, String>();
        log.debug("*loadUsers for tenantId %s", tenantId);

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) { return lvRes; }
        try
        {
            String	lvQuery =  "SELECT * FROM users WHERE tenantid = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet resultSet = odbcAccess.Select();

            while (resultSet.next())
            {
                try {
                    lvRes.put(resultSet.getLong("id"), resultSet.getString("fname")+" "+resultSet.getString("lname"));
                }catch (Exception e){

                }

            }
        }
        catch (Exception e)
        {
            return lvRes;

        }
        finally
        {
            odbcAccess.Disconnect();
        }
        return lvRes;
    }

    /**
     * Maps disposition id to its disposition text. The same empty or partial map rules apply as in
     * loadProfiles.
     */
    private Map<Long, String> loadDispositions(Long tenantId)
    {
        LoggerI		log		 = Log4jImp.getInstance();
        Map<Long, String> lvRes = new HashMap<Long, String>();
        log.debug("*loadDispositions for tenantId %s", tenantId);

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) { return lvRes; }
        try
        {
            String	lvQuery =  "SELECT * FROM dispositions WHERE tenantid = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet resultSet = odbcAccess.Select();

            while (resultSet.next())
            {
                try {
                    lvRes.put(resultSet.getLong("id"), resultSet.getString("disposition"));
                }catch (Exception e){

                }

            }
        }
        catch (Exception e)
        {
            return lvRes;

        }
        finally
        {
            odbcAccess.Disconnect();
        }
        return lvRes;
    }

    /**
     * Keyed by the account's profileId rather than its own id, so getItems can look up a reply
     * address by the item's profile. If several accounts share a profile, the last row read wins.
     */
    private Map<Long, String> loadMailAccounts(Long tenantId)
    {
        LoggerI		log		 = Log4jImp.getInstance();
        Map<Long, String> lvRes = new HashMap<Long, String>();
        log.debug("*loadMailAccounts for tenantId %s", tenantId);

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) { return lvRes; }
        try
        {
            String	lvQuery =  "SELECT * FROM mailaccounts WHERE tenantid = ?";
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet resultSet = odbcAccess.Select();

            while (resultSet.next())
            {
                try {
                    lvRes.put(resultSet.getLong("profileId"), resultSet.getString("replyEmailAddress"));
                }catch (Exception e){

                }

            }
        }
        catch (Exception e)
        {
            return lvRes;

        }
        finally
        {
            odbcAccess.Disconnect();
        }
        return lvRes;
    }

    /**
     * Fetches the same items with one joined query instead of separate lookup maps. Inner joins on
     * profiles and users drop any item without a matching profile or worker, while groups,
     * dispositions and mail accounts may come back null.
     */
    public ArrayList<InteractionOverviewData> getItemsOld(Long tenantId, Long startPeriod, Long endPeriod)
    {
        LoggerI							log = Log4jImp.getInstance();
        ArrayList<InteractionOverviewData>		lvRes = new ArrayList<InteractionOverviewData>();

        log.debug("tenantId[%s]:  getItems  startPeriod[%s] endPeriod[%s]",
                tenantId.toString(),
                startPeriod.toString(),
                endPeriod.toString());

        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) { return lvRes; }

        try
        {
            String lvQuery =
                    "\t\t\tSELECT " +
                            " socialitems.id as itemId, " +
                            " starttime, " +
                            " mediatype, " +
                            " socialitems.profileId, " +
                            " dispositionId, " +
                            " users.fname as fname, "+
                            " users.lname as lname, "+
                            " assignedtime-starttime as queuetime, "+
                            " profiles.name as profileName, " +
                            " groups.name as groupName, " +
                            " dispositions.disposition, " +
                            " mailaccounts.replyEmailAddress as email, " +
                            " resDate-starttime as handletime " +
                            "  FROM socialitems " +
                            " JOIN profiles on " +
                            "\t\t\t\tprofiles.id = socialitems.profileId "+
                            "JOIN users on " +
                            "\t\t\t\tusers.id = socialitems.workedById "+
                            " LEFT JOIN groups on " +
                            "\t\t\tprofiles.groupId = groups.id "+
                            " LEFT JOIN dispositions on " +
                            "\tdispositions.id = socialitems.dispositionId "+
                            " LEFT JOIN mailaccounts on " +
                            "\tmailaccounts.id = socialitems.profileId "+
                            " WHERE socialitems.tenantId = ?" +
                            " AND  socialitems.profileId > -1" +
                            " AND  mediaType > 0" +
                            " AND  wasResponded = 1 " +
                            " AND workedById > 1" +
                            " AND datePublished BETWEEN ? AND ?";

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startPeriod);
            odbcAccess.SetField(3, endPeriod);

            log.debug("tenantId[%s]:  getItems - query [%s]", tenantId.toString(), lvQuery);
            log.debug(" SD[%s] ED[%s]", startPeriod, endPeriod);

            ResultSet resultSet = odbcAccess.Select();

            while (resultSet.next())
            {
                InteractionOverviewData	lvItem = new InteractionOverviewData();
                lvItem.setDisposition(resultSet.getString("disposition"));
                lvItem.setStartTime(resultSet.getLong("startTime"));
                // Unlike getItems, handletime here is resDate-starttime and no resolution time is
                // set.
                lvItem.setQueueTime(resultSet.getLong("queuetime"));
                lvItem.setHandleTime(resultSet.getLong("handletime"));
                lvItem.setEmail(resultSet.getString("email"));
                lvItem.setGroupName(resultSet.getString("groupName"));
                lvItem.setItemid(resultSet.getString("itemId"));
                lvItem.setMediaType(resultSet.getInt("mediatype"));
                lvItem.setProfileId(resultSet.getString("profileId"));
                lvItem.setProfileName(resultSet.getString("profileName"));
                // There is no per-row try here, so one failing row sends control to the outer
                // catch and ends the whole read, keeping only the items added so far.
                lvItem.setUserName(resultSet.getString("fname")+" "+resultSet.getString("lname"));

                lvRes.add(lvItem);
            }
        }

        catch (Exception e)
        {
            log.exception(e, "tenantId[%s]:  getAgentsOutreachedTotalsWithWotkingHours - EXCEPTION ", tenantId.toString());

        }

        finally
        {
            odbcAccess.Disconnect();
        }

        log.debug("TOTAL ITEMS FOUND %s",lvRes.size());

        return lvRes;

    }

    /**
     * Returns true once the file is written and false if any step throws. The sheet layout is row
     * 0 title, row 1 details, row 2 column names, then data from row 3.
     */
    private boolean generateExcelDoc(String filename, ArrayList<InteractionOverviewData> items)
    {

        try {
            XSSFWorkbook workbook =  new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Report");

            log.debug("",new Object[0]);
            log.debug("Adding header", new Object[0]);
            createHeader(0, workbook, sheet,  getRowHeader());
            createDetailsHeader(1,workbook,sheet, getReportDetails(),10);
            log.debug("Adding info", new Object[0]);
            createDetailsHeader(2,workbook,sheet, getColumsDetails(),10);

            int rownum = 3;
            // One font and one style serve all data rows: a workbook holds at most 64000 styles.
            XSSFFont arialFont = workbook.createFont();
            arialFont.setBoldweight((short) 400);
            arialFont.setFontName("Arial");
            arialFont.setFontHeightInPoints((short)10);
            XSSFCellStyle style1 = workbook.createCellStyle();
            style1.setAlignment(((short) 1));
            style1.setFont(arialFont);
            for (InteractionOverviewData lvItem : items) {
                try {
                    // rownum is incremented before addRow runs, so an item that throws leaves a
                    // row number behind and the next item lands one row lower.
                    addRow(rownum++, style1, sheet, lvItem.getRowData());
                }catch (Exception e){
                    log.debug("Exception parsing one item...", new Object[0]);
                }

            }
            log.debug("adding autoSizeColumn", new Object[0]);
            // Fourteen columns are sized, matching the width of the three header rows that are
            // built from 14-element arrays.
            for(int i = 0; i < 14; i++) {
                workbook.getSheetAt(0).autoSizeColumn(i);
            }
            log.debug("printing", new Object[0]);
            // The stream targets the timestamped path from rundaily, and that path must already
            // exist on disk.
            FileOutputStream out = new FileOutputStream(new File(filename));
            workbook.write(out);
            out.close();
            return true;

        } catch (Exception e) {
            log.exception(e, "Exception creating xls file", new Object[0]);
            return false;
        }
    }


    /**
     * Each cell gets a newly created style and font. A 14-value header therefore adds 14 styles
     * and 14 fonts to the workbook, and the three header rows together add 42 of each.
     */
    private void createHeader(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, String[] values)
    {

        Row row = sheet.createRow(rowNumber);


        int cellnum = 0;
        for(String colData: values)
        {
            Cell cell = row.createCell(cellnum++);
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue(colData);

            XSSFCellStyle style1 = workbook.createCellStyle();
            style1.setAlignment(((short) 2));
            XSSFFont arialBoldFont = workbook.createFont();
            arialBoldFont.setBoldweight((short) 700);
            arialBoldFont.setFontName("Arial");
            arialBoldFont.setFontHeightInPoints((short)14);
            style1.setFont(arialBoldFont);
            style1.setFillPattern((short) 1);
            style1.setFillForegroundColor((short) 22);
            cell.setCellStyle(style1);
        }
    }

    /**
     * Works the same as createHeader except that the font size comes from the caller.
     * generateExcelDoc passes 10 for both the details row and the column-name row.
     */
    private void createDetailsHeader(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, String[] values, int fontSize)
    {

        Row row = sheet.createRow(rowNumber);


        int cellnum = 0;
        for(String colData: values)
        {
            Cell cell = row.createCell(cellnum++);
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue(colData);

            XSSFCellStyle style1 = workbook.createCellStyle();
            style1.setAlignment(((short) 2));
            XSSFFont arialBoldFont = workbook.createFont();
            arialBoldFont.setBoldweight((short) 700);
            arialBoldFont.setFontName("Arial");
            arialBoldFont.setFontHeightInPoints((short)fontSize);
            style1.setFont(arialBoldFont);
            style1.setFillPattern((short) 1);
            style1.setFillForegroundColor((short) 22);
            cell.setCellStyle(style1);
        }
    }

    /**
     * Every cell gets the data rows' one style. Values other than String, Integer, Long or Float
     * leave the cell styled but empty, and this includes null and Double.
     */
    private void addRow(int rowNumber, XSSFCellStyle style1, XSSFSheet sheet, Object[] values)
    {
        Row row = sheet.createRow(rowNumber);

        int cellnum = 0;

        for (Object obj : values) {

            // A cell is created and styled even when its value is skipped, so each later value
            // keeps its position under the matching column name.
            Cell cell = row.createCell(cellnum++);
            cell.setCellStyle(style1);

            if (obj instanceof String)
                cell.setCellValue((String) obj);
            else if (obj instanceof Integer)
                cell.setCellValue((Integer) obj);
            else if (obj instanceof Long)
                cell.setCellValue((Long) obj);
            else if (obj instanceof Float)
                cell.setCellValue((Float) obj);

        }
    }





    /**
     * Only the first cell holds text. The other 13 are empty strings, so the styled header fill
     * still spans all 14 columns.
     */
    public static String[] getRowHeader()
    {
        String[] row =  new String[14];

        row[0] 	= "Daily Interaction Summary";
        row[1] 	= "";
        row[2] 	= "";
        row[3] 	= "";
        row[4] 	= "";
        row[5] 	= "";
        row[6] 	= "";
        row[7] 	= "";
        row[8] 	= "";
        row[9] 	= "";
        row[10] 	= "";
        row[11] 	= "";
        row[12] 	= "";
        row[13] 	= "";
        return row;

    }

    /**
     * All 14 entries are empty, so row 1 shows as a band of header-styled blank cells.
     */
    public String[] getReportDetails()
    {
        String[] row =  new String[14];

        row[0] 	= "";
        row[1] 	= "";
        row[2] 	= "";
        row[3] 	= "";
        row[4] 	= "";
        row[5] 	= "";
        row[6] 	= "";
        row[7] 	= "";
        row[8] 	= "";
        row[9] 	= "";
        row[10] 	= "";
        row[11] 	= "";
        row[12] 	= "";
        row[13] 	= "";
        return row;
    }


    /**
     * Names the 14 report columns written in row 2. Their order is the only link between each name
     * and the column of values that getRowData places beneath it.
     */
    public static String[] getColumsDetails()
    {
        String[] row =  new String[14];


        row[0] 	= "Timestamp";
        row[1] 	= "Date (UTC)";
        row[2] 	= "Hour";
        row[3] 	= "Media Type";
        row[4] 	= "Interaction Type";
        row[5] 	= "Campaign";
        row[6] 	= "Agent";
        row[7] 	= "Skill";
        row[8] 	= "Disposition";
        row[9] 	= "Work Item Status";
        row[10] 	= "Email";
        row[11] 	= "Handle Time";
        row[12] 	= "Queue Time";
        row[13] 	= "Resolution Time";

        return row;

    }

    /**
     * Nine names, five fewer than the 14 columns that generateExcelDoc sizes. generateExcelDoc
     * writes getColumsDetails, not this array.
     */
    public static String[] getColumsDetailsOld()
    {
        String[] row =  new String[9];

        row[0] 	= "Date";
        row[1]	= "Media";
        row[2]	= "Profile Name";
        row[3]	= "User Name";
        row[4]	= "Group Name";
        row[5]	= "Disposition";
        row[6]	= "Email";
        row[7]	= "Handle Time";
        row[8]	= "Queue Time";



        return row;

    }




}
