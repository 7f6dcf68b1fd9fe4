/*
 * Builds an Excel team report for one tenant over a daily, weekly or monthly window and can email
 * it. Each run method turns its input into a start and end in epoch seconds in the report's zone,
 * then calls three loaders in order. The first reloads the group, profile and agent lookup maps
 * and adds per-group, per-agent and per-profile item counts and durations into mMapOfGroupData;
 * the next two store snooze counts and status history on the Agent objects. generateExcelDoc then
 * writes one team sheet per group and one sheet per agent of each group into an XSSFWorkbook and
 * saves it as .xlsx. Loaders and sheet builders share all data through instance fields, so the
 * first loader must run before anything that reads the lookup maps.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.LoggerI;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;


/**
 * The loaders write the maps below and the sheet builders read them through instance fields, with
 * no locking, so the steps of one run share them and must run in sequence on one thread.
 */
public class TeamOverviewReport {
	
    /**
     * Holds one GeneralGroupData per group id, created the first time an outreach row's profile
     * points to that group. The shown code adds and updates entries but never removes or resets
     * them.
     */
    private Map<Long,GeneralGroupData> mMapOfGroupData                      = new HashMap<Long,GeneralGroupData>(); 
    /**
     * Id lookup tables that stay null until getAgentsOutreachedTotalsWithWotkingHours assigns them
     * from Utilities. The snooze and status loaders and every sheet builder read them, mostly
     * without a null check, so that loader has to run first.
     */
    private Map<Long,Group> mMapOfGroups                                    = null;
    private Map<Long,Profile> mMapOfProfiles                                = null;
    private Map<Long,Agent> mMapOfAgents                                    = null;
    /**
     * Fixed to UTC. The elapsed-time calculations use this field, while rundaily, runWeekly
     * and runMonthly use a local zone from the report.
     */
    final DateTimeZone dtz                                                  = DateTimeZone.forID("UTC");
    
    public void testClass(){
	               
    }
    
    
    /**
     * Reports on the 24 hours that end at the local midnight starting the day that contains
     * currentDay, which is given in epoch seconds. Unlike runWeekly, this method has no catch of
     * its own, so an exception outside the loaders' own try blocks, or from sending mail, reaches
     * the caller.
     */
    public void rundaily( Long tenantId,Long currentDay,AutomatedReportsData report)
	{
	    
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());
	    log.debug("");
	    log.debug(" ACME DAILY");
	    log.debug("");

	   DateTimeZone dtz = DateTimeZone.forID( report.getTimezone() );	
	   
	   // currentDay is scaled from seconds to milliseconds for Joda, then truncated to the start
	   // of that day in the report's zone. Example: any second during a local day D maps to D's
	   // midnight, which becomes the end of the window.
	   DateTime dateBeingProcessed  = new DateTime( ((Long)(long)currentDay) * 1000,dtz).withTimeAtStartOfDay();
	   Long lvEndtime               = (Long)(dateBeingProcessed.getMillis()/1000);
	   // The start is exactly 86400 seconds earlier, so the report covers the local day before the
	   // one containing currentDay, measured as a fixed 24 hours.
	   Long lvStartTime             = (Long)(lvEndtime - 86400); 
	   // The order matters: this first loader assigns mMapOfGroups, mMapOfProfiles and
	   // mMapOfAgents, which the snooze and status loaders need in order to map user ids to Agent
	   // objects.
	   getAgentsOutreachedTotalsWithWotkingHours(tenantId, lvStartTime,lvEndtime);
	   getAgentsSnoozedTotals(tenantId, lvStartTime,lvEndtime);
	   getAgentsStatuses(tenantId, lvStartTime,lvEndtime);
	   
	   String path      = AutomatedReports.getInstance().getAutomatedReportsPath();
	   // The name holds the current time in milliseconds, so runs started in different
	   // milliseconds write to different files in the reports directory.
	   String filename = path+"/acmeTeamDaily"+System.currentTimeMillis()+".xlsx";
	   // The date header is built from lvStartTime, so the sheet shows the day being reported
	   // rather than the day the report runs.
	   generateExcelDoc(lvStartTime,filename,lvEndtime, report.getTimezone(),AutomatedReportsData.DATA_DAILY);
	   
	   //if the report we are going to send is by email
	   if( report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL )
	   {
	       log.debug("Preparing to send report by email");
	       // The file is attached under the fixed name dailyExcel.xlsx whatever its timestamped
	       // name on disk is. Host, port, credentials, addresses, subject and body all come from
	       // the report settings.
	       Utilities.sendReportByEmail(report.getSmtpHost(),report.getEmailAddress(),report.getFromEmailAddress(),report.getEmailSubject(),report.getEmailBody(),filename,"Daily Excel Report","dailyExcel.xlsx",report.getSmtpPort(),report.getSmtpUsername(),report.getSmtpPassword());
	   }
	   
	}
    
    /**
     * Reports on the seven days before the Monday that starts week weekOfYear. The weekyear comes
     * from the current time in the report's zone. All the work sits in one try, so any exception
     * is logged and the report is neither finished nor sent.
     */
    public void runWeekly(Long tenantId,int weekOfYear,AutomatedReportsData report)
	{
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());
    	    log.debug("");
    	    log.debug(" ACME WEEKLY");
    	    log.debug("");
    	   
    	    try
    	    {
    	   
		   DateTimeZone dtz         = DateTimeZone.forID( report.getTimezone() );	
		   // Moves the current date to the first day of week weekOfYear, then takes local
		   // midnight. That midnight is the exclusive end of the window.
		   DateTime dateBeingProcessed    = new DateTime( dtz).withWeekOfWeekyear(weekOfYear).withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
		   // The Monday midnight in the report's zone, converted from milliseconds to epoch
		   // seconds, matching the seconds the database columns are compared in.
		   Long lvEndtime           = (Long)(dateBeingProcessed.getMillis()/1000);           
		   // The start is seven fixed 86400-second days back from that Monday. Example: weekOfYear
		   // 10 gives an end at the Monday of week 10 and a start at the Monday of week 9, so the
		   // report covers week 9.
		   Long lvStartTime         = (Long)(lvEndtime - (7* 86400));
	           getAgentsOutreachedTotalsWithWotkingHours(tenantId,lvStartTime,lvEndtime);
		   getAgentsSnoozedTotals(tenantId, lvStartTime,lvEndtime);
		   getAgentsStatuses(tenantId, lvStartTime,lvEndtime);
	           String path              = AutomatedReports.getInstance().getAutomatedReportsPath();
	           String filename = path+"/acmeTeamDaily"+System.currentTimeMillis()+".xlsx";
	           // DATA_WEEKLY selects the Weekly label for the date headers; the window bounds are
	           // passed exactly as computed above.
	           generateExcelDoc(lvStartTime,filename,lvEndtime, report.getTimezone(),AutomatedReportsData.DATA_WEEKLY);
		   
		   //if the report we are going to send is by email
		   if( report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL )
		   {
		       log.debug("Preparing to send report by email [%s]",filename);
		       // As in the daily run, the timestamped file on disk is attached under the fixed
		       // name weeklyExcel.xlsx.
		       Utilities.sendReportByEmail(report.getSmtpHost(),report.getEmailAddress(),report.getFromEmailAddress(),report.getEmailSubject(),report.getEmailBody(),filename,"Weekly Excel Report","weeklyExcel.xlsx",report.getSmtpPort(),report.getSmtpUsername(),report.getSmtpPassword());
		   }
		   
    	    }catch(Exception e)
    	    {
    		log.exception(e,"EXCEPTION weekly report"); 
    	    }
	}
    
    /**
     * Reports on the calendar month before monthOfYear in the report's zone, with the year taken
     * from the current year in that zone. There is no catch here, so an exception outside the
     * loaders' own try blocks reaches the caller.
     */
    public void runMonthly(Long tenantId,int monthOfYear,AutomatedReportsData report)
	{
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());
    	    log.debug("");
    	    log.debug(" ACME MONTHLY");
    	    log.debug("");
    		
    	  
		   int lvYear                          = Utilities.getCurrentYear(report.getTimezone());
		   // monthOfYear is 1-based, and subtracting one selects the month before it. Example:
		   // monthOfYear 3 reports on month 2 of the current year.
		   int lvMonth                         = monthOfYear-1;
		   
		   //before January wrap back to December of the previous year
		   if( lvMonth < 1)
		   {
		       // Example: monthOfYear 1 gives 0 above, which becomes month 12 of the previous
		       // year.
		       lvMonth  = 12;
		       lvYear--;
		   }
		   
		   // The month starts at midnight in the report's timezone.
		   DateTime dateBeingProcessed    = new DateTime(lvYear,lvMonth,1,0,0,0,DateTimeZone.forID( report.getTimezone() )).withTimeAtStartOfDay();
		   // The month length comes from Utilities.getDaysInMonth for this year and month in the
		   // report's zone, as a whole number of days.
		   int lvDaysInMonth       = Utilities.getDaysInMonth(lvYear,lvMonth, report.getTimezone());
		   Long lvStartTime         = (Long)((dateBeingProcessed.getMillis())/1000);      
		   // The end is the start plus that many 86400-second days. Example: a 30-day month gives
		   // an end 2592000 seconds after local midnight on the first day.
		   Long lvEndtime           = (Long)(lvStartTime + (lvDaysInMonth * 86400));
		   getAgentsOutreachedTotalsWithWotkingHours(tenantId,lvStartTime,lvEndtime);
		   getAgentsSnoozedTotals(tenantId, lvStartTime,lvEndtime);
		   getAgentsStatuses(tenantId, lvStartTime,lvEndtime);
		   
	           String path         = AutomatedReports.getInstance().getAutomatedReportsPath();
	           String filename = path+"/acmeTeamDaily"+System.currentTimeMillis()+".xlsx";		    
	           generateExcelDoc(lvStartTime, filename,lvEndtime,report.getTimezone(),AutomatedReportsData.DATA_MONTHLY);
	           
		       //if the report we are going to send is by email
		   if( report.getSendType() == AutomatedReportsData.SENT_TYPE_EMAIL )
		   {		        
		        log.debug("Preparing to send report by email file[%s]",filename);
		        // The attachment name and label are fixed strings, while the file on disk keeps
		        // its timestamped name.
		        Utilities.sendReportByEmail(report.getSmtpHost(),report.getEmailAddress(),report.getFromEmailAddress(),report.getEmailSubject(),report.getEmailBody(),filename,"Monthl Excel Report","monthlyExcel.xlsx",report.getSmtpPort(),report.getSmtpUsername(),report.getSmtpPassword());
		   }   
		    
	}
    
    /**
     * Writes the same per-group and per-agent totals that the sheets show to the debug log,
     * skipping groups and agents missing from the lookup maps. It reads mMapOfGroups and
     * mMapOfAgents without a null check, so it can only run after the outreach loader.
     */
    public void printTotals()
    {
	LoggerI log = (com.re.common.logger.Log4jImp.getInstance());
	if(  mMapOfGroupData == null )
  	{
  	    log.debug("printTotals:: NO DATA FOUND");    	    
  	    return;
  	}    	
	for (Map.Entry<Long, GeneralGroupData> currentGroupData : mMapOfGroupData.entrySet()) 
        {
	    GeneralGroupData groupData = currentGroupData.getValue();
	    // A group id can appear in the group data through a profile even when mMapOfGroups has no
	    // such group; those ids are logged and skipped.
	    Group group       = mMapOfGroups.get( groupData.getGroupId() );
	    
	    if( group  == null )
	    {
		log.debug("Unknown Group [%s]",groupData.getGroupId().toString());
		continue;
	    }
	    
	    log.debug("PRINT TOTALS FOR Group [%s]",group.getName());
	
        for (Map.Entry<Long, GeneralAgentData> currentAgentData : groupData.getAgentMap().entrySet()) 
        {
            GeneralAgentData agentData                  = currentAgentData.getValue();	    
            Agent agent = mMapOfAgents.get(agentData.getUserId());
            if( agent == null )
            {
                log.debug("GroupAgentTotals:: ERROR Invalid UserId "+agentData.getUserId());
                continue;
            }
            // lvTotal holds the summed handle time and lvTotalHandleTime holds the agent's average
            // handle time. The log line prints the average first.
            Long lvTotal                                    = agentData.getTotalHandleTime();
            Float lvTotalHandleTime                         = agentData.getTotalAverageHandleTime();
            
            
       	    // The snoozed count comes from the Agent, set by getAgentsSnoozedTotals, while the
       	    // other counts come from this group's per-agent data.
       	    log.debug("PRINT TOTALS FOR Group [%s] Agent[%s] total Assigned [%d] Closed[%d] Snoozed[%d] totalHandleTime[%s] total time[%s] total items[%d]",group.getName(),agent.getName(),agentData.getTotalAssignedItems(),agentData.getTotalClosedItems(),agent.getTotalSnoozed(),lvTotalHandleTime.toString(),lvTotal.toString(),agentData.getTotalItems());    	   
	    
        }   
        }   
    
    }
    
	
	/**
	 * Writes one "Team" sheet per group, then the agent sheets, then saves the whole workbook to
	 * fileName. Any exception is logged and no file is written.
	 */
	private void generateExcelDoc(Long startTime,String fileName,Long endTime,String timezone,int type)
	{
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());	    
	    try
	    {
	    	if(  mMapOfGroupData == null )
	    	{
	    		   log.debug("generateExcelDoc:: NO DATA FOUND");
	    		   return;
	    	}
	    	
	        log.debug("generateExcelDoc:: [%s] Number of groups [%d] type[%d]",fileName,mMapOfGroupData.size(),type);	        
		XSSFWorkbook workbook       = new XSSFWorkbook();
		
		
	        // First pass: one team sheet per group whose id is known in mMapOfGroups. HashMap
	        // iteration gives no fixed order, so the order of group sheets can differ between
	        // runs.
	        for (Map.Entry<Long, GeneralGroupData> currentGroupData : mMapOfGroupData.entrySet()) 
	        {
	            GeneralGroupData groupData  = currentGroupData.getValue();
	            Group group                 = mMapOfGroups.get( groupData.getGroupId() );
	            
	            // A sheet needs the group's name, so ids absent from mMapOfGroups are skipped here
	            // and again in generateAgentsSheets.
	            if( group  == null )
	            {
	        	log.debug("Unknown Group [%s]",groupData.getGroupId().toString());
	        	continue;
	            }
	    	
	    	    log.debug("Creating sheet for group [%s]",group.getName());
	    	   
	    	    // The name is made safe and unique, so two groups with the same name get separate
	    	    // sheets.
	    	    XSSFSheet sheet         = workbook.createSheet(uniqueSheetName(workbook,"Team "+group.getName()) );
		
		    // Row 0 holds the group name and row 1 the report date label. The row number is
		    // tracked here because these two header helpers return nothing.
		    int lvRowNumber         = 0;
	            createGroupNameHeader(lvRowNumber,workbook,sheet,group.getName());
	    	    
		    //the lvRowNumber will point now to the first row where data can be added
		    lvRowNumber++;
		    
	    	    //add the report date
		    createDateHeader(lvRowNumber,workbook,sheet,formatReportDate(startTime,timezone,type));
		    
		    
		    //leave some empty rows before the agent totals
	            lvRowNumber = 5;
	            
		    // Rows 2 to 4 stay empty. The agent table header goes at row 5, and the call returns
		    // the first row after its Group Totals row, or row 5 itself when the group has no
		    // agent map.
		    lvRowNumber = createGroupNameAgentTotalsHeader(lvRowNumber,workbook,sheet,groupData);
		    log.debug("Row Number after createGroupNameAgentTotalsHeader[%d]",lvRowNumber);
		    
	    	    // Three rows are added after each section, which leaves blank rows between tables.
	    	    // Example: with two agents the agent table uses rows 5 to 8 (header, two agents,
	    	    // totals) and returns 9, so the priority table starts at row 12.
	    	    lvRowNumber = lvRowNumber + 3;
		    
		    // The priority table is one header and three data rows, so it returns its start plus
		    // 4. In the running example, 12 gives 16 and the not-reviewed table is called with 19.
		    lvRowNumber = createGroupPriorityTotalsHeader(lvRowNumber,workbook,sheet,groupData);
		    log.debug("Row Number after createGroupPriorityTotalsHeader[%d]",lvRowNumber);	 
		    
		    lvRowNumber = lvRowNumber + 3;
		    // The not-reviewed table leaves its first row blank. From 19 it writes rows 20 and 21
		    // and returns 22, so the status table starts at 25.
		    lvRowNumber = createGroupNotReviewedTotalsHeader(lvRowNumber,workbook,sheet,groupData);
		    log.debug("Row Number after createGroupNotReviewedTotalsHeader[%d]",lvRowNumber);
		    
		    lvRowNumber = lvRowNumber + 3;
		    // This method returns nothing, so the status table is the last section on the team
		    // sheet.
		    createGroupWorkingHoursTotalsHeader(lvRowNumber,workbook,sheet);
		    // 27 matches the column count of the agent table, the widest section on a team sheet,
		    // so every used column is auto-sized.
		    int TOTAL_COLUMNS_SIZE  = 27;
		    for (int i=0;i<TOTAL_COLUMNS_SIZE;i++)
		    {
		    	// Auto-sizing runs after all rows exist because POI measures only the cells
		    	// present when it is called.
		    	sheet.autoSizeColumn(i);
		    }
		    
		    
		    log.debug("sheet created for group [%s]",group.getName());
	        }
	        
		// Second pass: agent sheets for every group are added after all team sheets, so the
		// workbook lists all team sheets first.
		for (Map.Entry<Long, GeneralGroupData> currentGroupData : mMapOfGroupData.entrySet()) 
		{
		    generateAgentsSheets( currentGroupData.getValue(),workbook,startTime,timezone,type);		    
		}
		  	
		FileOutputStream out    = new FileOutputStream(new File(fileName));
		workbook.write(out);
		out.close();
		
	    }catch(Exception e)
	    {
		log.exception(e,"EXCEPTION:: creating group totals");
	    }
	    
	}
	//columnheaders for Agents
	private void generateAgentsSheets(GeneralGroupData groupData, XSSFWorkbook workbook,Long startTime,String timezone, int type )
	{
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());	    
	    try
	    {
		// A null group or agent map means there is nothing to draw, so the method returns without
		// touching the workbook.
		if(  groupData == null ||  groupData.getAgentMap() == null )
	    	{
	    	    log.debug("generateAgentsSheets:: NO DATA FOUND");
	    	    return;
	    	}
	    		
		

		// The group is looked up here for its name in the log, but an unknown group also
		// suppresses the sheets of all its agents.
		Group group                 = mMapOfGroups.get( groupData.getGroupId() );
		    
		if( group  == null )
	        {
	    	    log.debug("generateAgentsSheets:: Unknown Group");
		    return;
	        }
		    	
		// An exception inside this loop ends the loop for this group only. The caller loops over
		// groups outside this try, so the next group still gets its agent sheets.
		Map<Long,GeneralAgentData> lvMapOfAgentData = groupData.getAgentMap();
		for (Map.Entry<Long, GeneralAgentData> currentAgentData : lvMapOfAgentData.entrySet()) 
		{
		    
		    GeneralAgentData agentData = currentAgentData.getValue();
		            
                    Agent agent = mMapOfAgents.get(agentData.getUserId());
                    // An agent id with no Agent in the lookup map gets no sheet, since its name is
                    // needed for both the sheet name and the header.
                    if( agent == null )
                    {
                	log.debug("generateAgentsSheets Unknow Agent "+agentData.getUserId());
		        continue;
                    }
                    
            	    log.debug("Creating sheet for Group [%s] Agent [%s]",group.getName(),agent.getName());
            	   
            	    // Sheet names are built from agent names, made safe and unique, so the same
            	    // agent in two groups, or two agents with the same name, get separate sheets.
            	    XSSFSheet sheet             = workbook.createSheet(uniqueSheetName(workbook,"Agent "+agent.getName()) );
            	    // Starting at row 0, createAgentSheet leaves row 0 empty, writes the name and
            	    // date on rows 1 and 2 and returns 3, so the profile table starts at row 6.
            	    int lvRowNumber             = 0;
            	    
            	    //start to create agent information 
            	    lvRowNumber                 = createAgentSheet(lvRowNumber,workbook,sheet,agent,agentData,startTime,timezone,type);
            	    
             	    lvRowNumber                 = lvRowNumber + 3;		    
		    // The profile table returns the row after its Total Snoozed value, or the row after
		    // its header when the agent or its profile data is missing.
		    lvRowNumber                 = createGroupAgentTotalsHeader(lvRowNumber,workbook,sheet,agentData);
		    lvRowNumber                 = lvRowNumber + 3;
		    lvRowNumber                 = createGroupAgentPriorityTotalsHeader(lvRowNumber,workbook,sheet,agentData);
		    // Two consecutive +3 steps leave several blank rows before the operational section.
		    // Example: two profiles from row 6 end with the snoozed value on row 12 and return 13.
		    // The priority table then runs from 16 to 19 and returns 20, so the operational
		    // section starts at 26.
		    lvRowNumber                 = lvRowNumber + 3;
             	    
		    lvRowNumber                 = lvRowNumber + 3;
		    // startTime and timezone are passed through, and the status change times in this
		    // section are formatted in the report's zone.
		    lvRowNumber                 = createGroupAgentOperationalData(lvRowNumber,workbook,sheet,agentData,startTime,timezone,AutomatedReportsData.OPERATIONAL);
		    // 17 columns are auto-sized, which covers the 8 columns the agent tables use.
		    int TOTAL_COLUMNS_SIZE      = 17;
		    for (int i=0;i<TOTAL_COLUMNS_SIZE;i++)
		    {
		    	sheet.autoSizeColumn(i);
		    }
		    
		    
		    log.debug("sheet created for Agent [%s]",agent.getName());
		    
	        
		}
		
	    }catch(Exception e)
	    {
		log.exception(e,"EXCEPTION:: creating agent sheets");
	    }
	    
	}
	
	
	/**
	 * Returns a sheet name the workbook does not have yet. WorkbookUtil.createSafeSheetName
	 * replaces characters Excel forbids in sheet names and cuts the name to 31 characters. On a
	 * clash the loop tries suffixes (2), (3) and so on until getSheet finds no sheet with that
	 * name. Example: a second "Team Support" becomes "Team Support (2)" and a third becomes "Team
	 * Support (3)".
	 */
	private String uniqueSheetName(XSSFWorkbook workbook, String name)
	{
	    String lvBase = WorkbookUtil.createSafeSheetName(name);
	    String lvName = lvBase;
	    for (int i = 2; workbook.getSheet(lvName) != null; i++)
	    {
		String lvSuffix = " ("+i+")";
		// The base is shortened so that the base plus the suffix still fits in 31 characters.
		// Example: a 31-character base with the 4-character suffix " (2)" is cut to 27 characters,
		// giving exactly 31.
		lvName = lvBase.substring(0, Math.min(lvBase.length(), 31 - lvSuffix.length())) + lvSuffix;
	    }
	    return lvName;
	}
	
	/**
	 * Writes the agent's name and then the report date label into column 0 of the two rows after
	 * rowNumber, leaving rowNumber itself empty, and returns rowNumber + 3 as the next free row.
	 */
	private int createAgentSheet(int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet,Agent agent,GeneralAgentData agentData,Long startTime,String timezone,int type )
	{ int lvLastRowNumber           = rowNumber;
	
	lvLastRowNumber    ++ ;	
    	Row row             = sheet.createRow( lvLastRowNumber ++ );		
		int cellnum         = 0;
		addDataCell(workbook,row,cellnum ++, agent.getName());
		
              row                 	= sheet.createRow( lvLastRowNumber ++ );		
              cellnum             	= 0;
	      // The label depends on the report type, so daily, weekly and monthly runs give Daily,
	      // Weekly or Monthly text, built from the window start.
	      addDataCell(workbook,row,cellnum ++, formatReportDate(startTime,timezone,type) );	      
	      
	      
	      return lvLastRowNumber;
	}
	
	/**
	 * Builds a four-row table by channel. Profile data is summed by matching each lowercased
	 * profile name against the substrings facebook, twitter, forum and customer, in that order. A
	 * profile whose name matches none of them, or that is missing from mMapOfProfiles, adds to no
	 * row. Returns the row after the last channel row, or the row after the header when the agent
	 * has no profile map.
	 */
	public int createAgentProfileData( int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet,Agent agent,GeneralAgentData agentData,Long startTime)
	{
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());	    
	    int lvLastRowNumber                     = rowNumber;

	    // Row rowNumber stays blank and the header goes on the next row.
	    lvLastRowNumber ++;
	    
	   
	    
	    try
	    {
		int TOTAL_COLUMNS                   = 7;
		String []   lvColumnNames           = new String [ TOTAL_COLUMNS ];
	
		
		    lvColumnNames[ 0 ]                  = "Profile";
		    lvColumnNames[ 1 ]                  = "Assigned";
		    lvColumnNames[ 2 ]                  = "APT";
		    lvColumnNames[ 3 ]                  = "ART";
		    lvColumnNames[ 4 ]                  = "AHT";
		    lvColumnNames[ 5 ]                  = "Snoozed";
		    lvColumnNames[ 6 ]                  = "Closed";		  
		    
		    Row row                             = sheet.createRow(  lvLastRowNumber ++  );
		    
		    for (int i=0;i<TOTAL_COLUMNS;i++)
		    {
		        org.apache.poi.ss.usermodel.Cell cell      = row.createCell(i);
			cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
			cell.setCellValue(lvColumnNames[i]);
			XSSFCellStyle style             = workbook.createCellStyle();
			
			if( i == 0 )
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			    
			} else
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_CENTER);					
			}
			style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
			cell.setCellStyle(style);
		    }
		    
		    Map<Long,GeneralProfileData> lvProfileData          = agentData.getProfileMap();
		    if( lvProfileData == null )
		    {
			log.debug("createAgentProfileData:: No Profile Data found for Agent");
			return lvLastRowNumber;		    	
		    }
		    
		    
		    int FBClosed                        = 0;
		    int FBTotalItems                    = 0;
		    long FBTotalTime 			= 0;
		    long FBTotalProgressTime 		= 0;
		    
		    int TWClosed                        = 0;
		    int TWTotalItems                    = 0;
		    long TWTotalTime 			= 0;
		    long TWTotalProgressTime 	        = 0;
		    
		    int FRClosed                        = 0;
		    int FRTotalItems                    = 0;
		    long FRTotalTime 			= 0;
		    long FRTotalProgressTime 	        = 0;
		    
		    int CCClosed                        = 0;
		    int CCTotalItems                    = 0;
		    long CCTotalTime 			= 0;
		    long CCTotalProgressTime 	        = 0;
		   
		    
		    for (Map.Entry<Long, GeneralProfileData> currentProfileData : lvProfileData.entrySet()) 
		    {
		        GeneralProfileData profileData               = currentProfileData.getValue();	    
			Profile profile                      = mMapOfProfiles.get(profileData.getProfileId());
		        if( profile  == null )
	                {
	                    continue;
	                }
		            
		        // The first matching substring decides the channel, so a name containing both
		        // facebook and forum counts only under the Facebook sums.
		        if( profile.getName().toLowerCase().contains("facebook") ) 
		        { 
		            FBClosed                +=  profileData.getTotalClosedItems();
		            FBTotalItems            +=  profileData.getTotalItems();
		            
		            FBTotalTime				+= profileData.getTotalHandleTime();
		            FBTotalProgressTime		+= profileData.getTotalProgressTime();
		            
		        }else  if( profile.getName().toLowerCase().contains("twitter") )
		        {
		            TWClosed                +=  profileData.getTotalClosedItems();
		            TWTotalItems            +=  profileData.getTotalItems();
		            
		            TWTotalTime				+= profileData.getTotalHandleTime();
		            TWTotalProgressTime		+= profileData.getTotalProgressTime();
		            
		        }else  if( profile.getName().toLowerCase().contains("forum") )
		        {
		            FRClosed                +=  profileData.getTotalClosedItems();
		            FRTotalItems            +=  profileData.getTotalItems();
		            
		            FRTotalTime				+= profileData.getTotalHandleTime();
		            FRTotalProgressTime		+= profileData.getTotalProgressTime();
		            
		        }else  if( profile.getName().toLowerCase().contains("customer") )
		        {
		            CCClosed                +=  profileData.getTotalClosedItems();
		            CCTotalItems            +=  profileData.getTotalItems();
		            
		            CCTotalTime				+= profileData.getTotalHandleTime();
		            CCTotalProgressTime		+= profileData.getTotalProgressTime();
		        }
		    }
		    
		    // Assigned is items not yet closed; APT, ART and AHT come from Utilities.getAverage
		    // over all items of the channel, with ART built from handle time minus progress time.
		    // Example: 10 items with 4 closed give 6 assigned.
		    int FBAssigned  = FBTotalItems - FBClosed;	  
		    float FBAHT     = Utilities.getAverage(FBTotalTime, FBTotalItems);			    
		    float FBART     = Utilities.getAverage((FBTotalTime - FBTotalProgressTime), FBTotalItems);			    
		    float FBAPT     = Utilities.getAverage(FBTotalProgressTime, FBTotalItems);
		    
		    int TWAssigned  = TWTotalItems - TWClosed;	  
		    float TWAHT     = Utilities.getAverage(TWTotalTime, TWTotalItems);			    
		    float TWART     = Utilities.getAverage((TWTotalTime - TWTotalProgressTime), TWTotalItems);			    
		    float TWAPT     = Utilities.getAverage(TWTotalProgressTime, TWTotalItems);
		    
		    int FRAssigned  = FRTotalItems - FRClosed;	  
		    float FRAHT     = Utilities.getAverage(FRTotalTime, FRTotalItems);			    
		    float FRART     = Utilities.getAverage((FRTotalTime - FRTotalProgressTime), FRTotalItems);			    
		    float FRAPT     = Utilities.getAverage(FRTotalProgressTime, FRTotalItems);
		    
		    int CCAssigned  = CCTotalItems - CCClosed;	  
		    float CCAHT     = Utilities.getAverage(CCTotalTime, CCTotalItems);			    
		    float CCART     = Utilities.getAverage((CCTotalTime - CCTotalProgressTime), CCTotalItems);			    
		    float CCAPT     = Utilities.getAverage(CCTotalProgressTime, CCTotalItems);				    
		    
		    // Rows are written in the order Facebook, Twitter, Customer Care, Forums, which
		    // differs from the matching order above. The Snoozed column holds 0 in every row.
		    row                 = sheet.createRow(lvLastRowNumber ++);
		    int cellNum         = 0;
		  	//add the row data
		    addDataCell(workbook,row,cellNum++,"Facebook");
		    addDataCell(workbook,row,cellNum++,FBAssigned);
		    addDataCell(workbook,row,cellNum++,FBAPT);
		    addDataCell(workbook,row,cellNum++,FBART);
		    addDataCell(workbook,row,cellNum++,FBAHT);
		    addDataCell(workbook,row,cellNum++,0);
		    addDataCell(workbook,row,cellNum++,FBClosed);
		    
		    
		    cellNum            = 0;
		    row                = sheet.createRow(lvLastRowNumber ++);
		    addDataCell(workbook,row,cellNum++,"Twitter");
		    addDataCell(workbook,row,cellNum++,TWAssigned);
		    addDataCell(workbook,row,cellNum++,TWAPT);
		    addDataCell(workbook,row,cellNum++,TWART);
		    addDataCell(workbook,row,cellNum++,TWAHT);
		    addDataCell(workbook,row,cellNum++,0);
		    addDataCell(workbook,row,cellNum++,TWClosed);
		    
		    
		    cellNum            = 0;
		    row                = sheet.createRow(lvLastRowNumber ++);
		    addDataCell(workbook,row,cellNum++,"Customer Care");	    
		    addDataCell(workbook,row,cellNum++,CCAssigned);
		    addDataCell(workbook,row,cellNum++,CCAPT);
		    addDataCell(workbook,row,cellNum++,CCART);
		    addDataCell(workbook,row,cellNum++,CCAHT);
		    addDataCell(workbook,row,cellNum++,0);
		    addDataCell(workbook,row,cellNum++,CCClosed);
		    
		    
		    cellNum            = 0;
		    row                = sheet.createRow(lvLastRowNumber ++);
		    addDataCell(workbook,row,cellNum++,"Forums");
		    addDataCell(workbook,row,cellNum++,FRAssigned);
		    addDataCell(workbook,row,cellNum++,FRAPT);
		    addDataCell(workbook,row,cellNum++,FRART);
		    addDataCell(workbook,row,cellNum++,FRAHT);
		    addDataCell(workbook,row,cellNum++,0);
		    addDataCell(workbook,row,cellNum++,FRClosed);
		    
	    }catch(Exception e)
	    {
		log.exception(e,"EXCEPTION:: createAgentProfileData");
	    }
	    
	    return lvLastRowNumber;
	}
	
	/**
	 * Writes groupName into a grey, left-aligned cell in column 0 of rowNumber. The incremented
	 * row number is not returned, so the caller tracks the rows itself.
	 */
	private void createGroupNameHeader(int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet,String groupName )
	{
	    int lvLastRowNumber                 = rowNumber;
	    
	    
	    	Row row             = sheet.createRow(lvLastRowNumber ++);
		
		int cellnum         = 0;
		
		org.apache.poi.ss.usermodel.Cell cell      = row.createCell(cellnum++);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue(groupName);
		XSSFCellStyle style       = workbook.createCellStyle();
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		
		cell.setCellStyle(style);
	}
	
	/**
	 * Writes the same grey, left-aligned label cell as the group name header, on rowNumber itself.
	 */
	private void createDateHeader(int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet,String dateString )
	{
	    int lvLastRowNumber                 = rowNumber;
	    
	    
	    	Row row             = sheet.createRow(lvLastRowNumber);
		
		int cellnum         = 0;
		
		org.apache.poi.ss.usermodel.Cell cell      = row.createCell(cellnum++);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue(dateString);
		
		XSSFCellStyle style           = workbook.createCellStyle();
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		
		cell.setCellStyle(style);
	}
	
	/**
	 * Builds a date label from epoch seconds in the given zone; an unrecognised zone id makes
	 * TimeZone fall back to GMT. Calendar months start at 0, so 1 is added to the month. A type
	 * that matches none of the four constants returns null.
	 */
	public static  String formatReportDate(Long startTime,String timezone, int type)
	{
	    TimeZone tz               = TimeZone.getTimeZone( timezone );
	    Calendar  date            = GregorianCalendar.getInstance(tz);
	    
	    // 30000 seconds are added while the value is still in seconds, and the sum is then scaled
	    // to milliseconds. Example: a start at local midnight becomes 08:20 on the same day, so
	    // the day shown is still the start day.
	    date.setTimeInMillis((startTime+30000L)*1000L);
	    
	    Integer day               = date.get(Calendar.DAY_OF_MONTH);
	    Integer month             = date.get(Calendar.MONTH);
	    int year                  = date.get(Calendar.YEAR);
	    
	    int lvHour                  = date.get(Calendar.HOUR_OF_DAY);
	    int lvMin                   = date.get(Calendar.MINUTE);
	    
	    String formatReport            = null;
	    
	    if( type  == AutomatedReportsData.DATA_DAILY )
	    {
		formatReport               	= "Daily: "+day+"."+(month+1)+"." + year;		
	    }
	    if( type  == AutomatedReportsData.DATA_WEEKLY )
	    {
		formatReport               	= "Weekly:  "+day+"."+(month+1)+"." + year;
	    }	
	    if( type  == AutomatedReportsData.DATA_MONTHLY )
	    {
		// Monthly labels leave out the day, so only the month and year of the shifted start
		// appear.
		formatReport               	= "Monthly:  "+(month+1)+"." + year;
	    }
	    
	    if( type  == AutomatedReportsData.OPERATIONAL )
	    {
		// Hours and minutes below 10 get a leading zero, so 9 hours and 5 minutes prints as 09:05.
		// Day and month are not padded.
		formatReport               	= day+"."+(month+1)+" - "+((lvHour<10) ? "0" : "")+lvHour+":"+((lvMin<10) ? "0" : "")+lvMin;
	    }
	    
	    return formatReport;
	}
	
	/**
	 * Gives the same day.month - HH:MM label as the OPERATIONAL case of formatReportDate, but from
	 * the unshifted instant, so the time shown is the change's own time in the zone.
	 */
	public static  String formatReportDateForOperational(Long startTime,String timezone)
	{
	    TimeZone tz               = TimeZone.getTimeZone( timezone );
	    Calendar  date            = GregorianCalendar.getInstance(tz);
	    
	    // startTime is in seconds. The product is computed in long arithmetic after unboxing, so
	    // it does not overflow for large second values.
	    date.setTimeInMillis(startTime*1000);
	    
	    Integer day               = date.get(Calendar.DAY_OF_MONTH);
	    Integer month             = date.get(Calendar.MONTH);
	    int lvHour                = date.get(Calendar.HOUR_OF_DAY);
	    int lvMin                 = date.get(Calendar.MINUTE);
	    
	    String formatReport       = null;
	    
	    formatReport               	= day+"."+(month+1)+" - "+((lvHour<10) ? "0" : "")+lvHour+":"+((lvMin<10) ? "0" : "")+lvMin;
	    
	    return formatReport;
	}
	
	/**
	 * Writes the 27-column agent table of a team sheet: a header at rowNumber, one row per known
	 * agent, then a Group Totals row. Per-channel figures come from summing the agent's profile
	 * data by profile-name substring, while the Total columns come from the agent's own totals.
	 * Returns the row after Group Totals, or rowNumber when the group has no agent map. On an
	 * exception it logs and returns the row reached so far.
	 */
	private int createGroupNameAgentTotalsHeader(int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet, GeneralGroupData groupData )
	{
	    int lvLastRowNumber             = rowNumber;
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());	    
	    
	    try
	    {
		int TOTAL_COLUMNS   = 27;
		String [] lvColumnNames = new String [TOTAL_COLUMNS];
		
		lvColumnNames[0] 		= "Agent";
		lvColumnNames[1] 		= "FB Assigned";	
		lvColumnNames[2] 		= "FB Closed";	
		lvColumnNames[3] 		= "FB Closed SPAM";	
		lvColumnNames[4] 		= "FB Closed No SPAM";	
		lvColumnNames[5] 		= "FB AHT";
		
		lvColumnNames[6] 		= "TW Assigned";
		lvColumnNames[7] 		= "TW Closed";
		lvColumnNames[8] 		= "TW Closed SPAM";	
		lvColumnNames[9] 		= "TW Closed No SPAM";	
		lvColumnNames[10] 		= "TW AHT";
		
		lvColumnNames[11] 		= "FR Assigned";
		lvColumnNames[12] 		= "FR Closed";	
		lvColumnNames[13] 		= "FR Closed SPAM";	
		lvColumnNames[14] 		= "FR Closed No SPAM";	
		lvColumnNames[15] 		= "FR AHT";
		
		lvColumnNames[16] 		= "CC Assigned";
		lvColumnNames[17] 		= "CC Closed";
		lvColumnNames[18] 		= "CC Closed SPAM";	
		lvColumnNames[19] 		= "CC Closed No SPAM";
		lvColumnNames[20] 		= "CC AHT";
		
		lvColumnNames[21] 		= "Total Assigned";
		lvColumnNames[22]       = "Total AHT";
		lvColumnNames[23]       = "Total Closed";
		lvColumnNames[24] 		= "Total Closed SPAM";	
		lvColumnNames[25] 		= "Total Closed No SPAM";
		lvColumnNames[26]       = "Total Snoozed";
	    	    
	    	// The header is written at rowNumber while lvLastRowNumber stays there, so the early
	    	// return for a missing agent map points at the header row itself.
	    	Row row             = sheet.createRow(  rowNumber );
		
		for (int i=0;i<TOTAL_COLUMNS;i++)
		{
			org.apache.poi.ss.usermodel.Cell cell      = row.createCell(i);
			cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
			cell.setCellValue(lvColumnNames[i]);
			XSSFCellStyle style             = workbook.createCellStyle();
			
			if( i == 0 )
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			    
			} else
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_CENTER);					
			}
			style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
			cell.setCellStyle(style);
		}
		
		//NOW add the data for each agent
		//first check if we have agents data to add
		if( groupData.getAgentMap() == null )
		{
		    log.debug("GroupAgentTotals:: No Agent Data Available");
		    return lvLastRowNumber;
		}
		lvLastRowNumber = rowNumber + 1;	
		//by default this will point to the row where we will start to add the data
		
		int GT_FBAssigned               = 0;
		int GT_FBClosed                 = 0;	
		int GT_FBClosedSPAM             = 0;
		float GT_FBAHT      	= 0.0f;			
		int GT_FBTotalItems             = 0;			
		long GT_FBTotalTime             = 0;
		
		int GT_TWAssigned               = 0;
		int GT_TWClosed                 = 0;
		int GT_TWClosedSPAM             = 0;
		float GT_TWAHT                  = 0.0f;
		int GT_TWTotalItems             = 0;			
		long GT_TWTotalTime             = 0;
		
		int GT_FRAssigned               = 0;
		int GT_FRClosed           	= 0;
		int GT_FRClosedSPAM         = 0;
		float GT_FRAHT                  = 0.0f;
		int GT_FRTotalItems             = 0;			
		long GT_FRTotalTime             = 0;
		
		int GT_CCAssigned               = 0;
		int GT_CCClosed                 = 0;
		int GT_CCClosedSPAM             = 0;
		float GT_CCAHT                  = 0.0f;
		int GT_CCTotalItems             = 0;			
		long GT_CCTotalTime             = 0;
		
		int GT_TotalAssigned            = 0;
		// GT_TotalAHT sums each agent's average handle time and GT_TotalAHTItems counts the
		// agents, so the group Total AHT is built from per-agent averages rather than from items.
		// Example: agents averaging 100 and 200 give a sum of 300 over a count of 2.
		float GT_TotalAHT         = 0.0f;   
		float GT_TotalAHTItems           = 0.0f;
		int GT_TotalClosed              = 0;
		int GT_TotalClosedSPAM          = 0;
		int GT_TotalSnoozed             = 0;
		
		log.debug("GroupAgentTotals:: Found [%d] agents for group",groupData.getAgentMap().size());
		//NOW iterate and add all the agents to the sheet
		for (Map.Entry<Long, GeneralAgentData> currentAgentData : groupData.getAgentMap().entrySet()) 
		{
		    GeneralAgentData agentData                  = currentAgentData.getValue();	    
		    Agent agent = mMapOfAgents.get(agentData.getUserId());
		    if( agent == null )
		    {
		        log.debug("GroupAgentTotals:: ERROR Invalid UserId "+agentData.getUserId());
		        continue;
		    }
		    String agentName                        = agent.getName();
		    
		    int FBAssigned 		= 0;
		    int FBClosed                = 0;	    	    
		    int FBClosedSPAM            = 0;
		    float FBAHT                 = 0.0f;
		    
		    
		    int TWAssigned              = 0;
		    int TWClosed                = 0;
		    int TWClosedSPAM            = 0;
		    float TWAHT                 = 0.0f;
		    
		    int FRAssigned              = 0;
		    int FRClosed                = 0;
		    int FRClosedSPAM            = 0;
		    float FRAHT                 = 0.0f;
		    
		    int CCAssigned              = 0;
		    int CCClosed                = 0;
		    int CCClosedSPAM            = 0;
		    float CCAHT         = 0.0f;
		    
		    // These agent-wide totals are added to the group sums before the profile check below.
		    // An agent with no profile data therefore still counts toward the Total columns of
		    // Group Totals but gets no row of its own.
		    int TotalAssigned         	= agentData.getTotalAssignedItems();	  
		    GT_TotalAssigned 		 += TotalAssigned;
		    
		    float TotalAHT              = agentData.getTotalAverageHandleTime();	
		    GT_TotalAHT                 += TotalAHT;
		    GT_TotalAHTItems    	++;
		    
		    int TotalClosed             = agentData.getTotalClosedItems();
		    int TotalClosedSPAM         = agentData.getTotalClosedSPAMItems();
		    GT_TotalClosed              += TotalClosed;
		    GT_TotalClosedSPAM          += TotalClosedSPAM;
		    // The snoozed count is read from the Agent, which getAgentsSnoozedTotals fills for the
		    // report window. Agents with no notification rows keep whatever value the Agent
		    // already holds.
		    int TotalSnoozed            = agent.getTotalSnoozed();
		    GT_TotalSnoozed             += TotalSnoozed;
		    
		    Map<Long,GeneralProfileData> lvProfileData  = agentData.getProfileMap();
		    // Skipping here drops the agent's row but keeps the Total sums already added above.
		    // The per-channel group sums get nothing from this agent.
		    if( lvProfileData == null || lvProfileData.size() <=0 )
		    {
			log.debug("GroupAgentTotals:: ERROR UserId "+agentData.getUserId()+" Has no profile Data");
			continue;
		    }
		    
		    int FBTotalItems                            = 0;
		    long FBTotalTime 			= 0;
		    
		    int TWTotalItems                    = 0;
		    long TWTotalTime 			= 0;
		    
		    int FRTotalItems                    = 0;
		    long FRTotalTime 			= 0;
		    
		    int CCTotalItems                    = 0;
		    long CCTotalTime 			= 0;
		    
		    for (Map.Entry<Long, GeneralProfileData> currentProfileData : lvProfileData.entrySet()) 
		    {
		        GeneralProfileData profileData             	= currentProfileData.getValue();	    
			Profile profile                      		= mMapOfProfiles.get(profileData.getProfileId());
		        // A profile id missing from mMapOfProfiles adds nothing to any channel for this
		        // agent; the skip is logged.
		        if( profile  == null )
	                {
	                    log.debug("GroupAgentTotals:: ERROR UserId "+agentData.getUserId()+" profile not found");	    		
	                    continue;
	                }
		            
		        log.debug("GroupAgentTotals::  Adding total UserId [%s] profile[%s]",agentName,profile.getName());
		        // The channel is decided by the first of facebook, twitter, forum and customer
		        // found in the lowercased profile name. Names that match none add to no channel
		        // column.
		        if( profile.getName().toLowerCase().contains("facebook") ) 
		        { 
		        	log.debug("GroupAgentTotals::  Adding  facebook total UserId [%s] profile[%s] closed[%d] total[%d] handleTime[%d]",agentName,profile.getName(),profileData.getTotalClosedItems(),profileData.getTotalItems(),profileData.getTotalHandleTime());
		        	FBClosed            	+=  profileData.getTotalClosedItems();	    
		        	FBClosedSPAM        	+= profileData.getTotalClosedSPAMItems();		            
		        	FBTotalItems        	+=  profileData.getTotalItems();
		            
		        	FBTotalTime		+= profileData.getTotalHandleTime();
		            
		        	GT_FBClosed         	+=  profileData.getTotalClosedItems();
		        	GT_FBClosedSPAM     	+=   profileData.getTotalClosedSPAMItems();
		        	GT_FBTotalItems     	+=  profileData.getTotalItems();
		        	GT_FBTotalTime 		+= profileData.getTotalHandleTime();
		            
		        }else  if( profile.getName().toLowerCase().contains("twitter") )
		        {
		        	log.debug("GroupAgentTotals::  Adding  Twitter total UserId [%s] profile[%s] closed[%d] total[%d] handleTime[%d]",agentName,profile.getName(),profileData.getTotalClosedItems(),profileData.getTotalItems(),profileData.getTotalHandleTime());
		    	  
		        	TWClosed            	+=  profileData.getTotalClosedItems();
		        	TWClosedSPAM        	+= profileData.getTotalClosedSPAMItems();
		        	TWTotalItems        	+=  profileData.getTotalItems();
		        	TWTotalTime			+= profileData.getTotalHandleTime();
		            
		        	GT_TWClosed         	+=  profileData.getTotalClosedItems();
		        	GT_TWClosedSPAM     	+= profileData.getTotalClosedSPAMItems();
		        	GT_TWTotalItems     	+=  profileData.getTotalItems();
		        	GT_TWTotalTime 		+= profileData.getTotalHandleTime();
		        	
		        }else  if( profile.getName().toLowerCase().contains("forum") )
		        {
		        	log.debug("GroupAgentTotals::  Adding  forum total UserId [%s] profile[%s] closed[%d] total[%d] handleTime[%d]",agentName,profile.getName(),profileData.getTotalClosedItems(),profileData.getTotalItems(),profileData.getTotalHandleTime());
		            
		        	FRClosed            	+=  profileData.getTotalClosedItems();
		        	FRClosedSPAM        	+= profileData.getTotalClosedSPAMItems();
		        	FRTotalItems        	+=  profileData.getTotalItems();
		            
		        	FRTotalTime			+= profileData.getTotalHandleTime();
		            
		        	GT_FRClosed         	+=  profileData.getTotalClosedItems();
		        	GT_FRClosedSPAM     	+= profileData.getTotalClosedSPAMItems();
		        	GT_FRTotalItems     	+=  profileData.getTotalItems();
		        	GT_FRTotalTime 		+= profileData.getTotalHandleTime();
		            
		        }else  if( profile.getName().toLowerCase().contains("customer") )
		        {
		        	log.debug("GroupAgentTotals::  Adding  customer care total UserId [%s] profile[%s] closed[%d] total[%d] handleTime[%d]",agentName,profile.getName(),profileData.getTotalClosedItems(),profileData.getTotalItems(),profileData.getTotalHandleTime());
		        	
		        	CCClosed            	+=  profileData.getTotalClosedItems();
		        	CCClosedSPAM        	+= profileData.getTotalClosedSPAMItems();
		        	CCTotalItems        	+=  profileData.getTotalItems();
		        	CCTotalTime			+= profileData.getTotalHandleTime();
		        	
		        	GT_CCClosed         	+=  profileData.getTotalClosedItems();
		        	GT_CCClosedSPAM     	+= profileData.getTotalClosedSPAMItems();
		        	GT_CCTotalItems     	+=  profileData.getTotalItems();
		        	GT_CCTotalTime 		+= profileData.getTotalHandleTime();
		        	
		        }
		    }	
		    // Assigned per channel is items minus closed, and the row later shows closed plus
		    // assigned, which equals the channel's item count. Example: 10 items with 4 closed
		    // give 6 assigned, and the Assigned cell shows 10.
		    FBAssigned		= FBTotalItems - FBClosed;	  
		    FBAHT                     	= Utilities.getAverage(FBTotalTime, FBTotalItems);			   
		    
		    TWAssigned		= TWTotalItems - TWClosed;	  
		    TWAHT                     	= Utilities.getAverage(TWTotalTime, TWTotalItems);			   
		    
		    FRAssigned		= FRTotalItems - FRClosed;	  
		    FRAHT                     	= Utilities.getAverage(FRTotalTime, FRTotalItems);			   
		    
		    CCAssigned		= CCTotalItems - CCClosed;	  
		    CCAHT                     	= Utilities.getAverage(CCTotalTime, CCTotalItems);			   
		    
		    // The group's per-channel Assigned sums use the same items-minus-closed value, so the
		    // Group Totals Assigned cells also equal the summed item counts.
		    GT_FBAssigned               += FBAssigned;
		    GT_TWAssigned               += TWAssigned;
		    GT_FRAssigned               += FRAssigned;
		    GT_CCAssigned               += CCAssigned;
		    
		    row                         = sheet.createRow( lvLastRowNumber ++ );
		    log.debug("GroupAgentTotals:: Adding totals to [%s]",agentName);
			//now add the row data		    
			int cellNum             = 0;		  	
			addDataCell(workbook,row,cellNum++,agentName);
			
			addDataCell(workbook,row,cellNum++,(FBClosed + FBAssigned));
			addDataCell(workbook,row,cellNum++,FBClosed);
			addDataCell(workbook,row,cellNum++,FBClosedSPAM);
			// Closed No SPAM is closed minus closed-as-SPAM. Example: 4 closed with 1 SPAM gives
			// 3.
			addDataCell(workbook,row,cellNum++,(FBClosed -  FBClosedSPAM));
			addDataCell(workbook,row,cellNum++,FBAHT);
			
			addDataCell(workbook,row,cellNum++,(TWClosed + TWAssigned));
			addDataCell(workbook,row,cellNum++,TWClosed);
			addDataCell(workbook,row,cellNum++,TWClosedSPAM);
			addDataCell(workbook,row,cellNum++,(TWClosed - TWClosedSPAM));
			addDataCell(workbook,row,cellNum++,TWAHT);
			
			addDataCell(workbook,row,cellNum++,(FRClosed + FRAssigned));
			addDataCell(workbook,row,cellNum++,FRClosed);
			addDataCell(workbook,row,cellNum++,FRClosedSPAM);
			addDataCell(workbook,row,cellNum++,(FRClosed - FRClosedSPAM));
			addDataCell(workbook,row,cellNum++,FRAHT);
			
			addDataCell(workbook,row,cellNum++,(CCClosed + CCAssigned));
			addDataCell(workbook,row,cellNum++,CCClosed);
			addDataCell(workbook,row,cellNum++,CCClosedSPAM);
			addDataCell(workbook,row,cellNum++,(CCClosed - CCClosedSPAM));
			addDataCell(workbook,row,cellNum++,CCAHT);
			
			// The Total Assigned cell shows closed plus getTotalAssignedItems from the agent data,
			// unlike the channel cells, which derive their assigned counts from items.
			addDataCell(workbook,row,cellNum++,(TotalClosed+TotalAssigned));
			addDataCell(workbook,row,cellNum++,TotalAHT);
			addDataCell(workbook,row,cellNum++,TotalClosed);
			addDataCell(workbook,row,cellNum++,TotalClosedSPAM);
			addDataCell(workbook,row,cellNum++,(TotalClosed-TotalClosedSPAM));
			addDataCell(workbook,row,cellNum++,TotalSnoozed);
		    
		}
		
		
		// The group channel AHT is Utilities.getAverage of the handle time and items summed across
		// agents, so agents with more items weigh more. Example: 600 s over 3 items and 100 s over
		// 1 item are passed in as 700 s over 4 items.
		GT_FBAHT                      	        = Utilities.getAverage(GT_FBTotalTime, GT_FBTotalItems);			  		   
		GT_TWAHT                      	        = Utilities.getAverage(GT_TWTotalTime, GT_TWTotalItems);			   	    
		GT_FRAHT                      	        = Utilities.getAverage(GT_FRTotalTime, GT_FRTotalItems);			    
		GT_CCAHT                      	        = Utilities.getAverage(GT_CCTotalTime, GT_CCTotalItems);			    
		
		row                         = sheet.createRow( lvLastRowNumber ++);
	
		int cellNum             = 0;		  	
		org.apache.poi.ss.usermodel.Cell cell      = row.createCell(cellNum++);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue("Group Totals");
		XSSFCellStyle style           = workbook.createCellStyle();
			
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
		cell.setCellStyle(style);
		
		// One shared centred grey style is made for all Group Totals data cells, while the
		// three-argument addDataCell creates a new style for every cell.
		style           = workbook.createCellStyle();
			
		style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		//now add the row data	
		
		addDataCell(workbook,row,cellNum++,(GT_FBClosed + GT_FBAssigned),style);
		addDataCell(workbook,row,cellNum++,GT_FBClosed,style);
		addDataCell(workbook,row,cellNum++,GT_FBClosedSPAM,style);
		addDataCell(workbook,row,cellNum++,(GT_FBClosed - GT_FBClosedSPAM),style);
		addDataCell(workbook,row,cellNum++,GT_FBAHT,style);
		
		addDataCell(workbook,row,cellNum++,(GT_TWClosed + GT_TWAssigned),style);
		addDataCell(workbook,row,cellNum++,GT_TWClosed,style);
		addDataCell(workbook,row,cellNum++,GT_TWClosedSPAM,style);
		addDataCell(workbook,row,cellNum++,(GT_TWClosed - GT_TWClosedSPAM),style);
		addDataCell(workbook,row,cellNum++,GT_TWAHT,style);
		
		addDataCell(workbook,row,cellNum++,(GT_FRClosed + GT_FRAssigned),style);
		addDataCell(workbook,row,cellNum++,GT_FRClosed,style);
		addDataCell(workbook,row,cellNum++,GT_FRClosedSPAM,style);
		addDataCell(workbook,row,cellNum++,(GT_FRClosed - GT_FRClosedSPAM),style);
		addDataCell(workbook,row,cellNum++,GT_FRAHT,style);
		
		addDataCell(workbook,row,cellNum++,(GT_CCClosed + GT_CCAssigned),style);
		addDataCell(workbook,row,cellNum++,GT_CCClosed,style);
		addDataCell(workbook,row,cellNum++,GT_CCClosedSPAM,style);
		addDataCell(workbook,row,cellNum++,(GT_CCClosed - GT_CCClosedSPAM),style);
		addDataCell(workbook,row,cellNum++,GT_CCAHT,style);
		
		addDataCell(workbook,row,cellNum++,(GT_TotalAssigned + GT_TotalClosed),style);
		// Passes the summed per-agent averages and the agent count prepared in the loop above.
		addDataCell(workbook,row,cellNum++,Utilities.getAverageFloat(GT_TotalAHT, GT_TotalAHTItems),style);
		addDataCell(workbook,row,cellNum++,GT_TotalClosed,style);
		addDataCell(workbook,row,cellNum++,GT_TotalClosedSPAM,style);
		addDataCell(workbook,row,cellNum++,(GT_TotalClosed - GT_TotalClosedSPAM),style);
		addDataCell(workbook,row,cellNum++,GT_TotalSnoozed,style);	
		
	    }catch(Exception e)
	    {
		log.exception(e,"EXCEPTION:: Adding Group Agent data");
	    }
	    
	    return lvLastRowNumber;
	}
	/**
	 * Writes value into a new cell at cellNum, with the cell type taken from the runtime class:
	 * String as text, and Integer, Long or Float as numbers. Primitive arguments are autoboxed, so
	 * int, long and float arrive as Integer, Long and Float. Any other type, or null, leaves the
	 * cell without a value but still styled. Each call creates a new centred style in the
	 * workbook.
	 */
	private void addDataCell(XSSFWorkbook workbook, Row row,int cellNum, Object value)
	{
		org.apache.poi.ss.usermodel.Cell cell      = row.createCell(cellNum);
		
		if( value instanceof String)
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
		    cell.setCellValue((String)value);
		}
		else  if ( value instanceof Integer)
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue((Integer)value);
		    
		}else if ( value instanceof Long)
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue((Long)value);    
		    
		}else if( value instanceof Float )
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue((Float)value);    
		    
		}
		
		XSSFCellStyle style             = workbook.createCellStyle();
		style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		cell.setCellStyle(style);
	}
	
	/**
	 * Uses the same type dispatch as the overload above but applies the caller's style, so many
	 * cells can share one style object.
	 */
	private void addDataCell(XSSFWorkbook workbook, Row row,int cellNum, Object value, XSSFCellStyle style)
	{
		org.apache.poi.ss.usermodel.Cell cell      = row.createCell(cellNum);
		
		if( value instanceof String)
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
		    cell.setCellValue((String)value);
		}
		else  if ( value instanceof Integer)
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue((Integer)value);
		    
		}else if ( value instanceof Long)
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue((Long)value);    
		    
		}else if( value instanceof Float )
		{
		    cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		    cell.setCellValue((Float)value);    
		    
		}
		
		cell.setCellStyle(style);
	}

	/**
	 * Writes a 10-column table with a header at rowNumber and one row for each of three
	 * priorities, and returns rowNumber + 4. Row i is labelled priority i+1 but reads groupData at
	 * index i, so the GeneralGroupData getters are called with indexes 0 to 2.
	 */
	private int createGroupPriorityTotalsHeader(int rowNumber,XSSFWorkbook workbook, XSSFSheet sheet,GeneralGroupData groupData)
	{
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());
	    int TOTAL_COLUMNS   = 10;
	    
	    String [] lvColumnNames = new String [TOTAL_COLUMNS];
	    lvColumnNames[0] = "Priority";
	    lvColumnNames[1] = "Assigned";
	    lvColumnNames[2] = "APT";
	    lvColumnNames[3] = "ART";
	    lvColumnNames[4] = "AHT";
	    
	    lvColumnNames[5] = "AQT";
	    lvColumnNames[6] = "FRT";
	    lvColumnNames[7] = "Closed";
	    lvColumnNames[8] = "Closed SPAM";
	    lvColumnNames[9] = "Closed No SPAM";

	    int lvLastRowNumber                 = rowNumber;    	   
	    Row row             = sheet.createRow( lvLastRowNumber);
	    
	    // The header takes rowNumber, so the three data rows use rowNumber + 1 to rowNumber + 3.
	    lvLastRowNumber++;
	    for (int i=0;i<TOTAL_COLUMNS;i++)
	    {
		org.apache.poi.ss.usermodel.Cell cell      = row.createCell(i);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue(lvColumnNames[i]);
		XSSFCellStyle style             = workbook.createCellStyle();
		
		if( i == 0 )
		{
		    style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		    
		} else
		{
		    style.setAlignment(XSSFCellStyle.ALIGN_CENTER);					
		}
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		
		cell.setCellStyle(style);
	    }
	    
	    
	    log.debug("GroupPriorityTotals:: Adding priority totals");
	    for(int i = 0; i < 3 ; i++)
	    {
		int priority                        = (i+1);
		int assigned 			    = 0;
		float APT             = 0.0f;
		float ART             = 0.0f;
		float AHT             = 0.0f;
		float AQT             = 0.0f;
		float FRT             = 0.0f;		
		int Closed  			    = 0;
		int ClosedSPAM  		    = 0;
	    
		assigned                            = groupData.getTotalPriorityAssigned(i);	  
		
		APT                            = groupData.getAPT(i);			    
		ART                            = groupData.getART(i);
		AHT    						= groupData.getAHT(i);
		AQT                            = groupData.getAQT(i);
		FRT                            = groupData.getFRT(i);
		Closed                              = groupData.getTotalPriorityClosed(i);
		ClosedSPAM                          = groupData.getTotalPriorityClosedSPAM(i);
		
		row                             = sheet.createRow(lvLastRowNumber ++);
		
		int cellNum             = 0;		  	
		addDataCell(workbook,row,cellNum++,priority);//Priority
		addDataCell(workbook,row,cellNum++,assigned);//Assigned
		addDataCell(workbook,row,cellNum++,APT);
		addDataCell(workbook,row,cellNum++,ART);	
		addDataCell(workbook,row,cellNum++,AHT);
		addDataCell(workbook,row,cellNum++,AQT);
		addDataCell(workbook,row,cellNum++,FRT);
		addDataCell(workbook,row,cellNum++,Closed);
		addDataCell(workbook,row,cellNum++,ClosedSPAM);
		// Closed No SPAM is derived here as Closed minus Closed SPAM rather than read from the
		// group data.
		addDataCell(workbook,row,cellNum++,(Closed-ClosedSPAM));	
	    }
	    
	    return lvLastRowNumber;
	}

		
	//not reviewed totals
	private int createGroupNotReviewedTotalsHeader(int rowNumber,XSSFWorkbook workbook, XSSFSheet sheet,GeneralGroupData groupData)
	{
	    // Leaves rowNumber blank, writes the header on the next row and the two counts on the row
	    // after, and returns rowNumber + 3. The loader calls addNRSPAM or addNR for each item
	    // whose worker id is not above zero, split by its SPAM flag.
	    int TOTAL_COLUMNS       = 2;
	    String [] lvColumnNames = new String [TOTAL_COLUMNS];
	    lvColumnNames[0]        = "Not Reviewed SPAM";
	    lvColumnNames[1]        = "Not SPAM";
	    int lvNextRowNumber     = rowNumber;
	    lvNextRowNumber++;
	    
	    Row row                 = sheet.createRow( lvNextRowNumber ++ );		  	
		
		for (int i=0;i<TOTAL_COLUMNS;i++)
		{
			org.apache.poi.ss.usermodel.Cell cell      = row.createCell(i);
			cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
			cell.setCellValue(lvColumnNames[i]);
			XSSFCellStyle style       = workbook.createCellStyle();
			
			if( i == 0 )
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			    
			} else
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_CENTER);					
			}
			style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
			cell.setCellStyle(style);
		}
			row = sheet.createRow( lvNextRowNumber ++ );
			int cellNum             = 0;		  	
			addDataCell(workbook,row,cellNum++,(groupData.getTotalNotReviewedSPAM()));
			addDataCell(workbook,row,cellNum++,(groupData.getTotalNotReviewed()));
			
		return lvNextRowNumber;
	}
	
	/**
	 * Writes a Status/Total header at rowNumber, then one row per status name. Each time is summed
	 * across every agent in mMapOfAgents, not only this group's agents, so each team sheet shows
	 * the same table. Rows follow HashMap order, so their order is not fixed.
	 */
	private void createGroupWorkingHoursTotalsHeader(int rowNumber,XSSFWorkbook workbook, XSSFSheet sheet)
	{
	    int lvRowNumber                     = rowNumber;
		Row row = sheet.createRow(lvRowNumber ++ );
		 org.apache.poi.ss.usermodel.Cell cell      = row.createCell(0);
		XSSFCellStyle style       = workbook.createCellStyle();
		
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		
		cell.setCellStyle(style);
	    
		
		
		// createCell on column 0 replaces the cell made above, so the label cell carries this
		// second style.
		cell = row.createCell(0);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue("Status");
		style    = workbook.createCellStyle();
		
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cell.setCellStyle(style);

		cell = row.createCell(1);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue("Total");
		style  = workbook.createCellStyle();
		
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cell.setCellStyle(style);
		
		List<Status> lvOperationalTotals  = new ArrayList<Status>();
		for (Map.Entry<String, Long> value : getOperationalTotals().entrySet() ){
			// Null or empty status names are left out. Status changes whose statusName came back
			// null from the history query end up under a null key, and this check filters them.
			if(value.getKey() != null){
				if(!(value.getKey().toString().isEmpty())){
					String lvStatus = value.getKey();
					long lvStatusTime  = value.getValue();
					// A Status is rebuilt from the name and the summed time so that
					// getTotalStatusTimeInHours can give the hours value for the tenant-wide
					// total.
					lvOperationalTotals.add(new Status(lvStatus, lvStatusTime));
				}
			}	
		}
		
 
	
	    for( Status total : lvOperationalTotals )
	    {
		
		int cellNum                 = 0;
		Row datarow                 = sheet.createRow(lvRowNumber++);
		addDataCell(workbook,datarow,cellNum++,total.getStatusName());
		addDataCell(workbook,datarow,cellNum++,total.getTotalStatusTimeInHours());
		
	    }
	}
	//get all the total for all the agents in the group
	//I test each time stamp to take only the items that were close during the current day
	//or in other word items that were worked this day
	void getAgentsOutreachedTotalsWithWotkingHours(Long tenantId,Long startPeriod,Long endPeriod)
	{
	    
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());	  
	    
	    log.debug("tenantId[%s]:  getAgentsOutreachedTotalsWithWotkingHours  startPeriod[%s] endPeriod[%s]",tenantId.toString(),startPeriod.toString(),endPeriod.toString()); 
	    
	    // One SLADuration is built per call for the tenant and measures every interval below
	    // through calculateElapsedTime, using UTC from the dtz field.
	    SLADuration sla             = new SLADuration(tenantId);
	    
	    // These assignments replace the lookup maps on every call, and every other method reads
	    // them, so this loader runs first in each report.
	    mMapOfGroups                        = Utilities.getGroups(tenantId);
	    mMapOfProfiles                      = Utilities.getProfiles(tenantId);
	    mMapOfAgents                        = Utilities.getAgents(tenantId);
		
										      	    ODBCAccess odbcAccess       = new ODBCAccess();
												
												    // If the connection fails nothing is queried and
												    // mMapOfGroupData keeps whatever it already holds,
												    // so the workbook can still be built, with no new
												    // rows added.
												    if ( odbcAccess.ConnectToContext( Reports.mODBCContext ) ) {
												      try
												      {
												    	// The placeholder is bound to -1 below, so profileId
												    	// > -1 keeps every non-negative profile id. Rows
												    	// whose workedById is -99 are left out.
												    	String lvParams = " AND ";
												    	lvParams += " socialitems.profileId > ? "; 
												    	lvParams +=" AND ";
												    	lvParams +=" workedById != -99 ";
												    	
													 // isSPAM is 1 when manualSpam is 1, or when
													 // manualSpam is null and spamScore is above 0.5. A
													 // manualSpam of 0 gives 0 whatever the score.
													 String lvQuery		= "SELECT DISTINCT socialitems.id, socialitems.workedById,socialitems.profileId, socialitems.resDate, socialitems.startTime, socialitems.assignedTime, firstresponse.replyTime, socialitems.lastDispositionId, socialitems.wasResponded,socialitems.relevancy, if( ( manualSpam = 1) OR (manualSpam is null AND spamScore > 0.5 ),1,0) as  isSPAM "; 
												    	lvQuery    += " FROM socialitems ";
												    	// The tags join can return one row per tag, so the
												    	// select is DISTINCT on the item id to keep one row per item.
												    	lvQuery    += " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id ";
												    	lvQuery    += " LEFT join firstresponse on socialitems.id = firstresponse.id ";
													 lvQuery    += " WHERE  socialitems.tenantId = ? ";	
													
													lvQuery    += lvParams;
													
												    	// Items with wasResponded -5 are excluded. resDate
												    	// must fall within the window, and SQL BETWEEN is
												    	// inclusive at both ends, with the bounds given in
												    	// epoch seconds.
												    	lvQuery    += " AND socialitems.wasResponded != -5 ";
												    	lvQuery    += "AND socialitems.resDate BETWEEN ? AND ? ";
													
												        odbcAccess.CreatePrepareStatement(lvQuery);
													// The bindings follow the placeholder order: tenant,
													// profile lower bound, window start, window end.
													odbcAccess.SetField(1,tenantId);
													odbcAccess.SetField(2,-1);
													
													odbcAccess.SetField(3,startPeriod);
													odbcAccess.SetField(4,endPeriod);
													
													log.debug("tenantId[%s]:  getAgentsOutreachedTotalsWithWotkingHours - query [%s]",tenantId.toString(),lvQuery);
												        
												        ResultSet r   		= odbcAccess.Select();
												        
												        GeneralGroupData lvGroupData   	= null;
												        while ( r.next() )
												        {	
												        	// getLong and getInt return 0 for SQL NULL, so an
												        	// item with no worker gets userId 0 and goes to the
												        	// not-reviewed counts below.
												        	Long userId          		= r.getLong("workedById");
												        	Long profileId		 	= r.getLong("profileId");		
													    int wasResponded                    = r.getInt("wasResponded");
													    int isSPAM                    		= r.getInt("isSPAM");		
													    // The relevancy column is used as the priority and
													    // passed unchanged to the group data methods.
													    int priority			= r.getInt("relevancy");		
													    Profile profile			= mMapOfProfiles.get(profileId);		        	
													        // Rows whose profile is unknown are dropped entirely
													        // and count toward no group.
													        if( profile  == null )
													        {
													            continue;
													        }		        	
													        // The group comes from the profile rather than from
													        // the item, so each item is counted under the group
													        // that owns its profile.
													        Long groupId  = profile.getGroupId(); 
														lvGroupData     = mMapOfGroupData.get(groupId);
														if(  lvGroupData == null ) 
														{													    
														    lvGroupData = new GeneralGroupData(groupId);
														    mMapOfGroupData.put(groupId, lvGroupData);    
														}
														
														//we always need to do this, because this is data for the group 
														//regardless if it is assignd or unassigned
														lvGroupData.addTotalItem(priority);
														// Items with a worker count as that agent's items.
														// Only those with wasResponded above zero also count
														// as closed, with isSPAM deciding the SPAM split.
														if( userId > 0 )
														{
														    lvGroupData.addItem(userId,profileId,priority);
														   
														    if( wasResponded > 0 )
														    {
														        lvGroupData.addClosed(userId,profileId,priority,isSPAM);
														    }
														} else
														{
														    if( isSPAM > 0 )
														    {
														        lvGroupData.addNRSPAM();
														    }else
														    {
														    lvGroupData.addNR();
														    }
														}
														//now if the userId is > 0 meaning it was worked by Id then we have additional parameters to calculate
														if( userId > 0 && wasResponded > 0 ){
														// Timing is measured only for closed items that have
														// a worker. The columns hold epoch seconds and are
														// scaled to milliseconds for Joda.
														Long lvAssignTime                   = r.getLong("assignedTime") * 1000;
													        Long lvResponseTime                 = r.getLong("resDate") * 1000;
													        // The progress timestamp is read from the
													        // lastDispositionId column.
													        Long lvProgressTime                  = r.getLong("lastDispositionId") * 1000;
													        Long lvStartTime                    = r.getLong("startTime") * 1000;
													        Long lvFirstReplyTime               = r.getLong("replyTime") * 1000;
													        // Without an assign time no durations are recorded
													        // for this row; the counts added above stay.
													        if( lvAssignTime <= 0 ){continue;}
													        //an item moved between groups can have a start time greater than its assigned time
													        Long lvQueueTime               	  = 0l;
													        // Queue time, from start to assignment, is recorded
													        // only when assignment comes later. Otherwise it
													        // stays 0, and that 0 still feeds the group handle
													        // time below.
													        if( lvAssignTime > lvStartTime && lvAssignTime > 0)
													        {
														    	DateTime fromDate = new DateTime(lvStartTime,dtz);
														    	DateTime toDate   = new DateTime(lvAssignTime,dtz);
		
														    Duration duration = (sla.calculateElapsedTime(fromDate,toDate,dtz));
														    lvQueueTime       = duration.getStandardSeconds();
														    lvGroupData.addQueueTime(userId, duration.getStandardSeconds(),priority);
														    
													        }	      
													        Long lvGroupHandleTime         	= 0l;
													       // Handle time runs from assignment to response. The
													       // agent figure leaves out queue time, while
													       // lvGroupHandleTime adds it. Example: if
													       // calculateElapsedTime returns 600 s for the queue
													       // and 900 s for handling, the group handle time is
													       // 1500 s.
													       if( lvResponseTime > lvAssignTime && lvResponseTime > 0)
													       {
														   	    DateTime fromDate  = new DateTime(lvAssignTime,dtz);
														   	    DateTime toDate    = new DateTime(lvResponseTime,dtz);
															    
														   	    Duration duration = (sla.calculateElapsedTime(fromDate,toDate,dtz));	 
														   	    //the handle time for the group is the queue time plus handle time
														   	    lvGroupHandleTime         	= duration.getStandardSeconds() + lvQueueTime;
														   	    
														   	    lvGroupData.addHandleTime(userId,profileId,duration.getStandardSeconds(),lvQueueTime,priority);
														   	     
													        }
													        
						 					                //without a first reply the group handle time is used as first response time
						 					                if( lvFirstReplyTime > lvStartTime && lvFirstReplyTime > 0 ){
						             					    	DateTime fromDate = new DateTime(lvStartTime,dtz);
						             					    	DateTime toDate = new DateTime(lvFirstReplyTime,dtz);
						             					    	
						                                        Duration duration = (sla.calculateElapsedTime(fromDate,toDate,dtz));
									        lvGroupData.addFirstResponseTime(userId, duration.getStandardSeconds(), priority);
									    	    }else
									    	    {
									    	// lvGroupHandleTime is 0 when the response did not
									    	// come after assignment, and a 0 first response time
									    	// is then recorded. A null replyTime reads as 0, fails
									    	// the > 0 test above and so takes this branch.
									    	lvGroupData.addFirstResponseTime(userId, lvGroupHandleTime, priority);
									    	    }
							          
									    // Progress time runs from assignment to the progress
									    // timestamp and is stored per agent and profile, only when
									    // that timestamp comes after assignment.
									    if( lvProgressTime   > lvAssignTime && lvProgressTime > 0 )
									    {		
									    	DateTime fromDate = new DateTime(lvAssignTime,dtz);
									    	DateTime toDate = new DateTime(lvProgressTime,dtz);
		
									    	Duration duration = (sla.calculateElapsedTime(fromDate,toDate,dtz));
									    	lvGroupData.addProgressTime(userId, profileId, duration.getStandardSeconds(), priority);
									    }
									    
														}
														    
														
												        }
												      } catch ( Exception ex )
												      {
												        log.exception( ex,"tenantId[%s]:  getAgentsOutreachedTotalsWithWotkingHours - EXCEPTION ",tenantId.toString());
												      } finally
												      {
												        // Disconnect runs in finally, so it is called even
												        // when the query or reading rows throws.
												        odbcAccess.Disconnect();      
												      }
												    }
	}
	
	void getAgentsSnoozedTotals(Long tenantId,Long startPeriod,Long endPeriod)
	{
	    
	    // Counts usernotifications rows per user created in the window and stores each count on
	    // the matching Agent through setTotalSnoozed. Users missing from mMapOfAgents are skipped,
	    // and agents with no rows are not touched, so they keep their earlier value. mMapOfAgents
	    // must already be loaded.
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());	  
	    
	    log.debug("tenantId[%s]:  getAgentsSnoozedTotals  startPeriod[%s] endPeriod[%s]",tenantId.toString(),startPeriod.toString(),endPeriod.toString());	    
										      	    ODBCAccess odbcAccess       = new ODBCAccess();
												
												    if ( odbcAccess.ConnectToContext( Reports.mODBCContext ) ) {
												      try
												      {												        			
													 // Counts are grouped per userId for this tenant,
													 // with creationTime compared inclusively against the
													 // window bounds given in epoch seconds.
													 String lvQuery		= "SELECT count(1) as total,userId FROM usernotifications WHERE tenantId = ? AND creationTime BETWEEN ? AND ? group by userId"; 
														
													 odbcAccess.CreatePrepareStatement(lvQuery);
													
													odbcAccess.SetField(1,tenantId);
													
													odbcAccess.SetField(2,startPeriod);													
													odbcAccess.SetField(3,endPeriod);
													
													
													log.debug("tenantId[%s]:  getAgentsSnoozedTotals - query [%s]",tenantId.toString(),lvQuery);
												        ResultSet r   		= odbcAccess.Select();
												        
												        while ( r.next() )
												        {	
												        	Agent agent          		= mMapOfAgents.get(r.getLong("userId"));
												        	if( agent == null )
												        	{
												        	    continue;
												        	}
												        	
												        	agent.setTotalSnoozed(r.getInt("total"));
												        }
												      } catch ( Exception ex )
												      {
												        log.exception( ex,"tenantId[%s]:  getAgentsSnoozedTotals - EXCEPTION ",tenantId.toString());
												      } finally
												      {
												        odbcAccess.Disconnect();      
												      }
												    }
	}
	
	
	void getAgentsStatuses(Long tenantId,Long startPeriod,Long endPeriod)
	{
	    
	    // Reads the status changes in the window and passes each one to its Agent through
	    // addStatus. Ordering by user and creationTime delivers each agent's changes in time
	    // order.
	    LoggerI log = (com.re.common.logger.Log4jImp.getInstance());	  
	    
	    log.debug("tenantId[%s]:  getAgentsStatuses  startPeriod[%s] endPeriod[%s]",tenantId.toString(),startPeriod.toString(),endPeriod.toString());	    
										      	    ODBCAccess odbcAccess       = new ODBCAccess();
												
												    if ( odbcAccess.ConnectToContext( Reports.mODBCContext ) ) {
												      try
												      {					
													 // Filtering on statuses.deletionTime is null after
													 // the LEFT JOIN drops changes whose status has a
													 // deletion time. Changes with no matching status row
													 // are kept, and their statusName comes back null.
													 String lvQuery		= "SELECT agentstatushistory.userId AS userId, agentstatushistory.statusId AS statusId, name AS statusName, agentstatushistory.creationTime AS creationTime " +  
													 " FROM agentstatushistory LEFT JOIN statuses on statuses.id = agentstatushistory.statusId " + 
													 " WHERE agentstatushistory.tenantId = ? AND agentstatushistory.creationTime BETWEEN ? AND ?  AND statuses.deletionTime is null ORDER BY agentstatushistory.userId, creationTime";
												        
													 odbcAccess.CreatePrepareStatement(lvQuery);
													
													odbcAccess.SetField(1,tenantId);
													
													odbcAccess.SetField(2,startPeriod);													
													odbcAccess.SetField(3,endPeriod);
													
													
													log.debug("tenantId[%s]:  getAgentsStatuses - query [%s]",tenantId.toString(),lvQuery);
												        ResultSet r   			= odbcAccess.Select();
												        
												        log.debug("");
												        log.debug("");
												        log.debug("");
												        log.debug("");
												        
												        Agent agent			= null;
												        while ( r.next() )
												        {	
												        	// A try around each row lets one unreadable row be
												        	// logged and skipped without ending the loop.
												        	try
												        	{
												        		agent          = (Agent)mMapOfAgents.get(r.getLong("userId"));
												        		if( agent == null )
        												        {
        												        	continue;
        												        }
        												        	
												        		log.debug("");
												        		log.debug(" AGENT %s - %s",agent.getUserId(),agent.getName());
												        		
												        		agent.addStatus(r.getLong("statusId"), r.getString("statusName"), r.getLong("creationTime"));
												        	}catch(Exception e)
												        	{
												        		log.exception(e, "tenantId[%s]:  getAgentsStatuses - EXCEPTION PARSING STATUS FROM DB ",tenantId.toString());
												        	}
												        }
												        log.debug("");
												        log.debug("");
												        log.debug("");
												        log.debug("");
												        
												        log.debug("");
												        log.debug("");
												        log.debug("");
												        log.debug("");
												      } catch ( Exception ex )
												      {
												        log.exception( ex,"tenantId[%s]:  getAgentsStatuses - EXCEPTION ",tenantId.toString());
												      } finally
												      {
												        odbcAccess.Disconnect();      
												      }
												    }
	}
	
	
	//columnheaders for Agents
	private int createGroupAgentTotalsHeader(int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet, GeneralAgentData agentData )
	{
	    
	    // Writes the agent's per-profile table (a header at rowNumber, one row per known profile),
	    // then, after two blank rows, a Total Snoozed label and its value. Returns the next free
	    // row. When the agent or its profile data is missing it returns right after the header and
	    // the snoozed rows are not written.
	    int lvRowNumber                     = rowNumber;
	    LoggerI log                         = (com.re.common.logger.Log4jImp.getInstance());	  
	    
	    try
	    {
		int TOTAL_COLUMNS   = 8;
		String [] lvColumnNames = new String [TOTAL_COLUMNS];
		
		lvColumnNames[0]            = "Profile";
		lvColumnNames[1] 	    = "Assigned";	
		lvColumnNames[2] 	    = "APT";
		lvColumnNames[3] 	    = "ART";
		lvColumnNames[4] 	    = "AHT";
		lvColumnNames[5] 	    = "Closed";	
		lvColumnNames[6] 	    = "Closed SPAM";
		lvColumnNames[7] 	    = "Closed No SPAM";
		 	    
	    	Row row             = sheet.createRow(  lvRowNumber ++  );
		
		for (int i=0;i<TOTAL_COLUMNS;i++)
		{
			org.apache.poi.ss.usermodel.Cell cell      = row.createCell(i);
			cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
			cell.setCellValue(lvColumnNames[i]);
			XSSFCellStyle style             = workbook.createCellStyle();
			
			if( i == 0 )
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			    
			} else
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_CENTER);					
			}
			style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
			cell.setCellStyle(style);
		}
		
		//NOW add the data for each profile of the agent
		Agent agent  = mMapOfAgents.get(agentData.getUserId());
		if( agent == null )
		{
		    log.debug("createGroupAgentTotalsHeader:: ERROR Invalid UserId "+agentData.getUserId());
		    return lvRowNumber;
		} 
		
		Map<Long,GeneralProfileData> lvProfileData          = agentData.getProfileMap();
		if( lvProfileData == null || lvProfileData.size() <=0 )
		{
		    log.debug("createGroupAgentTotalsHeader:: ERROR UserId "+agentData.getUserId()+" Has no profile Data");
		    return lvRowNumber;
		}
		for (Map.Entry<Long, GeneralProfileData> currentProfileData : lvProfileData.entrySet()) 
	    	{
		    GeneralProfileData profileData             	= currentProfileData.getValue();	    
			Profile profile                      		= mMapOfProfiles.get(profileData.getProfileId());
		    if( profile  == null )
                {
                    log.debug("createGroupAgentTotalsHeader:: ERROR UserId "+agentData.getUserId()+" profile not found");	    		
                    continue;
                }
		    String profileName      = profile.getName();
		    
		    int Assigned 		= 0;
		    float APT      = 0.0f;
		    float ART      = 0.0f;
		    float AHT      = 0.0f;
		    int TotalClosed		= 0;
		    int TotalClosedSPAM         = 0;
		    
		    log.debug("createGroupAgentTotalsHeader::  Adding total for agent [%s] profile[%s]",agent.getName(),profileName);
		    TotalClosed         		= profileData.getTotalClosedItems();
		    
		    TotalClosedSPAM     	= profileData.getTotalClosedSPAMItems();
		   
		    // Assigned is items minus closed, so the Assigned cell (closed plus assigned) equals
		    // the profile's item count. AHT, APT and ART come from Utilities.getAverage over all
		    // items, with ART built from handle time minus progress time. Example: 900 s of handle
		    // time and 300 s of progress time pass 600 s in for ART.
		    Assigned                   	= profileData.getTotalItems() - profileData.getTotalClosedItems();	  
		    AHT                        	= Utilities.getAverage(profileData.getTotalHandleTime(), profileData.getTotalItems());	  
		    APT                        	= Utilities.getAverage(profileData.getTotalProgressTime(), profileData.getTotalItems());
		    ART                        	= Utilities.getAverage((profileData.getTotalHandleTime() - profileData.getTotalProgressTime()), profileData.getTotalItems());		    
		    
		    int cellNum                 = 0;
		    row                         = sheet.createRow(lvRowNumber ++);
			//now add the row data		  	
		    addDataCell(workbook,row,cellNum++,profileName);
		    addDataCell(workbook,row,cellNum++,(TotalClosed + Assigned));
		    addDataCell(workbook,row,cellNum++,APT);
		    addDataCell(workbook,row,cellNum++,ART);
		    addDataCell(workbook,row,cellNum++,AHT);
		    addDataCell(workbook,row,cellNum++,TotalClosed);		    
		    addDataCell(workbook,row,cellNum++,TotalClosedSPAM);
		    addDataCell(workbook,row,cellNum++,(TotalClosed-TotalClosedSPAM));		    
	    	
	    	}
		
		// Two blank rows separate the profile table from the Total Snoozed label.
		lvRowNumber                 += 2;	    	
		row                 = sheet.createRow(lvRowNumber++);
		org.apache.poi.ss.usermodel.Cell cell      = row.createCell(0);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue("Total Snoozed");
		XSSFCellStyle style         = workbook.createCellStyle();
			
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
		cell.setCellStyle(style);
		
		row                 = sheet.createRow(lvRowNumber++);
		// The value sits under the label in column 0 and holds the count set by
		// getAgentsSnoozedTotals.
		addDataCell(workbook,row,0,agent.getTotalSnoozed());
		
		
	    }catch(Exception e)
	    {
		log.exception(e,"EXCEPTION:: Adding Group Agent data");
	    }
	    
	    return lvRowNumber;	  
	    
	}
	
	
	/**
	 * Writes the agent's per-priority table: a header at rowNumber, then three rows labelled
	 * Priority 1 to 3 that read agentData at indexes 0 to 2. Returns rowNumber + 4, or rowNumber +
	 * 1 if the agent is unknown, and after an exception returns the row reached so far.
	 */
	private int createGroupAgentPriorityTotalsHeader(int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet, GeneralAgentData agentData )
	{
	    
	    int lvRowNumber                     = rowNumber;
	    LoggerI log                         = (com.re.common.logger.Log4jImp.getInstance());	  
	    
	    try
	    {
		int TOTAL_COLUMNS   = 8;
		String [] lvColumnNames = new String [TOTAL_COLUMNS];
		
		lvColumnNames[0]            = "Priority";
		lvColumnNames[1] 	    = "Assigned";	
		lvColumnNames[2] 	    = "APT";
		lvColumnNames[3] 	    = "ART";
		lvColumnNames[4] 	    = "AHT";
		lvColumnNames[5] 	    = "Closed";	
		lvColumnNames[6] 	    = "Closed SPAM";
		lvColumnNames[7] 	    = "Closed No SPAM";
		 	    
	    	Row row             = sheet.createRow(  lvRowNumber ++  );
		
		for (int i=0;i<TOTAL_COLUMNS;i++)
		{
			org.apache.poi.ss.usermodel.Cell cell      = row.createCell(i);
			cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
			cell.setCellValue(lvColumnNames[i]);
			XSSFCellStyle style             = workbook.createCellStyle();
			
			if( i == 0 )
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			    
			} else
			{
			    style.setAlignment(XSSFCellStyle.ALIGN_CENTER);					
			}
			style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
			cell.setCellStyle(style);
		}
		
		//NOW add the data for each priority of the agent
		Agent agent  = mMapOfAgents.get(agentData.getUserId());
		if( agent == null )
		{
		    log.debug("createGroupAgentPriorityTotalsHeader:: ERROR Invalid UserId "+agentData.getUserId());
		    return lvRowNumber;
		}
		
		for (int i = 0; i<3;i++)
	        {
		    String priority 	= "Priority "+ (i+1);
		    int Assigned 		= 0;
		    float APT      = 0.0f;
		    float ART      = 0.0f;
		    float AHT      = 0.0f;
		    int TotalClosed		= 0;
		    int TotalClosedSPAM         = 0;
		    
		    TotalClosed         		= agentData.getTotalClosedItems(i);
		    
		    TotalClosedSPAM     	= agentData.getTotalClosedSPAMItems(i);
		   
		    // Unlike the profile table, Assigned here comes from getTotalAssignedItems(i) rather
		    // than items minus closed, and the Assigned cell shows closed plus that value.
		    Assigned                   	= agentData.getTotalAssignedItems(i);	  
		    AHT                        	= Utilities.getAverage(agentData.getTotalHandleTime(i), agentData.getTotalItems(i));	  
		    APT                        	= Utilities.getAverage(agentData.getTotalProgressTime(i), agentData.getTotalItems(i));
		    ART                        	= Utilities.getAverage((agentData.getTotalHandleTime(i) - agentData.getTotalProgressTime(i)), agentData.getTotalItems(i));		    
		    
		    int cellNum                 = 0;
		    row                         = sheet.createRow(lvRowNumber ++);
			//now add the row data		  	
		    addDataCell(workbook,row,cellNum++,priority);
		    addDataCell(workbook,row,cellNum++,(TotalClosed + Assigned));
		    addDataCell(workbook,row,cellNum++,APT);
		    addDataCell(workbook,row,cellNum++,ART);
		    addDataCell(workbook,row,cellNum++,AHT);
		    addDataCell(workbook,row,cellNum++,TotalClosed);		    
		    addDataCell(workbook,row,cellNum++,TotalClosedSPAM);
		    addDataCell(workbook,row,cellNum++,(TotalClosed-TotalClosedSPAM));		    
	    	
	    	}
	    	
	    }catch(Exception e)
	    {
		log.exception(e,"EXCEPTION::createGroupAgentTotalsHeader");
	    }
	    
	    return lvRowNumber;	    
	    
	}
	
	
	/**
	 * Writes the agent's Operational Data section: a title row, a Session Time row, one row per
	 * status total, then a StartTime/Status header and one row per status change with its time in
	 * the report's zone. Returns the next free row. An unknown agent writes nothing and rowNumber
	 * is returned.
	 */
	private int createGroupAgentOperationalData(int rowNumber,XSSFWorkbook workbook,XSSFSheet sheet, GeneralAgentData agentData, long startTime, String timezone, int type)
	{
	    int lvRowNumber             = rowNumber;
	    LoggerI log                 = (com.re.common.logger.Log4jImp.getInstance());	  
	    
	    try
	    {
		Agent agent             = mMapOfAgents.get(agentData.getUserId());
		if( agent == null )
		{
		    log.debug("createGroupAgentOperationalData:: ERROR Invalid UserId "+agentData.getUserId());
		    return lvRowNumber;
		}		
		
		Row row                 = sheet.createRow( lvRowNumber++ );		
		Cell cell               = row.createCell(0);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
		cell.setCellValue("Operational Data");
		XSSFCellStyle style     = workbook.createCellStyle();
			
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			
		cell.setCellStyle(style);
		
		row                 = sheet.createRow( lvRowNumber++ );
		cell                = row.createCell(0);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue("Session Time");
		style      = workbook.createCellStyle();
			
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cell.setCellStyle(style);
		
		
		// Session time is treated as seconds and scaled to milliseconds for
		// Utilities.getHoursFromMills. The value goes in column 1, beside the label.
		addDataCell(workbook, row, 1, Utilities.getHoursFromMills(agent.getSessionTime()*1000L));
		// Each Status from getTotalTimes becomes a row with its name and its hours value.
		for(Status agentStatus : agent.getTotalTimes())
		{
			int cellNum                 = 0;
			row                       = sheet.createRow(lvRowNumber++);
			
			addDataCell(workbook,row,cellNum++,agentStatus.getStatusName());
			addDataCell(workbook,row,cellNum++,agentStatus.getTotalStatusTimeInHours());
		}
		
		row                 = sheet.createRow( lvRowNumber++ );
		cell                = row.createCell(0);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue("StartTime");
		style      = workbook.createCellStyle();
			
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
			
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cell.setCellStyle(style);
		
		cell                = row.createCell(1);
		cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);		
		cell.setCellValue("Status");
		style    = workbook.createCellStyle();
		
		style.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		
		style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cell.setCellStyle(style);
		
			
		
		// Each entry from getStatuses becomes one row. creationTime is in epoch seconds and is
		// formatted without the offset used for the report headers.
		for(Status agentStatus : agent.getStatuses())
		{
			int cellNum                 = 0;
			row                       	= sheet.createRow(lvRowNumber++);
			
			addDataCell(workbook,row,cellNum++, formatReportDateForOperational(agentStatus.getCreationTime(), timezone));
			addDataCell(workbook,row,cellNum++,agentStatus.getStatusName());
		}
		
	    }catch(Exception e)
	    {
		log.exception(e,"EXCEPTION::createGroupAgentSignedInTime");
	    }	    
	    
	    return lvRowNumber;
	}
	
	/**
	 * Sums getTotal of each agent's status totals by status name across every agent in
	 * mMapOfAgents. Totals for the same status name from different agents add into one entry, and
	 * a null name becomes a null key, which the caller filters out. Example: two agents with 3600
	 * and 1800 in the same status give 5400.
	 */
	private Map<String, Long> getOperationalTotals()
	{
	    LoggerI log                       = (com.re.common.logger.Log4jImp.getInstance());
	    log.debug("");
	    log.debug(" Calculating totals on Statuses for agents");
	    log.debug("");
	    
	    Map<String, Long> statusesTotals  = new HashMap<String, Long>();
	    Long statusTotal;
	    for (Map.Entry<Long, Agent> value : mMapOfAgents.entrySet() ){
	    	if(value.getKey() != null){
	    		if(!(value.getKey().toString().isEmpty())){
	    			Agent lvAgent = value.getValue();
	    			List<Status> statuses = lvAgent.getTotalTimes();
	    			log.debug("   ** AGENT %s ",lvAgent.getName());
	    			for(Status lvStatus : statuses){
	    				String statusName =lvStatus.getStatusName();
	    				long agentStatusTime = lvStatus.getTotal();
	    				log.debug("   ** STATUS %s TIME %s **",statusName,agentStatusTime);
	    				// The first agent seen with a given status name starts its entry from
	    				// zero; later agents add to the stored sum.
	    				statusTotal = statusesTotals.get(statusName);
	    				if(statusTotal == null){
	    					statusTotal = new Long(0L);
	    				}
	    				statusTotal = statusTotal + agentStatusTime;
	    				statusesTotals.put(statusName,statusTotal);
	    			}
	    		}
	    	}
	    }
	    log.debug("");
	    return statusesTotals;
	}
	

}
