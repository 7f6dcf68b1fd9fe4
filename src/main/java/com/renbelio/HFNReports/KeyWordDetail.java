/*
 * Builds a keyword report for one tenant and a time range given in epoch seconds, and returns a
 * link to an Excel workbook. getData stores the formatted dates and keyword text in instance
 * fields, then runKeyWordDetail runs the search. getSOLRItems asks a SOLR search service for the
 * ids of items matching the keywords. runKeyWordDetail then reads those items from the database
 * through a parameterised SQL query and sorts them. generateExcelDoc writes the workbook to the
 * FTP path, and the result holds one object with its public URL, or nothing on any failure. The
 * workbook's detail row reads the fields that getData set, so they must be set before the workbook
 * is built.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyWordDetail {
	LoggerI				log = Log4jImp.getInstance();

	/**
	 * Set by getData and read by getReportDetails for row 1 of the sheet; they stay empty strings
	 * until getData runs and are shared by every call on the same instance.
	 */
	String 	startDate = "", endDate = "", keywords = "";
	/**
	 * Both range values are epoch seconds, since getDateDisplay multiplies them by 1000. The
	 * fields are set first so the workbook header can show them, then all the work is handed to
	 * runKeyWordDetail.
	 */
	public JSONArray getData(long tenantId, long filterReportDateRangeStart, long filterReportDateRangeEnd, String keyWords, String timezone) {
		log.debug("", new Object[0]);
		log.debug("KeyWordDetail.getData() v1.3", new Object[0]);
		log.debug("  Params -  DRS %s, DRE %s, TZ %s ", filterReportDateRangeStart, filterReportDateRangeEnd, timezone);
		log.debug("  Params -  KeyWords: %s ", keyWords);
		log.debug("", new Object[0]);

		try {
			keywords = keyWords;
			startDate = getDateDisplay(filterReportDateRangeStart, timezone); 
			endDate = getDateDisplay(filterReportDateRangeEnd, timezone);

		} catch (Exception e) {
			log.exception(e, "Unable to create StartDate and EndDate", new Object[0]);
		}

		return runKeyWordDetail(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, keyWords, timezone);

	}

	/**
	 * The array stays empty if the connection fails, SOLR finds nothing, no row is read, or the
	 * workbook cannot be written. Otherwise it holds one object whose URL key is the link. lvnow
	 * is in seconds and goes into the file name, so two runs for the same tenant in the same
	 * second write to the same file.
	 */
	private JSONArray runKeyWordDetail(long tenantId, long startPeriod, long endPeriod, String keyWords, String timeZone) {
		JSONArray 		result 		= new JSONArray();
		boolean			hasItems	= false;
		long 			lvnow 		= System.currentTimeMillis()/1000;
		ODBCAccess  	odbcAccess  = new ODBCAccess();

		if(!odbcAccess.ConnectToContext(Reports.mODBCContext)) return result; //Return empty array.		

		ArrayList <KeyWordDetailData> items = new ArrayList <KeyWordDetailData> ();

		try {
			log.debug("Calling SOLR", new Object[0]);
			String itemsList = getSOLRItems(startPeriod, endPeriod, keyWords, tenantId);
			// null means the HTTP call or parsing failed, and empty means no document had a
			// sid_id; both skip the database query. This return is inside the try, so the finally
			// block still disconnects.
			if(itemsList == null || itemsList.isEmpty()) return result;

			int	cont = 0;			
			//Query to execute in database
			String 	lvQuery = "  SELECT 	"+
					"	socialitems.id 						AS itemid, 			"+
					"	socialitems.datePublished 			AS date, 			"+
					"	socialitems.tenantId 				AS tenantid, 		"+
					"	profiles.id 						AS profileid, 		"+
					"	profiles.name 						AS profilename, 	"+
					" 	author.firstName					AS authorFirstName, "+
					" 	source, 												"+
					" 	attributesvalues.attributeValue 	AS sourcetag, 		"+
					" 	itemsAttributes.attributeId 		AS attid, 			"+
					"	fulldata,	  										"+
					"	authoraccounts.fullname 			AS author, 			"+
					"	CASE 												"+
					"		WHEN socialitemstags.manualSentiment IS NULL 	"+
					"			THEN socialitemstags.sentimentScore 		"+
					"				ELSE socialitemstags.manualSentiment 	"+
					"	END 					AS sentiment 				"+
					" FROM socialitems  									"+
					" LEFT JOIN socialitemsdata 							"+
					" 	ON socialitemsdata.id = socialitems.id 				"+
					" LEFT JOIN profiles 									"+
					"	ON socialitems.profileId = profiles.id 				"+
					" LEFT JOIN authoraccounts 								"+
					"  ON socialitems.personId = authoraccounts.id 			"+
					" LEFT JOIN author 										"+
					"	ON socialitems.personId = author.id 				"+
					" LEFT JOIN socialitemstags 							"+
					" ON socialitems.id = socialitemstags.socialItemId 		"+
					" LEFT JOIN itemsAttributes 							"+
					" ON itemsAttributes.itemId = socialitems.id			"+
					" LEFT JOIN attributesvalues							"+
					" ON itemsAttributes.attributeValue = attributesvalues.attvalueId "+	
					" WHERE socialitems.id IN ("+itemsList+")			"+
					" AND socialitems.tenantid = ?  					"+
					" AND socialitems.datePublished BETWEEN ? AND ? 	"+					
					" GROUP BY socialitems.id 							";


			// itemsList goes into the IN clause as the quoted, comma-separated list built by
			// getSOLRItems. The three placeholders are bound in order: tenant, start, end. GROUP
			// BY socialitems.id gives one row per item despite the one-to-many joins.
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startPeriod);
			odbcAccess.SetField(3, endPeriod);

			log.debug("  LVQUERY: %s", lvQuery);
			log.debug("  LVQUERYParams: %s", "AND socialitems.tenantid = "+tenantId+" AND socialitems.datePublished BETWEEN "+startPeriod+" AND "+endPeriod);


			ResultSet r = odbcAccess.Select();
			// Declared outside the loop, so if reading attid throws, the value from the previous
			// row is kept.
			String attid = "nonAcme";
			log.debug("parsing items", new Object[0]);
			while (r.next()) {
				try{
					cont++; 				
					try {
						attid = r.getString("attid");						
					} catch (Exception e) {log.debug("attid exception", new Object[0]);}
					KeyWordDetailData lvRes = new KeyWordDetailData();
					// Set as soon as any row is read, even one later skipped by continue. The
					// workbook can then be produced with only its four header rows.
					hasItems = true;
					// A row whose item id or profile cannot be read is dropped through continue.
					// Failures in the other fields only leave that field unset.
					try {lvRes.setItemid(r.getString("itemid")); } catch (Exception e) { log.debug("setItemid exception", new Object[0]); continue;}
					try {lvRes.setAuthor(r.getString("author"), r.getString("authorFirstName"));  } catch (Exception e) { log.debug("setAuthor exception", new Object[0]); }
					try {lvRes.setProfile(r.getString("profilename"));  } catch (Exception e) { log.debug("setProfile exception", new Object[0]); continue;}
					try {lvRes.setSentiment(r.getInt("sentiment")); } catch (Exception e) { log.debug("setSentiment exception", new Object[0]); }
					try {lvRes.setSource(r.getString("source")); } catch (Exception e) { log.debug("setSource exception", new Object[0]); }
					try {lvRes.setText(r.getString("fulldata")); } catch (Exception e) {log.debug("setText exception", new Object[0]); }
					// getDateDisplay catches its own errors and returns "", so this fallback runs
					// only when reading the column throws. It stores the current epoch seconds as
					// plain digits, not a formatted date.
					try {lvRes.setDate(getDateDisplay(r.getLong("date"), timeZone)); } catch (Exception e) {log.debug("setDate exception", new Object[0]); long time = System.currentTimeMillis()/1000L;
									lvRes.setDate(String.valueOf(time));		}
					try {
						// Only this attribute id fills the source tag column. A null attid (no
						// joined attribute row) throws on equalsIgnoreCase and is caught, leaving
						// the tag unset.
						if(attid.equalsIgnoreCase("bf83b068-d0a1-4d91-9332-4f2ef7710fde"))
							lvRes.setSource_tag(r.getString("sourcetag")); } catch (Exception e) { log.debug("setSource_tag exception", new Object[0]); }

					items.add(lvRes);		
				}catch (Exception e) {
					log.exception(e, "Exception parsing item", new Object[0]);				
				}
			}	
			log.debug("", new Object[0]);
			log.debug("TOTAL ITEMS FOUND USING MYSQL "+cont+" items.size "+items.size(), new Object[0]);
			log.debug("", new Object[0]);		
		} catch (Exception e) {
			log.exception(e,"KeyWordDetail::runKeyWordDetail - EXCEPTION ", new Object[0]);
		}finally {
			odbcAccess.Disconnect();	
		}

		// Sorts by KeyWordDetailData's natural order, then reverses the list, so rows appear in
		// the opposite of that order.
		Collections.sort(items); 
		Collections.reverse(items);		

		// The same relative path is joined to the FTP root for writing and to the system URL for
		// the returned link.
		String lvFileName = "/tenants/"+tenantId+"/keywords_"+lvnow+".xlsx";
		String ftpName = AutomatedReports.getInstance().getFtp_path()+lvFileName;
		String publicURL = AutomatedReports.getInstance().getSystem_url()+lvFileName;

		if(hasItems){					
			log.debug("GENERATING XLS FILE", new Object[0]);
			if(generateExcelDoc(ftpName, items)){
				try {
					JSONObject res = new JSONObject();
					res.put("URL", publicURL);
					result.put(res); 
				} catch (Exception e) {
					log.debug("Exception creating response ", new Object[0]);
				}
			}			
		}

		return result;
	}

	/**
	 * Runs a dismax query over sid_fullData with mm=0, filtered by tenant and sid_creationTime
	 * range, with up to 2000 documents sorted by score. For docs with sid_id a and b it returns
	 * "'a', 'b'". It returns null if the HTTP result is null or parsing fails.
	 */
	public String getSOLRItems(long startPeriod, long endPeriod, String keyWords, long tenantid){
		log.debug("", new Object[0]);
		log.debug(" getSOLRItems()", new Object[0]);	
		log.debug("   KeyWords: %s", keyWords);
		// This call is outside the try, so a null or empty keyWords throws out of this method.
		// runKeyWordDetail's outer catch then logs it and returns an empty array.
		String 		query = removeFirstBlank(keyWords);
		log.debug("    Final Query: %s", query);
		int cont = 0;
		try {
			String res = "";
			String  solrURL 	= AutomatedReports.getInstance().getSOLRP_url();
			String 	params 		= "?q="+URLEncoder.encode(query, "UTF-8")+
					"&mm=0&fq=+sid_tenantId:"+tenantid+"&fq=+sid_creationTime:["+startPeriod+" TO "+endPeriod+"]"+
					"&sort=score desc&start=0&rows=2000&df=sid_fullData&wt=json&indent=true&defType=dismax";


			log.debug("  -> SOLRURL %s", solrURL+params);


			JSONObject 	lvResult = null;			
			lvResult = HTTPConnection.httpGet( solrURL, params );
			if(lvResult == null)
				return null;

			JSONObject responseObj = lvResult.getJSONObject("response");
			JSONArray docs = responseObj.getJSONArray("docs");	
			JSONObject 	lvItem = null;

			for(int iterator = 0; iterator < docs.length(); iterator++){  
				try{
					// Each document has its own try, so a document without sid_id makes getString
					// throw and is skipped silently without being counted.
					if(docs.get(iterator) != null){
						lvItem = docs.getJSONObject(iterator); 
						if(lvItem.getString("sid_id") != null && !(lvItem.getString("sid_id").isEmpty())) {					
							// ids end up inside a quoted SQL literal list
							String sidId = lvItem.getString("sid_id").replace("\\", "\\\\").replace("'", "''");
							if(res.isEmpty()){
								res = "'"+sidId+"'";
							}else{
								res = res + ", '"+sidId+"'";
							}    			
							cont++;
						}
					}
				}
				catch(Exception e){
				}		
			}

			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			log.debug("TOTAL ITEMS FOUND USING SOLR "+cont, new Object[0]);
			log.debug("", new Object[0]);
			log.debug("", new Object[0]);
			return res;
		} catch (Exception e) {
			log.exception(e, "Exception parsing SOLR response", new Object[0]);
		}
		return null;
	}

	/**
	 * Removes only one leading space: "  cat" becomes " cat". replaceFirst removes the first
	 * match, which is at index 0 when the first character is a space.
	 */
	private String removeFirstBlank(String keyWords){		
		String firstChar = String.valueOf(keyWords.charAt(0));		
		if (firstChar.equalsIgnoreCase(" ")){
			keyWords = keyWords.replaceFirst(" ", "");
		}
		return keyWords;		 
	}

	/**
	 * Rows 0 to 3 are fixed header rows and items start at row 4. A failure on one item row skips
	 * that row only. It returns false on any exception, including the file write, and the caller
	 * then returns no URL.
	 */
	private boolean generateExcelDoc(String filename, ArrayList <KeyWordDetailData> items) {
		try{
			XSSFWorkbook 	workbook 	= new XSSFWorkbook();  
			XSSFSheet 		sheet 		= workbook.createSheet("Report");
			log.debug("", new Object[0]);
			log.debug("Adding header", new Object[0]);
			createHeader(0, workbook,sheet, getRowHeader());
			log.debug("Adding details", new Object[0]);
			createDetailsHeader(1, workbook, sheet, getReportDetails(), 10);
			log.debug("Adding empty line", new Object[0]);
			createDetailsHeader(2, workbook, sheet, getEmptyLine(), 10);
			log.debug("Adding info", new Object[0]);  
			createDetailsHeader(3, workbook, sheet, getColumsDetails(), 10);

			int rownum = 4;
			for (KeyWordDetailData lvItem : items) {					  
				try{
					addRow(rownum++, workbook, sheet, lvItem.getRowData());			
				}catch(Exception e2){
					log.debug("Exception parsing one item...", new Object[0]);
				}
			}
			log.debug("adding autoSizeColumn", new Object[0]);
			for(int i = 0; i < 6; i++)
				workbook.getSheetAt(0).autoSizeColumn(i);		
			// Column 6 holds the long item text; 21250 is in 1/256-character units, about 83
			// characters wide, instead of being autosized like columns 0 to 5.
			workbook.getSheetAt(0).setColumnWidth(6, 21250);  

			log.debug("printing", new Object[0]);
			FileOutputStream out = new FileOutputStream(new File(filename));
			workbook.write(out);
			out.close();
			return true;
		}catch(Exception e){
			log.exception(e, "Exception creating xls file", new Object[0]);		
			return false;
		}				
	}

	/**
	 * Each cell gets its own new style and a bold 14pt Arial font. It differs from
	 * createDetailsHeader only in the fixed size.
	 */
	private void createHeader(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, String[] objArr){
		XSSFRow 		row 	 	= sheet.createRow(rowNumber);
		XSSFCellStyle	style		= null;
		XSSFFont 		arialBoldFont = null;

		int cellnum = 0;

		for (String colData : objArr) {
			Cell cell = row.createCell(cellnum++);      
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue(colData);

			style  = workbook.createCellStyle();
			style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			arialBoldFont = workbook.createFont();
			arialBoldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);			
			arialBoldFont.setFontName("Arial");			
			arialBoldFont.setFontHeightInPoints((short)14);
			style.setFont(arialBoldFont);
			style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor((short)22); // 25% grey

			cell.setCellStyle(style);
		}
	}

	/**
	 * Same styling as createHeader, but the font size comes from the caller, and every caller
	 * passes 10.
	 */
	private void createDetailsHeader(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, String[] objArr, int fontSize){
		XSSFRow 		row 	 	= sheet.createRow(rowNumber);
		XSSFCellStyle	style		= null;
		XSSFFont 		arialBoldFont = null;

		int cellnum = 0;

		for (String colData : objArr) {
			Cell cell = row.createCell(cellnum++);      
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue(colData);

			style  = workbook.createCellStyle();
			style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
			arialBoldFont = workbook.createFont();
			arialBoldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);			
			arialBoldFont.setFontName("Arial");			
			arialBoldFont.setFontHeightInPoints((short)fontSize);
			style.setFont(arialBoldFont);
			style.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor((short)22); // 25% grey

			cell.setCellStyle(style);
		}
	}

	/**
	 * The font is created once per row with normal weight and shared by all its cells. objPos
	 * follows cellnum, so columns 3 and 4 (Date Published and Sentiment) are centered and wrapped,
	 * and the rest are left-aligned. Values that are not String, Integer, Long or Float, including
	 * null, leave the cell styled but empty.
	 */
	private void addRow(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, Object[] objArr){
		XSSFRow 		row 	 	= sheet.createRow(rowNumber);
		XSSFCellStyle	style	 	= null;

		int cellnum = 0;
		XSSFFont arialBoldFont = workbook.createFont();
		arialBoldFont.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL);			
		arialBoldFont.setFontName("Arial");			
		arialBoldFont.setFontHeightInPoints((short)10);
		int objPos =0;
		for (Object obj : objArr) {
			style  = workbook.createCellStyle();
			if(objPos == 3 || objPos == 4){
				style.setAlignment(XSSFCellStyle.ALIGN_CENTER);	
				style.setFont(arialBoldFont);
				style.setWrapText(true);
				objPos++;
			}else {
				style.setAlignment(XSSFCellStyle.ALIGN_LEFT);	
				style.setFont(arialBoldFont);
				objPos++;
			}

			Cell cell = row.createCell(cellnum++);
			cell.setCellStyle(style);    
			if(obj instanceof String)
				cell.setCellValue((String)obj);
			else if(obj instanceof Integer)
				cell.setCellValue((Integer)obj);
			else if(obj instanceof Long)
				cell.setCellValue((Long)obj);
			else if(obj instanceof Float)
				cell.setCellValue((Float)obj);
		}
	}

	/**
	 * Seven entries to match the seven report columns; only the first holds a title.
	 */
	public static String[] getRowHeader() {
		String[] row = new String[7];
		row[0] = "KeyWord Data";
		row[1] = "";
		row[2] = "";
		row[3] = "";
		row[4] = "";
		row[5] = "";
		row[6] = "";
		return row;
	}

	/**
	 * Reads the fields set by getData, putting start and end dates in the first two columns and
	 * the keywords under the Text column.
	 */
	public String[] getReportDetails() {		     
		String[] col = new String[7];  
		col[0]= startDate;
		col[1]= endDate; 
		col[2] = "";
		col[3] = "";
		col[4] = "";
		col[5] = "";
		col[6] = "Keywords: "+keywords;
		return col;
	}

	/**
	 * Written as row 2 to give a styled blank row between the details and the column titles.
	 */
	public String[] getEmptyLine() {		     
		String[] row = new String[7];  
		row[0]= "";
		row[1]= ""; 
		row[2] = "";
		row[3] = "";
		row[4] = "";
		row[5] = "";
		row[6] = "";
		return row;
	} 

	/**
	 * Column order here must match the order of values returned by KeyWordDetailData.getRowData,
	 * which addRow writes cell by cell.
	 */
	public static String[] getColumsDetails() {		     
		String[] row = new String[7];  
		row[0]= "Profile";
		row[1]= "Source"; 
		row[2] = "Author";
		row[3] = "Date Published";
		row[4] = "Sentiment";
		row[5] = "Source Tag";
		row[6] = "Text";
		return row;
	}	

	/**
	 * Converts epoch seconds to MM/dd/yyyy HH:mm in the given zone; 0 with "UTC" gives "01/01/1970
	 * 00:00". TimeZone.getTimeZone treats an unknown id as GMT. A null value throws while being
	 * unboxed, is caught, and "" is returned.
	 */
	public String getDateDisplay(Long dateToDisplay, String timezone)
	{
		String lvDateTimeStr = "";
		try
		{
			Calendar 	lvCal 		= Calendar.getInstance(TimeZone.getTimeZone(timezone));

			Long 		lvTimeToSet = dateToDisplay * 1000;
			lvCal.setTimeInMillis(lvTimeToSet);
			//create the date now:

			int lvMonth =  lvCal.get((java.util.Calendar.MONTH)) + 1;
			int lvDay = lvCal.get((java.util.Calendar.DAY_OF_MONTH));
			int lvYear = lvCal.get((java.util.Calendar.YEAR));
			int lvHour = lvCal.get((java.util.Calendar.HOUR_OF_DAY));
			int lvMin = lvCal.get((java.util.Calendar.MINUTE));

			lvDateTimeStr = ((lvMonth < 10)?"0":"")+lvMonth +"/"+
					((lvDay < 10)?"0":"")+lvDay+"/"+
					((lvYear < 10)?"0":"")+lvYear + " " +
					((lvHour < 10)?"0":"")+lvHour+":"+
					((lvMin < 10)?"0":"")+lvMin;

		}
		catch(Exception e)
		{
			log.exception(e, "Exception parsing date", new Object[0]);

		}

		return lvDateTimeStr;
	}
}
