/*
 * Builds a one-row daily summary of a tenant's responded social items and writes it to a CSV file,
 * with an Excel variant. pizzaHutReport turns a timestamp into the previous local day, and
 * getTotals queries that day's items. getTotals counts them by disposition, sentiment and source,
 * and stores the totals in the shared mProfileExecutiveData field. generateCSVData and
 * generateExcelData only serialize that field, so getTotals must run before either of them.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class ProfileExecutiveSummaryReport {

	/**
	 * Latest totals, replaced on each successful getTotals call and read by both writers; it is
	 * left unchanged when the database connection fails.
	 */
	ProfileExecutiveSummaryData mProfileExecutiveData;
	
	/**
	 * dayTime is in epoch seconds and is snapped to local midnight in the given zone; that
	 * midnight becomes endTime, and the window starts 86400 seconds earlier. A dayTime at 15:00
	 * local therefore reports on the previous day. DateTimeZone.forID throws on an unknown id, and
	 * any exception here is logged and swallowed.
	 */
	public void pizzaHutReport(Long tenantId, Long dayTime, String path, String timezone){
		
		LoggerI log = Log4jImp.getInstance();

		try {
			DateTimeZone dtz = DateTimeZone.forID(timezone);
			DateTime dateBeingProcessed = new DateTime(dayTime * 1000, dtz)
					.withTimeAtStartOfDay();
			Long endTime = dateBeingProcessed.getMillis()/1000;
			Long startTime = endTime - 86400;			
			// The file name is built from endTime, but the helper steps back one second, so it
			// names the day being reported rather than the day endTime falls on.
			String csvFile =  generateFileNamePizzaHutFormat("csv",endTime,timezone);
			log.debug("PIZZA HUT EXECUTIVE REPORT starttime [%s] endtime [%s]",startTime.toString(),endTime.toString());
			// endTime - 1 is passed because the query uses an inclusive BETWEEN, so an item
			// resolved exactly at midnight belongs to the next day. SLAHours is 2 for this report.
			this.getTotals(tenantId, startTime, endTime - 1, 2, timezone);
			this.generateCSVData(false,path+csvFile,"","");
		} catch (Exception e) {
			log.exception(e, "EXCEPTION::  ", new Object[0]);
		}

		
	}
	
	/**
	 * Runs one query over the inclusive [startTime, endTime] range, accumulates all counters in a
	 * single pass over the rows, then derives averages and the SLA percentage and stores
	 * everything in a new ProfileExecutiveSummaryData.
	 */
	private void getTotals(Long tenantId, Long startTime, Long endTime, int SLAHours, String timezone )
	{
		LoggerI log = Log4jImp.getInstance();

		ODBCAccess odbcAccess = new ODBCAccess();

		if (odbcAccess.ConnectToContext(Reports.mODBCContext)) {
			try {
			
				// Sentiment takes manualSentiment when it is not null and falls back to
				// sentimentScore otherwise; when both are null the row is neutral. Each row gets
				// exactly one of positive, neutral or negative set to 1. The LEFT join yields one
				// row per matching tag row, and the loop counts each row it receives.
				String query = "	SELECT source, startTime, resDate,assignedTime,dispositionId,   " + 
						"if(  (manualSentiment > 0) " + 
						"OR  (manualSentiment is  null " + 
						"AND sentimentScore > 0) " + 
						",1,0)    as positive,   "
						+ "if(  (manualSentiment = 0) " + 
						"OR   (manualSentiment is  null " + 
						"AND sentimentScore = 0) " + 
						"OR  (manualSentiment is  null " + 
						"AND sentimentScore is null)" + 
						",1,0) as neutral,  "
						+ "if(  (manualSentiment < 0) " + 
						"OR  (manualSentiment is  null " + 
						"AND sentimentScore < 0) ,1,0) as negative  " + 
						"FROM socialitems " + 
						" LEFT join socialitemstags " + 
						"ON socialitemstags.socialitemId = socialitems.id " + 
						" WHERE tenantId = ? " + 
						" AND workedById != -1000 " + 
						"AND wasResponded = 1 " + 
						" AND  resDate between ? AND ? "
						+ " AND dispositionId > 0 ";
			
			
				odbcAccess.CreatePrepareStatement(query);
				
				// Parameter order must match the placeholders: tenant, range start, range end.
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, startTime);
				odbcAccess.SetField(3, endTime);

				ResultSet resultSet = odbcAccess.Select();
				String source;
				
				// Kept as Double so the later averages and the SLA ratio divide in floating point
				// instead of truncating.
				Double total_interactions = 0d;
				
				int facebook_negative_count = 0;
				int facebook_positive_count = 0;
				int facebook_neutral_count = 0; 
				
				int twitter_negative_count = 0;
				int twitter_positive_count = 0;
				int twitter_neutral_count = 0; 
				
				int youtube_negative_count = 0;
				int youtube_positive_count = 0;
				int youtube_neutral_count = 0; 
				
				
				Double group_sla = 0.0;
				int total_count_acceptable_sla=0;
				int total_count_unacceptable_sla=0;
				
				Double group_aht = 0.0;
				int group_total_handle_time = 0;
				
				int total_agents_handle_time = 0;
				
				Double agents_aht = 0.0;
				
				
				Integer closed_Pushed_Link=0;
				Integer closed_Resolved=0;
				Integer closed_Inappropriate_Language=0;
				Integer closed_No_Action_Required=0;
				Integer closed_Retweet=0;
				
				
				SLADuration sla = new SLADuration(tenantId);

				
				while (resultSet.next()) {
				
					// Ids 353, 350 and 355 are only tallied and skip all metrics. 352 and 348 are
					// tallied and then fall through to the handle-time, SLA and sentiment logic.
					// Any other id is dropped by the check below.
					long dispositionId = resultSet.getLong("dispositionId");
					if (dispositionId == 353){ // Inappropriate Language
						closed_Inappropriate_Language++;
						continue;
					}
					
					if (dispositionId == 350){ // No Action Required
						closed_No_Action_Required++;
						continue;
					}
					
					if (dispositionId == 355){ // Retweet
						closed_Retweet++;
						continue;
					}
					
					if (dispositionId == 352){ // Pushed Link
						closed_Pushed_Link++;
					} 
					if (dispositionId == 348){ // Resolved
						closed_Resolved++;
					}
					

					if (dispositionId != 352 && dispositionId != 348)
					{
						continue;
					}
					
					source = resultSet.getString("source");
				    
					total_interactions++;
				    
				    // Columns hold epoch seconds; Joda needs milliseconds.
				    Long itemStartTime = resultSet.getLong("StartTime")* 1000;
				    Long itemEndTime = resultSet.getLong("resDate")* 1000;   	    
				    Long itemAssignedTime = resultSet.getLong("assignedTime")* 1000;
				    
				    DateTimeZone dtz = DateTimeZone.forID("UTC");
					DateTime fromDate = new DateTime(itemStartTime, dtz);
					DateTime toDate = new DateTime(itemEndTime, dtz);				
					// Total handle time runs from the item's startTime to its resDate.
					Duration durationTotalHandleTime = sla.calculateElapsedTime(fromDate, toDate,dtz);
				   

					// A null duration adds no time but still counts as within SLA.
					if (durationTotalHandleTime == null){
						group_total_handle_time = group_total_handle_time + 0;
						total_count_acceptable_sla++;
					}else{
						group_total_handle_time = group_total_handle_time + (int)durationTotalHandleTime.getStandardSeconds();
						
						// getStandardHours truncates: 2h59m gives 2 and passes when SLAHours is 2,
						// while 3h00m fails.
						if (durationTotalHandleTime.getStandardHours() <= SLAHours){
							total_count_acceptable_sla++;
						}else{
							total_count_unacceptable_sla++;
						}
					}
					
					
					
					// Agent time runs from assignment to resolution and is only added when
					// resolution is later. The item still counts in total_interactions, so skipped
					// items pull agents_aht down.
					if (itemEndTime > itemAssignedTime){
					    fromDate = new DateTime(itemAssignedTime, dtz);
					    toDate = new DateTime(itemEndTime, dtz);	  
					    Duration durationAgentHandleTime = sla.calculateElapsedTime(fromDate, toDate,dtz);
					    
					    if (durationAgentHandleTime != null){
					    	total_agents_handle_time = total_agents_handle_time + (int)durationAgentHandleTime.getStandardSeconds();
					    }
					}
					
					// Matching is case-insensitive and by substring, checked in this order; items
					// from other sources still count toward the time and SLA figures but add no
					// sentiment.
					if (source.toLowerCase().contains("twitter") ){
						twitter_negative_count = twitter_negative_count + resultSet.getInt("negative");
						twitter_positive_count = twitter_positive_count + resultSet.getInt("positive");
						twitter_neutral_count = twitter_neutral_count + resultSet.getInt("neutral");
					}else if (source.toLowerCase().contains("facebook") ){
						facebook_negative_count = facebook_negative_count + resultSet.getInt("negative");
						facebook_positive_count = facebook_positive_count + resultSet.getInt("positive");
						facebook_neutral_count = facebook_neutral_count + resultSet.getInt("neutral");
					}else if (source.toLowerCase().contains("youtube") ){
						youtube_negative_count = youtube_negative_count + resultSet.getInt("negative");
						youtube_positive_count = youtube_positive_count + resultSet.getInt("positive");
						youtube_neutral_count = youtube_neutral_count + resultSet.getInt("neutral");
					}
					
					
				}
				
				 log.debug(	"Pizza Hut report startTime[%s] endTime[%s] total interactions [%d]",startTime.toString(),endTime.toString(),total_interactions.intValue());
				
				 mProfileExecutiveData = new ProfileExecutiveSummaryData(SLAHours,timezone);
				 
				 mProfileExecutiveData.setActivity_date(endTime);
				 mProfileExecutiveData.setTotal_interactions(total_interactions.intValue());
				 
				 mProfileExecutiveData.setTotal_count_acceptable_sla(total_count_acceptable_sla);
				 mProfileExecutiveData.setTotal_count_unacceptable_sla(total_count_unacceptable_sla);
				 
				 mProfileExecutiveData.setGroup_total_handle_time(group_total_handle_time);
				 mProfileExecutiveData.setTotal_agents_handle_time(total_agents_handle_time);
				 
				 // Example: 5400 seconds over 3 interactions gives 1800.0 seconds. With no
				 // interactions agents_aht keeps its initial 0.0.
				 if (total_interactions > 0)
				 {
					 group_aht = group_total_handle_time/total_interactions;
					 agents_aht = total_agents_handle_time/total_interactions;

				 }else{
					 group_aht = 0.0;
				 }
				 
				 mProfileExecutiveData.setGroup_aht(group_aht);
				 mProfileExecutiveData.setAgents_aht(agents_aht);
				 
				 
				 if (total_interactions > 0){
					 // Division is in double because total_interactions is Double: 3 acceptable
					 // out of 4 gives 75.0.
					 group_sla = (total_count_acceptable_sla/total_interactions)*100;
				 }else{
					group_sla = 0.0; 
				 }

				 mProfileExecutiveData.setGroup_sla(group_sla);
				 
				 
				 mProfileExecutiveData.setTwitter_negative_count(twitter_negative_count);
				 mProfileExecutiveData.setTwitter_neutral_count(twitter_neutral_count);
				 mProfileExecutiveData.setTwitter_positive_count(twitter_positive_count);

				 mProfileExecutiveData.setFacebook_negative_count(facebook_negative_count);
				 mProfileExecutiveData.setFacebook_neutral_count(facebook_neutral_count);
				 mProfileExecutiveData.setFacebook_positive_count(facebook_positive_count);

				 mProfileExecutiveData.setYoutube_negative_count(youtube_negative_count);
				 mProfileExecutiveData.setYoutube_neutral_count(youtube_neutral_count);
				 mProfileExecutiveData.setYoutube_positive_count(youtube_positive_count);

				 mProfileExecutiveData.setClosed_Pushed_Link(closed_Pushed_Link);
				 mProfileExecutiveData.setClosed_Resolved(closed_Resolved);
				 mProfileExecutiveData.setClosed_Inappropriate_Language(closed_Inappropriate_Language);
				 mProfileExecutiveData.setClosed_No_Action_Required(closed_No_Action_Required);
				 mProfileExecutiveData.setClosed_Retweet(closed_Retweet);

			} catch (Exception e) {
				// Logged and rethrown wrapped, so the caller's catch sees it; the finally block
				// disconnects on both paths.
				log.exception(e,
						"tenantId[%s]:  ProfileExecutiveSummaryReport::getTotals EXCEPTION select ", tenantId.toString());
				throw new RuntimeException(e);
			} finally {
				odbcAccess.Disconnect();
			}
		}
		
		
	}

	/**
	 * Writes one bold, centred, grey-filled string cell per header entry. A new style and font is
	 * created for every cell rather than shared.
	 */
	private void createHeader(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, String[] objArr)
		{
		    Row row = sheet.createRow(rowNumber);
		    int cellnum = 0;
		    for (String colData : objArr) {
		        Cell cell = row.createCell(cellnum++);
		        cell.setCellType(Cell.CELL_TYPE_STRING);
		        cell.setCellValue(colData);
		        
		        XSSFCellStyle style = workbook.createCellStyle();
		        style.setAlignment(CellStyle.ALIGN_CENTER);
		        
		        XSSFFont arialBoldFont = workbook.createFont();
		        arialBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		        arialBoldFont.setFontName("Arial");
		        arialBoldFont.setFontHeightInPoints((short) 12);
		        style.setFont(arialBoldFont);
		        
		        style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		        
		        cell.setCellStyle(style);
		    }
		}
	
	/**
	 * Fills cells left to right; a value of any other type, such as Double, or a null leaves its
	 * cell created but blank.
	 */
	private void addRow(int rowNumber, XSSFSheet sheet, Object[] objArr)
	{
	    Row row = sheet.createRow(rowNumber);
	    int cellnum = 0;
	    for (Object obj : objArr) {
	        Cell cell = row.createCell(cellnum++);
	        if (obj instanceof String){
	            cell.setCellValue((String) obj);
	        }else if (obj instanceof Integer){
	            cell.setCellValue((Integer) obj);
	        }else if (obj instanceof Long){
	            cell.setCellValue((Long) obj);
	        }else if (obj instanceof Float){
	            cell.setCellValue((Float) obj);
	        }
	    }
	}
	
	/**
	 * Writes a sheet named "Report" with the header in row 0 and the single data row in row 1. Any
	 * failure, including from the file stream, is rethrown unchecked.
	 */
	private void generateExcelDoc(String filename, ProfileExecutiveSummaryData summaryData) 
	{
	    try {
	        XSSFWorkbook workbook = new XSSFWorkbook(); 
	        XSSFSheet sheet = workbook.createSheet("Report");
	         
	        int rownum = 0;
	        
	        createHeader(rownum++, workbook, sheet, ProfileExecutiveSummaryData.getRowHeader());
	        addRow(rownum++,sheet,summaryData.getRowData());
	 
	        FileOutputStream out = new FileOutputStream(new File(filename));
	        workbook.write(out);
	        out.close();
	    } catch ( Exception ex ) {
	        throw new RuntimeException(ex);
	    }
	}

			 
	/**
	 * Writes the static header string followed by the row string, encoded with the platform
	 * default charset. An existing file is overwritten. Failures, including a null
	 * mProfileExecutiveData, are logged and not propagated.
	 */
	public void generateCSVData(boolean isSamba, String filename,String username, String password) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("ProfileExecutiveSummaryReport::generateCSVData ", new Object[0]);	
		 try{ 
			 	 File file = new File(filename);
          		 
        		 FileOutputStream fos = new FileOutputStream(file);
        		 fos.write(ProfileExecutiveSummaryData.getCSVHeader().getBytes());
        		 

        		 fos.write(mProfileExecutiveData.getRowDataAsCSVString().getBytes());
				

				fos.flush();
				fos.close();		
	
	     } catch ( Exception ex ) {
	        log.exception(ex, "ProfileExecutiveSummaryReport::generateCSVData EXCEPTION", new Object[0]);
	     }
	}
	
	/**
	 * Same data as the CSV writer, rendered as an XLSX workbook; exceptions from generateExcelDoc
	 * are logged here.
	 */
	public void generateExcelData(String filename) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("ProfileExecutiveSummaryReport::generateExcelData ", new Object[0]);	
		 try{ 
			 generateExcelDoc(filename,mProfileExecutiveData);
	     } catch ( Exception ex ) {
	        log.exception(ex, "ProfileExecutiveSummaryReport::generateExcelData EXCEPTION", new Object[0]);
	     }
	}

	
	
	
	/**
	 * Produces a name of the form /APAC_SOCIALCOUNTS_MMddyyyy.<formatType> from the local date one
	 * second before endTime. Month is converted from Calendar's zero-based value, and month and
	 * day are zero-padded, so March 5 gives "0305". TimeZone.getTimeZone falls back to GMT for an
	 * unknown id.
	 */
	public static String generateFileNamePizzaHutFormat(String formatType, Long endTime, String timezone) {

		// Filename format is /APAC_SOCIALCOUNTS_<MMddyyyy>.<formatType>
		String filename = null;
		TimeZone tz = TimeZone.getTimeZone(timezone);
		Calendar date = GregorianCalendar.getInstance(tz);
		date.setTimeInMillis((endTime - 1) * 1000);
		Integer day = date.get(Calendar.DAY_OF_MONTH);
		Integer month = date.get(Calendar.MONTH) + 1;
		int year = date.get(Calendar.YEAR);
		
		String displayMonth = month.toString();
		if (month < 10){
			displayMonth = "0" + month.toString();
		}
		
		String displayDay = day.toString();
		if (day < 10){
			displayDay = "0" + day.toString();
		}
		
		filename = "/APAC_SOCIALCOUNTS_" + displayMonth + displayDay + year + "." + formatType;
		return filename;
	}



}
