/*
 * Builds a keyword detail spreadsheet for one tenant and date range. getData formats the range
 * bounds into display strings held in instance fields, then runKeyWordDetail asks a Solr endpoint
 * for matching item ids, loads those items from the database filtered by tenant and range, sorts
 * them and writes an .xlsx file with Apache POI. The answer is a JSON array holding one object
 * with the file's public URL, or an empty array when no file was made. The fields startDate,
 * endDate and keywords are shared state: getReportDetails reads them while the workbook is built,
 * so getData must set them first, and one instance serves one report at a time.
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
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyWordDetail {

    LoggerI log                = Log4jImp.getInstance();
    String tenant               = "Northwind";
    /**
     * Display form of the range bounds, filled by getData and shown in spreadsheet row 1; they
     * stay empty if formatting yields nothing.
     */
    String startDate            = "";
    String endDate              = "";
    /**
     * Raw keyword text as the caller passed it, echoed in the details row as "Keywords: ...".
     */
    String keywords             = "";
    
    public KeyWordDetail(){}
    
    /*Report entry point: formats the date range and runs the report */
    public JSONArray getData(long tenantId, long filterReportDateRangeStart, long filterReportDateRangeEnd, String keyWords, String timezone){     
        log.debug("",  new Object[0]);
        log.debug("KeyWordDetail.getData() v1.3",  new Object[0]);
        log.debug("  Params -  DRS %s, DRE %s, TZ %s ",  new Object[] { filterReportDateRangeStart, filterReportDateRangeEnd, timezone});
        log.debug("  Params -  KeyWords: %s ",   new Object[] { keyWords });
        log.debug("",  new Object[0]);
        
        // A failure here only leaves the display fields as they were; the report still runs with
        // the raw epoch values.
        try{
            keywords   = keyWords;
            startDate  = getDateDisplay(filterReportDateRangeStart, timezone);
            endDate    = getDateDisplay(filterReportDateRangeEnd, timezone);
        }catch(Exception e){
            log.exception(e, "Unable to create StartDate and EndDate", new Object[0]);
        }
        // The formatted strings are not passed on; they reach the spreadsheet through the fields
        // set above.
        return runKeyWordDetail(tenantId, filterReportDateRangeStart, filterReportDateRangeEnd, keyWords, timezone);
    }
    
    /*generate report */
    private JSONArray runKeyWordDetail(long tenantId, long startPeriod, long endPeriod, String keyWords, String timeZone){
        // Every early exit returns this array still empty, which tells the caller no report was
        // produced.
        JSONArray    result   = new JSONArray();
        boolean      hasItems = false;
        
        // Epoch seconds at start of run, used only to make the output file name, e.g.
        // keywords_1700000000.xlsx.
        long        lvnow    = System.currentTimeMillis() / 1000L;
        ODBCAccess odbcAccess = new ODBCAccess();
        // A failed connection returns before Solr is queried at all.
        if(!odbcAccess.ConnectToContext(Reports.mODBCContext)){
            return result;
        }        
        ResultSet                 r = null;
        ArrayList<KeyWordDetailData> items = new ArrayList<KeyWordDetailData>();
        try{
            log.debug("Calling SOLR", new Object[0]);
            //------------------------------------------------------------------
            //Get items IDs from SOLR, considering user input for KeyWords
            
            String itemsList = getSOLRItems(startPeriod, endPeriod, keyWords, tenantId);
            
            // Null means the Solr call or its parsing failed, empty means no hits; both end with
            // an empty result, and the finally block still disconnects because the return is
            // inside the try.
            if(itemsList == null || itemsList.isEmpty()){
                return result;
            }
            // Counts every row read, including rows later skipped, so the log can compare it with
            // items.size().
            int cont = 0;
            //------------------------------------------------------------------
            //Get ALL items data from MySQL
        String lvQuery = "  SELECT socialitems.id \t\t\tAS itemid, " + 
                         "socialitems.datePublished \tAS date, " + 
                         "socialitems.tenantId \t\tAS tenantid, " + 
                         "profiles.id \t\t\t\tAS profileid, " + 
                         "profiles.name \t\t\t\tAS profilename, " + 
                         " author.firstName\t\t\tAS authorFirstName, "+
                         "source, " + 
                         "attributesvalues.attributeValue AS sourcetag, " + 
                         "itemsAttributes.attributeId AS attid, " +
                         "fulldata, " + 
                         "authoraccounts.fullname \tAS author, " + 
                         "CASE " + 
                         "WHEN socialitemstags.manualSentiment IS NULL " + 
                         "THEN socialitemstags.sentimentScore " + 
                         "ELSE socialitemstags.manualSentiment " + 
                         "END AS sentiment " + 
                         "FROM socialitems  " + 
                         "LEFT JOIN socialitemsdata  ON socialitemsdata.id = socialitems.id " + 
                         "LEFT JOIN profiles \t\tON socialitems.profileId = profiles.id " + 
                         "LEFT JOIN authoraccounts   ON socialitems.personId = authoraccounts.id " + 
                         "LEFT JOIN author \t\t\tON socialitems.personId = author.id " + 
                         "LEFT JOIN socialitemstags  ON socialitems.id = socialitemstags.socialItemId " + 
                         "LEFT JOIN itemsAttributes  ON itemsAttributes.itemId = socialitems.id " + 
                         "LEFT JOIN attributesvalues ON itemsAttributes.attributeValue = attributesvalues.attvalueId  " + 
                         "WHERE socialitems.id IN (" + itemsList + ") " +
                         "AND socialitems.tenantid = ?  " + 
                         "AND socialitems.datePublished BETWEEN ? AND ?  " + 
                         "GROUP BY socialitems.id ";
            // The id list is already quoted and escaped by getSOLRItems and is inlined into IN
            // (...); tenant and the two range bounds are bound to the three placeholders in query
            // order. GROUP BY collapses the rows multiplied by the joins to one per item.
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, startPeriod);
            odbcAccess.SetField(3, endPeriod);
            log.debug("  LVQUERY: %s", new Object[] { lvQuery });
            log.debug("  LVQUERYParams: %s", new Object[] { "AND socialitems.tenantid = " + tenantId + " AND socialitems.datePublished BETWEEN " + startPeriod + " AND " +  endPeriod});
            r = odbcAccess.Select();
            
            // Holds the current row's attribute id; if reading it throws, the value from the
            // previous row is kept.
            String attid = "nonNorthwind";
             
            log.debug("parsing items", new Object[0]);
            while(r.next()){
                try{                    
                    cont++;
                    try{
                        attid = r.getString("attid");
                    }catch(Exception e){ log.debug("attid exception", new Object[0]); }
                    //Parse one ITEM --------------------------------------------
                    KeyWordDetailData lvRes = new KeyWordDetailData();
                    // Set as soon as any row is read, even one skipped below, so a spreadsheet can
                    // be written with header rows only.
                    hasItems = true;
                    // Rows whose id or profile cannot be read are dropped via continue; failures
                    // on the other fields only leave that field unset.
                    try{
                        lvRes.setItemid( r.getString("itemid") );
                    }catch(Exception e){
                        log.debug("setItemid exception", new Object[0]);
                        continue;
                    }
                    try{
                        lvRes.setAuthor(r.getString("author"), r.getString("authorFirstName"));
                    }catch(Exception e){log.debug("setAuthor exception", new Object[0]);}
		    
                    try{
                        lvRes.setProfile(r.getString("profilename"));
                    }catch(Exception e){
                        log.debug("setProfile exception", new Object[0]);
                        continue;
                    }
                    try{ 
                        // Sentiment is the manual value when present, otherwise the computed
                        // score, per the CASE in the query; JDBC getInt returns 0 for SQL NULL.
                        lvRes.setSentiment(r.getInt("sentiment")); 
                    }catch(Exception e){ log.debug("setSentiment exception", new Object[0]); }
                    try{ 
                        lvRes.setSource(r.getString("source")); 
                    }catch(Exception e){ log.debug("setSource exception", new Object[0]); }
                    try{
                        lvRes.setText(r.getString("fulldata")); 
                    }catch(Exception e){ log.debug("setText exception", new Object[0]); }
		    try{
			// The stored date is epoch seconds shown in the caller's zone; on failure the current
			// epoch seconds are stored as plain digits instead.
			lvRes.setDate(getDateDisplay(r.getLong("date"), timeZone));
		    }catch(Exception e){
			log.debug("setDate exception", new Object[0]);
			long time = System.currentTimeMillis() / 1000L;
			lvRes.setDate(String.valueOf(time));
		    }
		    try{
			// The source tag is filled only when the row's attribute id equals this fixed id; a
			// null attid throws here and is caught, leaving the tag unset.
			if(attid.equalsIgnoreCase("bf83b068-d0a1-4d91-9332-4f2ef7710fde")){                        
			    lvRes.setSource_tag(r.getString("sourcetag"));
			}
		    }catch(Exception e){ log.debug("setSource_tag exception", new Object[0]); }
                    items.add(lvRes);
                }catch(Exception e){
                    log.exception(e, "Exception parsing item", new Object[0]);
                }
            }
            
            log.debug("", new Object[0]);
            log.debug("TOTAL ITEMS FOUND USING MYSQL " + cont + " items.size " + items.size(), new Object[0]);
            log.debug("", new Object[0]);
        }catch(Exception e){
            log.exception(e, "KeyWordDetail::runKeyWordDetail - EXCEPTION ",  new Object[0]);
        } finally{
            // Runs on every path, including the early return when Solr gives no ids.
            odbcAccess.Disconnect();
        }
        // Sort by KeyWordDetailData's natural order, then reverse it to get descending order.
        Collections.sort(items);
        Collections.reverse(items);
        
        // One relative path serves both targets: appended to the FTP path for writing and to the
        // system URL for the link. Tenant 42 at second 1700000000 gives
        // /tenants/42/keywords_1700000000.xlsx.
        String lvFileName = "/tenants/" + tenantId + "/" + "keywords_"    + lvnow + ".xlsx";
        String ftpName    = AutomatedReports.getInstance().getFtp_path()  + lvFileName;
        String publicURL  = AutomatedReports.getInstance().getSystem_url() + lvFileName;
        
        // The URL is returned only when at least one row was read and the file was written without
        // error.
        if(hasItems){ 
            //Generate XLS document --------------------------------------------
            log.debug("GENERATING XLS FILE" , new Object[0]);
            if(generateExcelDoc(ftpName, items)){
                try{
                    JSONObject res = new JSONObject();
                    res.put("URL", publicURL);
                    result.put(res);
                }catch(Exception e){log.debug("Exception creating response ", new Object[0]);} 
            }
        }
        return result;
    }
    
    /**
     * Returns false on null input or when any element's id equals pItem's id under ==; returns
     * true only when no element matches.
     */
    public boolean listContainsElement(ArrayList<KeyWordDetailData> items, KeyWordDetailData pItem){
        if(items == null || pItem == null){
            return false;
        }
        for(KeyWordDetailData item: items){
            if(item.getItemid() == pItem.getItemid()){
                return false;
            }
        }
        return true;
    }
       
    /**
     * Ignores its arguments and returns a fixed list in the same quoted, comma-separated form
     * getSOLRItems builds.
     */
    public String getSOLRItemsDEBUG(long startPeriod, long endPeriod, String keyWords){
        return "'31b8a969-1f70-4fed-bfcd-54d26827c3d0','cb2d5cb6-56b0-45a0-ab34-646d29516d0b','e114a23f-4bad-43b5-aaca-349e928bc2a5','8a05ef1a-5144-4f5f-93ed-7cbeae264fe8','03f1e22b-cbab-4726-9802-fcfea5c66ef7'";
    }
    
    /*Get items IDs from SOLR*/
    public String getSOLRItems(long startPeriod, long endPeriod, String keyWords, long tenantid){
        log.debug("",  new Object[0]);
        log.debug(" getSOLRItems()",  new Object[0]);
        log.debug("   KeyWords: %s", new Object[] { keyWords });
        // Runs outside the try, so empty or null keywords throw here and reach runKeyWordDetail's
        // catch, which yields an empty result.
        String query = removeFirstBlank(keyWords);
        log.debug("    Final Query: %s", new Object[] { query });
        int cont = 0;
        try{
            String res = "";
            String solrURL    = AutomatedReports.getInstance().getSOLRP_url();
            // Dismax search over sid_fullData with mm=0, filtered to the tenant and an inclusive
            // creation time range, best score first, capped at 2000 ids. The query text is
            // inserted exactly as given.
            String params     = "?q="+query+"&mm=0&fq=+sid_tenantId:"+tenantid+"&fq=+sid_creationTime:["+startPeriod+" TO "+endPeriod+"]&sort=score desc&start=0&rows=2000&df=sid_fullData&wt=json&indent=true&defType=dismax";
            log.debug("  -> SOLRURL %s", new Object[] { solrURL+params });
		    
            JSONObject lvResult = null;
            lvResult = HTTPConnection.httpGet(solrURL, params);
            
            // A null response passes on as null, which the caller treats as no items.
            if(lvResult == null){
                return null;
            }
            
            JSONObject responseObj   = lvResult.getJSONObject("response");
            JSONArray  docs          = responseObj.getJSONArray("docs");
            
            for (int iterator=0; iterator < docs.length(); iterator++){
                try{
                    // Builds a list ready for SQL IN: backslashes are doubled first, then single
                    // quotes, so ids x and o'k give 'x', 'o''k'.
                    if(docs.get(iterator) != null){
                        JSONObject lvItem = docs.getJSONObject(iterator);
                        
                        if(lvItem.getString("sid_id") != null && 
                           !lvItem.getString("sid_id").isEmpty()){
                            //IDs end up inside a quoted SQL list, escape them
                            String sidId = lvItem.getString("sid_id").replace("\\", "\\\\").replace("'", "''");
                            if(res.isEmpty()){
                                res = "'"+sidId+"'";
                            }else{
                                res += ", '"+sidId+"'";
                            }
                            cont++;
                        }
                    }
                }catch(Exception e){continue;}
            } 
            log.debug("",  new Object[0]);
            log.debug("",  new Object[0]);
            log.debug("TOTAL ITEMS FOUND USING SOLR " + cont,  new Object[0]);
            log.debug("",  new Object[0]);
            log.debug("",  new Object[0]);
            // Empty when no document carried a non-empty sid_id; the caller then returns no
            // report.
            return res;
        } catch(Exception ex) {
            log.exception(ex, "Exception parsing SOLR response",  new Object[0]);
        }
        // Reached when the response lacks "response" or "docs", or any other step throws.
        return null;
    }
    
    /**
     * Removes only one leading space: "  red" becomes " red". The regex in replaceFirst is a
     * single space, so the first match is the leading character itself.
     */
    private String removeFirstBlank(String keyWords){
        String firstChar = String.valueOf((keyWords.charAt(0)));
        if(firstChar.equalsIgnoreCase(" ") ){
            keyWords = keyWords.replaceFirst(" ","");
        }
        return keyWords;
    }
    
    /**
     * Splits on commas, removes every space inside each part, wraps it as +"part" and joins with
     * spaces, then URL-encodes. "red car,blue" gives ` +"redcar" +"blue"`, encoded as
     * +%2B%22redcar%22+%2B%22blue%22. Null or empty input gives "".
     */
    public String generateQuery(String keyWords){
        String res = "";
        if(keyWords == null || keyWords.isEmpty()){
            return res;
        }
        try{
            String aux = "";
            String[] parts = keyWords.split(",");
            for(int i=0; i< parts.length; i++){
                aux = parts[i];
                String w = "+"+"\""+aux.replace(" ","")+"\"";
                res = res + " " + w;
            }
            return URLEncoder.encode(res, "UTF-8");
        }catch(Exception e){
            log.exception(e, "Exception generateQuery()",  new Object[0]);
            return "";
        }
    }
    
    /*create excel report*/
    private boolean generateExcelDoc(String filename, ArrayList<KeyWordDetailData> items){
        boolean res = false;
        try{
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet   sheet = workbook.createSheet("Report");
            //create Header
            log.debug("",  new Object[0]);
            log.debug("Adding header",  new Object[0]);
            createHeader(0, workbook, sheet, getRowHeader());
            log.debug("Adding details",  new Object[0]);
            createDetailsHeader(1, workbook, sheet, getReportDetails(), 10);
            log.debug("Adding empty line",  new Object[0]);
            createDetailsHeader(2, workbook, sheet, getEmptyLine(), 10);
            log.debug("Adding info",  new Object[0]);
            createDetailsHeader(3, workbook, sheet, getColumsDetails(), 10);
            
            int rownum = 4;	
            for(KeyWordDetailData lvItem : items) {
                try{
                    // rownum advances before addRow runs, so a failed item keeps its possibly
                    // partly filled row and later rows do not shift up.
                    addRow(rownum++ , workbook, sheet,lvItem.getRowData());
                }catch(Exception e2){
                    log.debug("Exception parsing one item...", new Object[0]);
                }
            }
            log.debug("adding autoSizeColumn", new Object[0]);
            // The first six columns fit their content; the Text column gets a fixed width of 21250
            // units of 1/256 character, about 83 characters.
            for(int i=0; i<6; i++){
                workbook.getSheetAt(0).autoSizeColumn(i);
            }
            
            workbook.getSheetAt(0).setColumnWidth(6, 21250);
            
            log.debug("printing", new Object[0]);
            FileOutputStream out = new FileOutputStream(new File(filename));
            workbook.write(out);
            out.close();
            // Set only after the file is fully written and closed; any exception leaves false, so
            // no URL is returned.
            res = true;
        }catch(Exception e){
            log.exception(e, "Exception creating xls file", new Object[0]);
        }
        return res;
    }
    
    /**
     * Each cell gets its own new style and font: bold 14pt Arial, centered, light grey fill.
     */
    private void createHeader(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, String[] values){
        Row row = sheet.createRow(rowNumber);
        int cellnum = 0;
        Cell cell;
        for(String colData : values){
            cell = row.createCell(cellnum++);
            cell.setCellType(1);
            cell.setCellValue(colData);

            XSSFCellStyle style = workbook.createCellStyle(); //Create new style
            style.setAlignment(CellStyle.ALIGN_CENTER);
            XSSFFont arialBoldFont = workbook.createFont();
            arialBoldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
            arialBoldFont.setFontName("Arial");  
            arialBoldFont.setFontHeightInPoints((short)14);
            style.setFont(arialBoldFont);//set it to bold
            style.setFillPattern(CellStyle.SOLID_FOREGROUND);
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cell.setCellStyle(style);
        }
    }
    	
    /**
     * Same styling as createHeader except the font size is a parameter; this class passes 10 for
     * rows 1 to 3.
     */
    private void createDetailsHeader(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, String[] values, int fontSize){
        Row row = sheet.createRow(rowNumber);
        int cellnum = 0;
        Cell cell;
        for(String colData : values){
            cell = row.createCell(cellnum++);
            cell.setCellType(1);
            cell.setCellValue( colData );

            XSSFCellStyle style = workbook.createCellStyle(); //Create new style
            style.setAlignment(CellStyle.ALIGN_CENTER);
            XSSFFont arialBoldFont = workbook.createFont();
            arialBoldFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
            arialBoldFont.setFontName("Arial");  
            arialBoldFont.setFontHeightInPoints((short)fontSize);
            style.setFont(arialBoldFont);//set it to bold
            style.setFillPattern(CellStyle.SOLID_FOREGROUND);
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cell.setCellStyle(style);
        }
    }
    
    /**
     * One normal 10pt Arial font is shared by the row, with a new style per cell. Values other
     * than String, Integer, Long or Float, including null, leave the cell empty.
     */
    private void addRow(int rowNumber, XSSFWorkbook workbook, XSSFSheet sheet, Object[] values){
        Row row = sheet.createRow(rowNumber);
        int cellnum = 0;
        Cell cell;

        XSSFFont arialBoldFont = workbook.createFont();
        arialBoldFont.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL);
        arialBoldFont.setFontName("Arial");  
        arialBoldFont.setFontHeightInPoints((short)10);

        // Column positions follow getColumsDetails, so the values must come in that order.
        int objPos = 0; //column index, columns 3 and 4 get a centered, wrapped style
        for(Object obj : values){
            XSSFCellStyle style = workbook.createCellStyle();
            if(objPos == 3 || objPos == 4){//Date Published or Sentiment column
                style.setAlignment(CellStyle.ALIGN_CENTER);
                style.setFont(arialBoldFont);
                style.setWrapText(true);
                objPos++;
            } else{
                style.setAlignment(CellStyle.ALIGN_LEFT);
                style.setFont(arialBoldFont);
                objPos++;
            }
            cell = row.createCell(cellnum++);
            cell.setCellStyle(style);

            if(obj instanceof String){
                cell.setCellValue((String)obj);
            }else if(obj instanceof Integer){
                cell.setCellValue((Integer)obj);
            }else if(obj instanceof Long){
                cell.setCellValue((Long)obj);
            }else if(obj instanceof Float){
                cell.setCellValue((Float)obj);
            }
        }
    }

    /**
     * Every header array has seven entries so the title, details and column rows span the same
     * seven columns as the data.
     */
    public static String[] getRowHeader(){
        String[] row = new String[7];
        row[0]       = "KeyWord Data";
        row[1]       = "";
        row[2]       = "";
        row[3]       = "";
        row[4]       = "";
        row[5]       = "";
        row[6]       = "";
        return row;
    }
    
    /**
     * Reads the fields getData set: start and end in the first two columns, keywords over the Text
     * column.
     */
    public String[] getReportDetails(){
        String[] col = new String[7];
        col[0]       = startDate;
        col[1]       = endDate;
        col[2]       = "";
        col[3]       = "";
        col[4]       = "";
        col[5]       = "";
        col[6]       = "Keywords: " + keywords;
        return col;
    }
            
    public String[] getEmptyLine(){
        String[] row = new String[7];
        row[0]       = "";
        row[1]       = "";
        row[2]       = "";
        row[3]       = "";
        row[4]       = "";
        row[5]       = "";
        row[6]       = "";
        return row;
    }
            
    /**
     * Column names for row 3; the order must match the values addRow receives from getRowData,
     * since columns 3 and 4 get centered, wrapped styling.
     */
    public static String[] getColumsDetails(){
        String[] row = new String[7];
        row[0]       = "Profile";
        row[1]       = "Source";
        row[2]       = "Author";
        row[3]       = "Date Published";
        row[4]       = "Sentiment";
        row[5]       = "Source Tag";
        row[6]       = "Text";
        return row;
    }

    /**
     * Treats the input as epoch seconds and prints MM/dd/yyyy HH:mm in the named zone; 0 with
     * "UTC" gives "01/01/1970 00:00". An unknown zone id falls back to GMT, and a null input
     * throws on unboxing, which is caught and gives "".
     */
    public String getDateDisplay(Long dateToDisplay, String timezone){
        String lvDateTimeStr = "";
        try{
            Calendar lvCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));

            Long lvTimeToSet = dateToDisplay * 1000;
            lvCal.setTimeInMillis(lvTimeToSet);
            int lvMonth    = lvCal.get(Calendar.MONTH) + 1;
            int lvDay      = lvCal.get(Calendar.DAY_OF_MONTH);
            int lvYear     = lvCal.get(Calendar.YEAR);
            int lvHour     = lvCal.get(Calendar.HOUR_OF_DAY);
            int lvMin      = lvCal.get(Calendar.MINUTE);
            lvDateTimeStr = (lvMonth < 10?"0":"") + lvMonth+"/"+(lvDay < 10?"0":"")+lvDay+"/"+(lvYear < 10?"0":"")+lvYear+" "+(lvHour < 10?"0":"")+lvHour+":"+(lvMin < 10?"0":"")+lvMin;
        }catch(Exception e){
            log.exception(e, "Exception parsing date", new Object[0]);
        }
        return lvDateTimeStr;
    }        
}
