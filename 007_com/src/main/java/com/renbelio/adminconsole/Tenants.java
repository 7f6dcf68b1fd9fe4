/*
 * Manages rows in the tenants table and the tables tied to them. Each database method opens its
 * own ODBCAccess connection on RESTAPI.mODBCContext and disconnects when done. Reads turn result
 * rows into Tenant objects and return them as a JSONArray built from toJSON. Writes create,
 * update, flag and soft-delete tenants; a soft delete sets deletionTime to the current epoch
 * second, and 0 marks a live tenant. Creating a tenant is a chain: insert the row, find its id
 * again by name, copy every valid resources_type row into tenant_resources, claim matching
 * contactsync_resources rows, then add an Abandoned disposition. Most failures are logged and
 * reported as false, -1, 0, an empty string or an empty result rather than thrown.
 */
package com.renbelio.adminconsole;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class Tenants {
    /**
     * Lists every live tenant (deletionTime = 0) as a JSONArray of Tenant.toJSON objects, in
     * whatever order the database returns them. A failed connection gives an empty array. A
     * SQLException while walking the rows is logged, and the tenants read up to that point are
     * returned.
     */
    public static JSONArray getTenants() {
    	LoggerI log = Log4jImp.getInstance();

		log.debug("getTenants() From Database");
    	JSONArray lvArrayOfTenants = new JSONArray();
    	ODBCAccess odbcAccess = new ODBCAccess();

        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {
        	odbcAccess.CreatePrepareStatement("SELECT id,mblastkey, name,email,url,creationTime,modificationTime,iconURL," +
                    "localFileName, deletionTime, forceorganizationid, pupmprice, addonpermonthname, addonpermonthprice, volume1pack1, " +
                    "volume1pack2, volume1pack3, volume2pack1, volume2pack2, volume2pack3, volume3pack1, volume3pack2, volume3pack3, " +
                    " kloutActive,rnEndPoint,rnUsername,rnPassword,time_zone, emailCustomField, consolesBaseURL, minonixConsoles, " +
                    "webEnabled, freedomEnabled, dashboardsEnabled, emailEnabled, chatEnabled, " +
                    " externalRoutingEnabled, ignoreAgentInteractionLimit, vccDispositionOnly FROM tenants WHERE deletionTime = 0 ");
            ResultSet r = odbcAccess.Select();
            
            try {
                Tenant tenant = null;
                
                while (r.next()) {
                	// A new Tenant is built for each row. The previous one has already been put
                	// into the array as JSON, so reusing the variable does not carry values from
                	// one row into the next.
                	tenant = new Tenant();                    
                    tenant.setId(r.getString("id"));
                    tenant.setName(r.getString("name"));
                    tenant.setEmail(r.getString("email"));
                    tenant.setURL(r.getString("url"));
                    // Times are read as longs; the writers in this class store them as epoch
                    // seconds from System.currentTimeMillis() / 1000.
                    tenant.setCreationTime(r.getLong("creationTime"));
                    tenant.setModificationTime(r.getLong("modificationTime"));
                    tenant.setIconURL(r.getString("iconURL"));
                    tenant.setDeletionTime(r.getLong("deletionTime"));
                    tenant.setLocalFileName(r.getString("localFileName"));            
                    tenant.setMblastkey(r.getString("mblastkey"));
                    tenant.setForceOrganizationId(r.getString("forceorganizationid"));                    
                    // Prices and pack volumes are written as strings through Float.toString and
                    // read back here with getFloat.
                    tenant.setPupmPrice(r.getFloat("pupmprice"));
                    tenant.setAddOnPerMonthName(r.getString("addonpermonthname"));
                    tenant.setAddOnPerMonthPrice(r.getFloat("addonpermonthprice"));                        
                    tenant.setVolume1pack1(r.getFloat("volume1pack1"));
                    tenant.setVolume1pack2(r.getFloat("volume1pack2"));
                    tenant.setVolume1pack3(r.getFloat("volume1pack3"));
                    tenant.setVolume2pack1(r.getFloat("volume2pack1"));
                    tenant.setVolume2pack2(r.getFloat("volume2pack2"));
                    tenant.setVolume2pack3(r.getFloat("volume2pack3"));
                    tenant.setVolume3pack1(r.getFloat("volume3pack1"));
                    tenant.setVolume3pack2(r.getFloat("volume3pack2"));
                    tenant.setVolume3pack3(r.getFloat("volume3pack3"));
                    tenant.setUseKlout(r.getInt("kloutActive"));
                    
                    tenant.setRnEndPoint(r.getString("rnEndPoint"));
                    tenant.setRnUsername(r.getString("rnUsername"));
                    tenant.setRnPassword(r.getString("rnPassword"));
                    tenant.setTimezone(r.getString("time_zone"));
                       
                    tenant.setConsolesBaseURL(r.getString("consolesBaseURL"));
                    tenant.setMinonixConsoles(r.getInt("minonixConsoles"));
                    
                     
                    //Set freedom config
                    try { 
                        // Each optional column is read in its own try block. If one of them fails,
                        // only that attribute keeps its Tenant default and the tenant is still
                        // added. Only the first two blocks log the exception; the later ones
                        // discard it.
                        tenant.setWebEnabled(r.getInt("webEnabled"));
                        tenant.setFreedomEnabled(r.getInt("freedomEnabled"));
                    } catch (Exception e) { 
        			     log.exception(e,"Exception getting freedom config (web enabled)" );
        		    }

        		    try { 
        			   tenant.setEmailCustomField(r.getString("emailCustomField"));
        		    } catch (Exception e) { 
        			     log.exception(e,"Exception getting emailCustomField" );
        		    }
        		    
        		    try { 
        			     // Any positive value counts as enabled for the log line, but the raw
        			     // integer is stored as it is, so 2 is kept as 2.
        			     if ( r.getInt("dashboardsEnabled") > 0 ) {
                             log.debug(" THIS DOMAIN HAS THE DASHBOARDS ENABLED");
                         }
        			     
        			     tenant.setDashboardsEnabled(r.getInt("dashboardsEnabled"));
        		    } catch (Exception e ) {}
        		    
        		    try {
        		        tenant.setMinonixEmailEnabled(r.getInt("emailEnabled"));
        		    } catch (Exception e) {}
        		    
        		    try {
        		        tenant.setMinonixChatEnabled(r.getInt("chatEnabled"));
        		    } catch (Exception e) {}
        		    
        		    
        		    try {
        		        tenant.setExternalRoutingEnabled(r.getInt("externalRoutingEnabled"));
        		    } catch (Exception e) {}
        		    
        		    try {
                        tenant.setIgnoreAgentInteractionLimit(r.getInt("ignoreAgentInteractionLimit"));
                    } catch (Exception e) {}
        		    
        		    try {
                        tenant.setVCCDispositionOnly(r.getInt("vccDispositionOnly"));
                    } catch (Exception e) {}
                    
        		    
                    lvArrayOfTenants.put(tenant.toJSON());
                    
                }
            } catch (SQLException e) {
            	 log.exception(e,"EXCEPTION: getTenants" );
            }
            
            // Runs both after the loop ends normally and after a caught SQLException, so the
            // connection is released in both cases.
            odbcAccess.Disconnect();
        } 
        
        return lvArrayOfTenants;
    }
    
    void createDefaultTenantData() {

    }

    /**
     * Inserts a new tenant row and then sets up its defaults. Returns false when name is null,
     * when the connection fails, or when the insert reports fewer than one row. Otherwise it
     * returns true, even if the later resource or disposition steps fail, because their errors are
     * logged or discarded. A missing email or url becomes "Not Available", and missing prices and
     * pack volumes become 0.0.
     */
    public static boolean createTenant(String name, String email, String url, String mblastkey, String forceId, Float pupmPrice,
            String addOnPerMonthName, Float addOnPerMonthPrice, Float volume1pack1, Float volume1pack2, Float volume1pack3,
            Float volume2pack1, Float volume2pack2, Float volume2pack3, Float volume3pack1, Float volume3pack2, Float volume3pack3,
            int useKlout, long five9partitionid, long five9domainid, String rnEndPoint, String rnUsername, String rnPassword,
            String timezone, String consolesBaseURL, int minonixConsoles, int freedomEnabled) {

        LoggerI log = Log4jImp.getInstance();
        log.debug("createTenant() Database");
        String lvEmail = null;
        String lvURL = null;

        // Name is the only required argument because it is the key later used to find the new
        // row's id.
        if (name == null)
            return false;

        if (email == null)
            lvEmail = "Not Available";
        else
            lvEmail = email;

        if (url == null)
            lvURL = "Not Available";
        else
            lvURL = url;

        // The prices are boxed Floats, so they can be null. Defaulting them to 0.0f keeps
        // Float.toString below from unboxing a null.
        if (pupmPrice == null)
            pupmPrice = 0.0f;

        if (addOnPerMonthPrice == null)
            addOnPerMonthPrice = 0.0f;

        if (volume1pack1 == null)
            volume1pack1 = 0.0f;
       
        if (volume1pack2 == null)
            volume1pack2 = 0.0f;
        
        if (volume1pack3 == null)
            volume1pack3 = 0.0f;
       
        if (volume2pack1 == null)
            volume2pack1 = 0.0f;
        
        if (volume2pack2 == null)
            volume2pack2 = 0.0f;
        
        if (volume2pack3 == null)
            volume2pack3 = 0.0f;
		
    		if (volume3pack1 == null)
    		    volume3pack1 = 0.0f;
    		
    		if (volume3pack2 == null)
    			volume3pack2 = 0.0f;
    		
    		if (volume3pack3 == null)
    			volume3pack3 = 0.0f;
        
        log.debug("createTenant() Name[%s]", name);
        int lvResult = -1;
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {
            try {
                // Epoch seconds: 5_250 ms becomes 5. The same value fills both creationTime and
                // modificationTime.
                Long lvNow = System.currentTimeMillis() / 1000L;
                // There are two column lists. Without rnEndPoint the statement has 23 placeholders
                // and also leaves out consolesBaseURL, minonixConsoles and freedomEnabled, so
                // those three arguments are stored only when rnEndPoint is non-null. With
                // rnEndPoint the statement has 29 placeholders.
                if (rnEndPoint == null){
                    odbcAccess.CreatePrepareStatement("INSERT INTO tenants "
                            + "(name,email,url,mblastkey,creationTime,modificationTime, "
                            + "forceorganizationid, pupmprice, addonpermonthname, addonpermonthprice, "
                            + "volume1pack1, volume1pack2, volume1pack3, volume2pack1, volume2pack2, volume2pack3,"
                            + " volume3pack1, volume3pack2, volume3pack3, kloutActive, five9partitionid, five9domainid,time_zone)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }else{
                    odbcAccess.CreatePrepareStatement("INSERT INTO tenants "
                            + "(name,email,url,mblastkey,creationTime,modificationTime, "
                            + "forceorganizationid, pupmprice, addonpermonthname, addonpermonthprice, "
                            + "volume1pack1, volume1pack2, volume1pack3, volume2pack1, volume2pack2, volume2pack3,"
                            + " volume3pack1, volume3pack2, volume3pack3, kloutActive, five9partitionid, five9domainid,time_zone,  "
                            + "rnEndPoint, rnUsername, rnPassword, consolesBaseURL, minonixConsoles, freedomEnabled) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                odbcAccess.SetField(1, name);
                odbcAccess.SetField(2, lvEmail);
                odbcAccess.SetField(3, lvURL);
                odbcAccess.SetField(4, mblastkey);                
                odbcAccess.SetField(5, lvNow);
                odbcAccess.SetField(6, lvNow);
                odbcAccess.SetField(7, forceId);
                // Prices go to the database as text. For example, 9.5f is sent as "9.5" and a
                // defaulted value as "0.0".
                odbcAccess.SetField(8, Float.toString(pupmPrice));
                odbcAccess.SetField(9, addOnPerMonthName);
                odbcAccess.SetField(10, Float.toString(addOnPerMonthPrice));
                odbcAccess.SetField(11, Float.toString(volume1pack1));
                odbcAccess.SetField(12, Float.toString(volume1pack2));
                odbcAccess.SetField(13, Float.toString(volume1pack3));
                odbcAccess.SetField(14, Float.toString(volume2pack1));
                odbcAccess.SetField(15, Float.toString(volume2pack2));
                odbcAccess.SetField(16, Float.toString(volume2pack3));
				    odbcAccess.SetField(17, Float.toString(volume3pack1));
				    odbcAccess.SetField(18, Float.toString(volume3pack2));
				    odbcAccess.SetField(19, Float.toString(volume3pack3));
				    odbcAccess.SetField(20, useKlout);
				    // Partition and domain ids are written here at creation; updateTenant's
				    // statement does not include them.
				    odbcAccess.SetField(21, five9partitionid);
				    odbcAccess.SetField(22, five9domainid);
                odbcAccess.SetField(23, timezone);
                // Fields 24 to 29 are bound only when rnEndPoint is given. The statement chosen
                // above decides which column list these positions refer to.
                if (rnEndPoint != null) {
                    odbcAccess.SetField(24, rnEndPoint);
                    odbcAccess.SetField(25, rnUsername);
                    odbcAccess.SetField(26, rnPassword);
                    odbcAccess.SetField(27, consolesBaseURL);
                    odbcAccess.SetField(28, minonixConsoles);
                    odbcAccess.SetField(29, freedomEnabled);
                }
                // The count is compared with 1 after the finally block. An exception leaves it at
                // -1, so the method then returns false.
                lvResult = odbcAccess.InsertUpdate();
                log.debug("RESULT %s", lvResult);
            } catch (Exception e) {
                log.exception(e,"createTenant() EXCEPTION" );
            }
            finally {
                odbcAccess.Disconnect();
            }

            if (lvResult < 1)
                return false;
            
            // Runs only after a successful insert and after the connection above has been closed.
            // addSystemResourcesToTenant finds the tenant again by name among live rows, and the
            // fixed "SCL" location makes resource_id_one the starting server.
            addSystemResourcesToTenant(name, "SCL");
            
            try{
                //Adding Abandoned disposition
                long lvTenantId = getTenantId(name);

                if (lvTenantId > 0)
                    Dispositions.create("Abandoned", lvTenantId, 1, 1, 0);
            } catch (Exception e) { }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Gives a tenant one tenant_resources row for each valid resources_type row. It returns
     * without inserting anything when the tenant is not found or the connection fails. The
     * location picks the starting server: "SCL" or "LND", in any letter case, put resource_id_one
     * into current_server, and any other value puts resource_id_two. After the inserts it links
     * the tenant to contactsync_resources through updateContactSync.
     */
    private static void addSystemResourcesToTenant(String pName, String location )  {
        LoggerI log = Log4jImp.getInstance();

        log.debug("" );
        log.debug("addSystemResourcesToTenant(): [%s] ", pName );
        log.debug("" );        
        log.debug("   Name %s Location %s", pName, location );
        log.debug("" );

       // Looked up by name among live tenants; -1 means none was found.
       long tenantId = Tenants.getTenantId(pName);

       if (tenantId < 0){
           log.debug("invalid tenantId");
           return;
       }


        //GET THE AVAILABLE RESOURCES FROM THE DATABASE.
        ArrayList<Resource> resourcesList = getResourceTypes();

        // The resource types are loaded on their own connection before this one opens. An empty
        // list means no rows are inserted, but updateContactSync still runs.
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {  return; }


        //WITH WICH SERVER SHOULD WE START?
        boolean usePrimary = false;
        int intLocation = 2;
        // Example: location "lnd" matches, so a resource with ids 7 and 9 is inserted with
        // current_server 7; location "ABC" would give 9.
        if (location.equalsIgnoreCase("SCL") || location.equalsIgnoreCase("LND")){
            intLocation = 1;
            usePrimary = true;
        }
        log.debug( "");
        log.debug( "UsePrimary %s", usePrimary );
        log.debug( "");

        try {
            String lvQuery = "INSERT INTO tenant_resources " +
                    "(tenantid, resource_type, resource_id_one, resource_id_two, current_server) " +
                    "VALUES " +
                    "(?,?,?,?,?) ";

            //ADD ALL THE ENTRIES FOR THIS TENANT TO THE DATABASE.
            for (Resource lvResource : resourcesList){
                // Preparing the statement again for each resource gives every row a fresh
                // statement, with all five positions bound before InsertUpdate.
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField( 1, tenantId );
                odbcAccess.SetField( 2, lvResource.getId() );
                odbcAccess.SetField( 3, lvResource.getResource_id_one() );
                odbcAccess.SetField( 4, lvResource.getResource_id_two() );

                //SET WICH RESOURCE SHOULD THIS TENANT BE ASSIGNED ON BY DEFAULT.
                if (usePrimary){
                    log.debug( "using %s", lvResource.getResource_id_one());
                    odbcAccess.SetField( 5, lvResource.getResource_id_one() );
                }else{
                    log.debug( "using %s", lvResource.getResource_id_two());
                    odbcAccess.SetField( 5, lvResource.getResource_id_two() );
                }

                // An exception from any insert jumps to the catch, so the remaining resources and
                // the updateContactSync call are skipped.
                odbcAccess.InsertUpdate();
            }
            log.debug( "" );
            // Both lookups use their own connections and return -1 when the tenant has no live row
            // or the id cannot be read.
            long partitionId = getFive9partitionIdFromTenantId(tenantId);
            long domainId = getFive9domainIdFromTenantId(tenantId);
            updateContactSync(tenantId, partitionId, domainId );

        } catch (Exception e) {
            log.exception(e,"addSystemResourcesToTenant() EXCEPTION" );
            return;
        }finally {
            odbcAccess.Disconnect();
        }


    }
    /**
     * does the following:
     * sets the tenantId in contactsync_resources
     */
    public static void updateContactSync(long tenantId, long partitionid, long domainid){
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("updateContactSync(): tenant [%s] partition [%s] domain [%s]  ",
                tenantId,
                partitionid,
                domainid);
        log.debug("" );

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) )
        {  return; }

        try {
            log.debug("  UPDATE contactsync_resources SET " +
                    "tenantid = ?, " +
                    "domainid = ? " +
                    "WHERE partitionid = ? AND " +
                    "tenantid = -1 " , tenantId, domainid, partitionid);

            // Claims only rows for the given partition whose tenantid is still -1; rows already
            // owned by a tenant are left alone. Example: tenant 42, partition 500 and domain 77
            // turn every row with partitionid 500 and tenantid -1 into tenantid 42 and domainid
            // 77. Failures are logged and the method returns.
            String lvQuery = "UPDATE contactsync_resources SET " +
                    "tenantid = ?, " +
                    "domainid = ? " +
                    "WHERE partitionid = ? AND " +
                    "tenantid = -1  ";

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField( 1, tenantId );
            odbcAccess.SetField( 2, domainid );
            odbcAccess.SetField( 3, partitionid );
            int res = odbcAccess.InsertUpdate();
            log.debug(" contactsync_resources - RES dbUpdate: %s", res );


        } catch (Exception e) {
            log.exception(e,"updateContactSync() EXCEPTION" );
            return;
        }finally {
            odbcAccess.Disconnect();
        }

    }
    /**
     * does the following:
     * deletes the entries of this partitionid that have no tenantid and no domainid,
     * adds the contactsync_resources entry for this tenant
     * and, if the partition is not yet in contactsync, adds it for every location in dbalive
     */
    public static void enableContactSync(long tenantId, long partitionid, long domainid, long resourceId){

        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("enableContactSync(): tenant [%s] partition [%s] domain [%s] resourceid [%s] ",
                                                                tenantId,
                                                                partitionid,
                                                                domainid,
                                                                resourceId);
        log.debug("" );

        // Everything below needs the sync resource row. Without it, nothing is deleted or
        // inserted.
        Resource lvResource = getSyncResourceInfo();
        if (lvResource == null)
        {  return; }

        log.debug(" ");
        //FIRST, DELETE EVERYTHING ABOUT THIS PARTITIONID WITH WRONG TENANTID
        if (deleteFromContactSync_resource( -1, partitionid, -1 )){
            log.debug("previous vcc domain deleted");
        }

        log.debug( "");

        //WITH WICH SERVER SHOULD WE START?

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) )
        {  return; }

        // A resourceId of 1 or 2 selects the first or second id of the sync resource as
        // current_server. Any other value is taken as a concrete id and stored unchanged. Example:
        // with ids 7 and 9, a resourceId of 1 becomes 7.
        if (resourceId == 1){
            resourceId = lvResource.getResource_id_one();
        }
        if (resourceId == 2){
            resourceId = lvResource.getResource_id_two();
        }

        try {

            String lvQuery;

            lvQuery = "INSERT INTO contactsync_resources " +
                    "(tenantid, partitionid, domainid, " +
                    "resource_id_one, resource_id_two, current_server) " +
                    "VALUES " +
                    "(?,?,?,?,?,?) ";

            log.debug( "  Inserting tenant [%s] partition [%s] domain [%s] resourceid [%s] query [%s]\n",
                                                                tenantId,
                                                                partitionid,
                                                                domainid,
                                                                resourceId,
                                                                lvQuery);

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField( 1, tenantId );
            odbcAccess.SetField( 2, partitionid );
            odbcAccess.SetField( 3, domainid );
            // Both candidate ids of the sync resource are stored with the row, and current_server
            // records which one is active.
            odbcAccess.SetField( 4, lvResource.getResource_id_one() );
            odbcAccess.SetField( 5, lvResource.getResource_id_two() );
            odbcAccess.SetField( 6, resourceId );

            int res = odbcAccess.InsertUpdate();
            log.debug(" contactsync_resources - RES dbInsertUpdate: %s", res );

            // contactsync is filled only the first time a partition is seen. If any row for the
            // partition already exists, the method stops here, after the contactsync_resources
            // insert. A failed check returns false, so the rows are then written.
            boolean hasTenant = hasTenantInContactSync(partitionid);
            if (hasTenant)
               return;

            //SECOND, INSERT THIS TENANT IF NOT ALREADY THERE
            lvQuery = "SELECT id FROM dbalive";

            // Every id in dbalive is used as a location, and the partition gets one contactsync
            // row for each id.
            odbcAccess.CreatePrepareStatement(lvQuery);

            ResultSet r = odbcAccess.Select();

            List<String> locationList = new ArrayList<String>();
            while (r.next()) {
                locationList.add(r.getString("id"));

            }
            // An empty dbalive table leaves the partition out of contactsync, even though
            // contactsync_resources already holds the new row.
            if (locationList.size() <= 0){
                log.debug( "  Could not insert tenant/partitionId/domainId/resourceId - [%s]/[%s]/[%s]/[%s]: table dbalive is empty\n",
                        tenantId,
                        partitionid,
                        domainid,
                        resourceId);
                return;
            }


            // REPLACE is a MySQL statement that replaces a row conflicting on a unique key instead
            // of failing with a duplicate error.
            lvQuery = "REPLACE INTO contactsync " +
                    "(partitionId, location) " +
                    "VALUES " +
                    "(?, ?) ";

            log.debug( "  Inserting tenant[%s] partition[%s] domain[%s] resourceid[%s] query [%s]\n",
                    tenantId,
                    partitionid,
                    domainid,
                    resourceId,
                    lvQuery);

            // The partition id is bound as a string here and in hasTenantInContactSync, so both
            // treat the column the same way.
            String PID = String.valueOf(partitionid);

            // Prepared once and reused, with both positions bound again on each pass. Example:
            // dbalive ids "a" and "b" with partition 500 write ("500","a") and ("500","b"); only
            // the last result reaches the log.
            odbcAccess.CreatePrepareStatement(lvQuery);

            for (String dc : locationList){

                odbcAccess.SetField( 1, PID );
                odbcAccess.SetField( 2, dc );

                res = odbcAccess.InsertUpdate();

            }

            log.debug(" contactsync - RES dbInsertUpdate: %s", res );



        } catch (Exception e) {
            log.exception(e,"enableContactSync() EXCEPTION" );
            return;
        }finally {
            odbcAccess.Disconnect();
        }




    }

    /**
     * Tells whether contactsync already has any row for the partition, using COUNT(*) > 0. A
     * failed connection, an empty result and an exception all give false.
     */
    private static boolean hasTenantInContactSync(long partitionid){
        LoggerI log = Log4jImp.getInstance();


        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) )
        {  return false; }

        try {
            String lvQuery;

            lvQuery = "SELECT COUNT(*) FROM contactsync WHERE partitionId = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField( 1, String.valueOf(partitionid));

            ResultSet rs = odbcAccess.Select();

            if (!rs.next())
                return false;

            return rs.getInt(1) > 0;
        }catch ( Exception e ){
            log.exception(e,"hasTenantInContactSync() EXCEPTION" );
            return false;
        }finally {
            odbcAccess.Disconnect();
        }

    }

    //GET ALL POSSIBLE RESOURCE TYPES THIS SYSTEM CAN USE.
    private static ArrayList<Resource> getResourceTypes() {
        // Reads every resources_type row into a Resource and keeps only those whose check()
        // passes. Each row is parsed in its own try block, so a bad row is logged and skipped
        // while the rest are still returned. A connection failure or query error returns whatever
        // was collected, possibly an empty list but never null.
        LoggerI log = Log4jImp.getInstance();
        ArrayList<Resource> res = new ArrayList<Resource>();


        log.debug("getResourceTypes():: Database");
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {
            log.debug("getResourceTypes():: can not connect to DB");
            return res;
        }

        try {

            odbcAccess.CreatePrepareStatement("SELECT * FROM resources_type");
            ResultSet r = odbcAccess.Select();

            while (r.next()) {
                try {
                    Resource lvResource = new Resource();
                    lvResource.setId(r.getInt("id"));
                    lvResource.setType(r.getString("type"));
                    lvResource.setResource_id_one(r.getInt("resource_id_one"));
                    lvResource.setResource_id_two(r.getInt("resource_id_two"));

                    log.debug("getResourceTypes()::Resource %d  %s  %d  %d" ,
                            lvResource.getId(),
                            lvResource.getType(),
                            lvResource.getResource_id_one(),
                            lvResource.getResource_id_two());

                    if (lvResource.check())
                        res.add(lvResource);

                } catch (Exception e) {
                    log.exception(e,"getResourceTypes()::Exception parsing item" );
                }
            }

        } catch (Exception e) {
            log.exception(e,"getResourceTypes()::Exception getResources()" );
        } finally {
            odbcAccess.Disconnect();
        }

        log.debug("getResourceTypes():: Database results [%d]", res.size());
        return res;
    }

    /**
     * Loads the single resources_type row with id 20, which enableContactSync uses. Returns null
     * when the connection fails, when there is no such row, when its check() fails, or when
     * parsing or the query throws. Every null path after a successful connection ends at the
     * "ERROR!" log line.
     */
    private static Resource getSyncResourceInfo() {
        LoggerI log = Log4jImp.getInstance();

        log.debug("getSyncResourceInfo():: Database");
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {
            log.debug("getSyncResourceInfo():: can not connect to DB");
            return null;
        }

        try {

            odbcAccess.CreatePrepareStatement("SELECT * FROM resources_type WHERE id = 20");
            ResultSet r = odbcAccess.Select();

            if (r.next()) {
                try {
                    Resource lvResource = new Resource();
                    lvResource.setId(r.getInt("id"));
                    lvResource.setType(r.getString("type"));
                    lvResource.setResource_id_one(r.getInt("resource_id_one"));
                    lvResource.setResource_id_two(r.getInt("resource_id_two"));

                    log.debug("getSyncResourceInfo()::Resource %d  %s  %d  %d" ,
                            lvResource.getId(),
                            lvResource.getType(),
                            lvResource.getResource_id_one(),
                            lvResource.getResource_id_two());

                    if (lvResource.check())
                        return lvResource;

                } catch (Exception e) {
                    log.exception(e,"getSyncResourceInfo()::Exception parsing item" );
                }
            }

        } catch (Exception e) {
            log.exception(e,"getSyncResourceInfo()::Exception getResources()" );
        } finally {
            odbcAccess.Disconnect();
        }

        log.debug("ERROR!");
        return null;

    }

    /**
     * Looks up one live tenant by exact name and returns a JSONArray with zero or one element; if
     * several live rows share the name, only the first is used. Unlike getTenants, it also copies
     * the social app keys into the Tenant, loaded once before the query.
     */
    public static JSONArray getTenant(String pName)
    {
    	LoggerI log = Log4jImp.getInstance();

		log.debug("getTenant(): [%s] From Database", pName);

    	JSONArray lvArrayOfTenants = new JSONArray();
    	ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {return lvArrayOfTenants;}
        
        SocialAppsKeys lvSocialAppsKeys = new SocialAppsKeys();
        // getKeys takes no tenant argument, so the same keys are attached whatever name is asked
        // for.
        lvSocialAppsKeys.getKeys();
        
        //Work on one tenant
        odbcAccess.CreatePrepareStatement("SELECT id,mblastkey, name,email,url,creationTime,modificationTime," +
                "iconURL, localFileName,deletionTime,  forceorganizationid, pupmprice, addonpermonthname, addonpermonthprice," +
                " volume1pack1, volume1pack2, volume1pack3, volume2pack1, volume2pack2,  volume2pack3, " +
                "volume3pack1, volume3pack2, volume3pack3, kloutActive,rnEndPoint,rnUsername,rnPassword,time_zone, " +
                "emailCustomField, consolesBaseURL, minonixConsoles, " +
                "freedomEnabled, webEnabled, dashboardsEnabled, emailEnabled, chatEnabled, " +
                " externalRoutingEnabled, ignoreAgentInteractionLimit, vccDispositionOnly "
                + "FROM tenants WHERE name = ? AND deletionTime = 0 ");
        odbcAccess.SetField(1, pName);
        ResultSet r = odbcAccess.Select();
        
        try {
            Tenant tenant = null;
            
            if (r.next()) {
            	tenant = new Tenant();                    
                tenant.setId(r.getString("id"));
                tenant.setName(r.getString("name"));
                tenant.setEmail(r.getString("email"));
                tenant.setURL(r.getString("url"));
                tenant.setCreationTime(r.getLong("creationTime"));
                tenant.setModificationTime(r.getLong("modificationTime"));
                tenant.setIconURL(r.getString("iconURL"));
                tenant.setDeletionTime(r.getLong("deletionTime"));
                tenant.setLocalFileName(r.getString("localFileName")); 
                tenant.setMblastkey(r.getString("mblastkey"));
                tenant.setForceOrganizationId(r.getString("forceorganizationid")); 
                tenant.setPupmPrice(r.getFloat("pupmprice"));
                tenant.setAddOnPerMonthName(r.getString("addonpermonthname"));
                tenant.setAddOnPerMonthPrice(r.getFloat("addonpermonthprice"));                
                tenant.setVolume1pack1(r.getFloat("volume1pack1"));
                tenant.setVolume1pack2(r.getFloat("volume1pack2"));
                tenant.setVolume1pack3(r.getFloat("volume1pack3"));
                tenant.setVolume2pack1(r.getFloat("volume2pack1"));
                tenant.setVolume2pack2(r.getFloat("volume2pack2"));
                tenant.setVolume2pack3(r.getFloat("volume2pack3"));
				tenant.setVolume3pack1(r.getFloat("volume3pack1"));
				tenant.setVolume3pack2(r.getFloat("volume3pack2"));
				tenant.setVolume3pack3(r.getFloat("volume3pack3"));
                tenant.setUseKlout(r.getInt("kloutActive"));
                tenant.setFacebook_key(lvSocialAppsKeys.getFACEBOOK_API_KEY());
                tenant.setFacebook_secret(lvSocialAppsKeys.getFACEBOOK_API_SECRET());
                tenant.setTwitter_key(lvSocialAppsKeys.getTWITTER_API_KEY());
                tenant.setTwitter_secret(lvSocialAppsKeys.getTWITTER_API_SECRET());
                
                tenant.setRnEndPoint(r.getString("rnEndPoint"));
                tenant.setRnUsername(r.getString("rnUsername"));
                tenant.setRnPassword(r.getString("rnPassword"));
                tenant.setTimezone(r.getString("time_zone"));
                       
                tenant.setConsolesBaseURL(r.getString("consolesBaseURL"));
                tenant.setMinonixConsoles(r.getInt("minonixConsoles"));
                
                //Set freedom config
                try { 
                    // Uses the same per-column guards as getTenants, except that this freedom
                    // block discards its exception without logging it.
                    tenant.setWebEnabled(r.getInt("webEnabled"));
                    tenant.setFreedomEnabled(r.getInt("freedomEnabled"));
                } catch (Exception e) { }

                try { 
                    tenant.setEmailCustomField(r.getString("emailCustomField"));
                } catch (Exception e) { 
              log.exception(e,"Exception getting emailCustomField" );
                }
                
              try { 
                 if ( r.getInt("dashboardsEnabled") > 0 )
                 {
                         log.debug(" THIS DOMAIN HAS THE DASHBOARDS ENABLED");
                 }
                 
                 tenant.setDashboardsEnabled(r.getInt("dashboardsEnabled"));
              } catch (Exception e ) {}
              
              try {
                  tenant.setMinonixEmailEnabled(r.getInt("emailEnabled"));
              } catch (Exception e) {}
              
              try {
                  tenant.setMinonixChatEnabled(r.getInt("chatEnabled"));
              } catch (Exception e) {}
              
              
              try {
                  tenant.setExternalRoutingEnabled(r.getInt("externalRoutingEnabled"));
              } catch (Exception e) {}
                
              
              try {
                  tenant.setIgnoreAgentInteractionLimit(r.getInt("ignoreAgentInteractionLimit"));
              } catch (Exception e) {}
              
              try {
                  tenant.setVCCDispositionOnly(r.getInt("vccDispositionOnly"));                
              } catch (Exception e) {}
              
                lvArrayOfTenants.put(tenant.toJSON());
                
            }
        } catch (SQLException e) {
       	 log.exception(e,"EXCEPTION: getTenant" );
        }
        finally {
            // Disconnect is in finally here, so it also runs when the SQLException branch is
            // taken.
            odbcAccess.Disconnect();
        } 
        
        return lvArrayOfTenants;
    }

    /**
     * Rewrites the editable columns of one live tenant, found by id. Returns true only when the
     * update reports at least one row. The null defaults match createTenant. The partition, domain
     * and account ids, webEnabled, and the enable flags other than freedomEnabled are not part of
     * this statement.
     */
    public static boolean updateTenant(int id, String name, String email, String url, String mblastkey, String forceId,
                                       Float pupmPrice, String addOnPerMonthName, Float addOnPerMonthPrice, Float volume1pack1,
                                       Float volume1pack2, Float volume1pack3, Float volume2pack1, Float volume2pack2, Float volume2pack3,
									   Float volume3pack1, Float volume3pack2, Float volume3pack3, int useKlout, String rnEndPoint,
									   String rnUsername, String rnPassword, String timezone, String emailCustomField, String consolesBaseURL,
            int minonixConsoles, int freedomEnabled) {

        LoggerI log = Log4jImp.getInstance();
        log.debug("updateTenant() Database");
        String lvEmail = null;
        String lvURL = null;
        
        if (name == null)
            return false;
        
        if (email == null)
            lvEmail = "Not Available";
        else
            lvEmail = email;
        
        if (url == null)
            lvURL = "Not Available";
        else
            lvURL = url;
        
        if (pupmPrice == null)
            pupmPrice = 0.0f;
        
        if (addOnPerMonthPrice == null)
            addOnPerMonthPrice = 0.0f;
        
        if (volume1pack1 == null)
            volume1pack1 = 0.0f;
       
        if (volume1pack2 == null)
            volume1pack2 = 0.0f;
        
        if (volume1pack3 == null)
            volume1pack3 = 0.0f;
       
        if (volume2pack1 == null)
            volume2pack1 = 0.0f;
        
        if (volume2pack2 == null)
            volume2pack2 = 0.0f;
        
        if (volume2pack3 == null)
            volume2pack3 = 0.0f;

		if (volume3pack1 == null)
			volume3pack1 = 0.0f;

		if (volume3pack2 == null)
			volume3pack2 = 0.0f;

		if (volume3pack3 == null)
			volume3pack3 = 0.0f;
        
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {
            Long lvNow = System.currentTimeMillis()/1000L;
            long tenantId = id;
            
            // Read before the update, on its own connection, so the old value can be compared with
            // the new one; read afterwards it would always equal freedomEnabled. getFreedomEnabled
            // returns 1 when the row or the connection is missing, which skips the cleanup below.
            int wasFreedom = Tenants.getFreedomEnabled(tenantId);
            
            odbcAccess.CreatePrepareStatement("UPDATE tenants SET name = ?, email = ?, url = ?, mblastkey = ? ,"
                    + " modificationTime = ?, forceorganizationid = ?, pupmprice = ?, addonpermonthname = ?, addonpermonthprice = ?,"
                    + " volume1pack1 = ?, volume1pack2 = ?, volume1pack3 = ?, volume2pack1 = ?, volume2pack2 = ?, volume2pack3 = ?,"
					+ " volume3pack1 = ?, volume3pack2 = ?, volume3pack3 = ?, kloutActive = ?, "
                    + " rnEndPoint = ?, rnUsername = ?, rnPassword = ?, time_zone = ?, emailCustomField = ?, consolesBaseURL = ?, "
                    + "minonixConsoles = ?, freedomEnabled = ? WHERE id = ? AND deletionTime = 0");
            odbcAccess.SetField(1, name);
            odbcAccess.SetField(2, lvEmail);
            odbcAccess.SetField(3, lvURL);
            odbcAccess.SetField(4, mblastkey);
            odbcAccess.SetField(5, lvNow);
            odbcAccess.SetField(6, forceId);
            odbcAccess.SetField(7, Float.toString(pupmPrice));
            odbcAccess.SetField(8, addOnPerMonthName);
            odbcAccess.SetField(9, Float.toString(addOnPerMonthPrice));
            odbcAccess.SetField(10, Float.toString(volume1pack1));
            odbcAccess.SetField(11, Float.toString(volume1pack2));
            odbcAccess.SetField(12, Float.toString(volume1pack3));
            odbcAccess.SetField(13, Float.toString(volume2pack1));
            odbcAccess.SetField(14, Float.toString(volume2pack2));
            odbcAccess.SetField(15, Float.toString(volume2pack3));
			odbcAccess.SetField(16, Float.toString(volume3pack1));
			odbcAccess.SetField(17, Float.toString(volume3pack2));
			odbcAccess.SetField(18, Float.toString(volume3pack3));
			odbcAccess.SetField(19, useKlout);
            
            // Unlike createTenant, a null rnEndPoint does not drop columns. The three rn fields
            // are overwritten with empty strings, so clearing the end point also clears the
            // username and password.
            if (rnEndPoint != null){
                odbcAccess.SetField(20, rnEndPoint);
                odbcAccess.SetField(21, rnUsername);
                odbcAccess.SetField(22, rnPassword);
                
            }else{
                odbcAccess.SetField(20, "");
                odbcAccess.SetField(21, "");
                odbcAccess.SetField(22, "");
            }
            
            odbcAccess.SetField(23, timezone);       
            odbcAccess.SetField(24, emailCustomField);
            odbcAccess.SetField(25, consolesBaseURL);
            odbcAccess.SetField(26, minonixConsoles);   
            odbcAccess.SetField(27, freedomEnabled); 
            // Position 28 is the id in the WHERE clause. Because of the deletionTime = 0
            // condition, an update of a deleted tenant matches nothing and returns false.
            odbcAccess.SetField(28, id);
            
            int lvResult = odbcAccess.InsertUpdate();
            
            odbcAccess.Disconnect();
            
            
            // Only a change from 0 to 1 triggers cleanup: open chats are closed, and unassigned
            // emails get their profile's group. Turning the flag off or leaving it at 1 does
            // nothing more. The cleanup runs before the row count is checked.
            if (wasFreedom == 0 && freedomEnabled == 1){
                cleanOldChats(tenantId);
                cleanOldEmails(tenantId);
            }
            
            if (lvResult < 1)
                return false;
        } else {
            return false;
        }

        return true;
    }
    
    /**
     * Sets ignoreAgentInteractionLimit, and when it is nonzero also vccDispositionOnly, on one
     * live tenant. Returns false on a connection failure or when no row is updated.
     */
    public static boolean updateTenantGlobals(long tenantId, 
                                              int ignoreAgentInteractionLimit,
                                              int vccDispositionOnly) {

        LoggerI log = Log4jImp.getInstance();
        log.debug("updateTenant() Database");
       
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {
            
            // When vccDispositionOnly is 0 only the interaction limit is written. A nonzero value
            // also writes the column with the given value.
            if (vccDispositionOnly == 0) {
                odbcAccess.CreatePrepareStatement("UPDATE tenants SET ignoreAgentInteractionLimit = ? WHERE id = ? AND deletionTime = 0");    
                odbcAccess.SetField(1, ignoreAgentInteractionLimit); 
                odbcAccess.SetField(2, tenantId);
            } else {
                odbcAccess.CreatePrepareStatement("UPDATE tenants SET ignoreAgentInteractionLimit = ?, vccDispositionOnly = ? WHERE id = ? AND deletionTime = 0");    
                odbcAccess.SetField(1, ignoreAgentInteractionLimit);
                odbcAccess.SetField(2, vccDispositionOnly);
                odbcAccess.SetField(3, tenantId);
            }
           
            int lvResult = odbcAccess.InsertUpdate();
            
            odbcAccess.Disconnect();
            
            
            if (lvResult < 1)
                return false;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Soft-deletes by name: deletionTime gets the current epoch second, which hides the tenant
     * from every query here that filters on deletionTime = 0. The match ignores deletionTime, so
     * every row with that name, including rows deleted earlier, gets the new time. Resources are
     * removed only after at least one row was updated.
     */
    public static boolean deleteTenant(String name)
    {
    	LoggerI log = Log4jImp.getInstance();
    	
		log.debug("deleteTenant() Database");
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {   
            Long lvNow = System.currentTimeMillis()/1000L;

            odbcAccess.CreatePrepareStatement("UPDATE tenants SET deletionTime = ? WHERE name = ?");
            odbcAccess.SetField(1, lvNow);
            odbcAccess.SetField(2, name);
            
            int lvResult = odbcAccess.InsertUpdate();
            odbcAccess.Disconnect();
            
            if (lvResult < 1)
            	return false;
        } else {
            return false;
        }
        
        //delete resources
        Resources.deleteResourcesForTenant(name);
                
        return true;
    }
    
    /**
     * Returns the stored freedomEnabled value for the id, deleted tenants included. A missing row,
     * a failed connection and a SQLException all give 1, which callers that compare against 0
     * treat as already enabled.
     */
    public static int getFreedomEnabled(long tenantId) {
    	LoggerI log = Log4jImp.getInstance();
    	ODBCAccess odbcAccess = new ODBCAccess();
        
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {   
            odbcAccess.CreatePrepareStatement("SELECT freedomEnabled FROM tenants WHERE id = ?");
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            
            try {
                if (!r.next()) return 1;
                return r.getInt("freedomEnabled");
            } catch (SQLException e) {
           	 log.exception(e,"EXCEPTION: getTenantId" );
            } finally {
               odbcAccess.Disconnect();
            }
        }
        
        return 1;
    }

    /**
     * Finds a live tenant's id by exact name, taking the first row if several match. Returns -1
     * when there is none or the lookup fails. createTenant, createFive9Tenant and
     * addSystemResourcesToTenant use it to find a row they have just inserted.
     */
    public static Long getTenantId(String pName) {
    	LoggerI log = Log4jImp.getInstance();
    	
    	Long id = -1L;
    	ODBCAccess odbcAccess = new ODBCAccess();
        
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {   
            odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE name = ? AND deletionTime = 0");
            odbcAccess.SetField(1, pName);
            ResultSet r = odbcAccess.Select();
            
            try {
                if (r.next()) {
                	id = r.getLong("id");
                }
            } catch (SQLException e) {
           	 log.exception(e,"EXCEPTION: getTenantId" );
            } finally {
               odbcAccess.Disconnect();
            }
        }
        
        return id;
    }
    
    /**
     * Creates the tenant's directory and its emailAttachments subdirectory under the FTP path from
     * Utilities, named by the live tenant's id. Example: id 42 gives <FTP_PATH>/tenants/42/ and
     * <FTP_PATH>/tenants/42/emailAttachments. Returns false when the tenant is not found;
     * otherwise it returns the result of the second mkdirs only.
     */
    public static boolean createFolder (String pName ) {
    	LoggerI log = Log4jImp.getInstance();
    	
    	Long id = -1L;
    	boolean res = false;
    	ODBCAccess odbcAccess = new ODBCAccess();
    	
    	log.debug("");
    	log.debug("Creating tenant folder");
    	    	
        
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {   
            // Same lookup as getTenantId, done inline on this method's own connection.
            odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE name = ? AND deletionTime = 0");
            odbcAccess.SetField(1, pName);
            ResultSet r = odbcAccess.Select();
            
            try {
                if (r.next()) {
                	id = r.getLong("id");
                }
            } catch (SQLException e) {
           	 log.exception(e,"EXCEPTION: getTenantId" );
            } finally {
               odbcAccess.Disconnect();
            }
        }
        
        if (id < 0)
        	return false;
        
        // The path is built from the id, not the name, so renaming a tenant does not move its
        // folder.
        String lvPath = Utilities.getInstance().getFTP_PATH() + "/tenants/" + id + "/";
        
        try {
        	// File.mkdirs also creates missing parent directories and returns false when the
        	// directory already exists. The first result is overwritten by the second call.
        	res = new File(lvPath).mkdirs();
        	log.debug( " RES: " + res);
        	
        	lvPath = Utilities.getInstance().getFTP_PATH() + "/tenants/" + id + "/emailAttachments";
            res = new File(lvPath).mkdirs();
            log.debug( " RES: " + res);
        } catch( Exception e ) {
        	log.exception(e,"EXCEPTION:: Tenats::createFolder" );
        }
        
    	return res;
    }
    
    /**
     * Finds a live tenant by both partition id and domain id. Returns 0 on no match, no connection
     * or a query error, so a result of 0 is not a tenant id.
     */
    public static long getTenantIdFromFive9Id(Long f9partitionid, Long f9domainid) {
    	LoggerI log = Log4jImp.getInstance();
    	ODBCAccess odbcAccess = new ODBCAccess();
        
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {   
            odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE five9partitionid = ? AND five9domainid = ? AND deletionTime = 0");
            odbcAccess.SetField(1, f9partitionid);
            odbcAccess.SetField(2, f9domainid);
            ResultSet r = odbcAccess.Select();
            
            try {
                if (r.next()) {
                    // Returning inside the try still closes the connection in the finally.
                    return r.getLong("id");
                } else {
                    return 0;
                }
            } catch (SQLException e) {
           	 log.exception(e,"EXCEPTION: getTenantMblastKey" );
            } finally {
               odbcAccess.Disconnect();
            }
        }
        
    	return 0;
    }
    
    /**
     * Reads five9PartitionId for a live tenant. A null or non-positive id, a failed connection, a
     * missing row and a SQLException all give -1, which addSystemResourcesToTenant passes
     * unchanged to updateContactSync.
     */
    public static long getFive9partitionIdFromTenantId(Long tenantId) {
    	LoggerI log = Log4jImp.getInstance();
    	
    	if (tenantId == null || tenantId <= 0)
    		return -1;

    	ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) { return -1; }
        odbcAccess.CreatePrepareStatement("SELECT five9PartitionId FROM tenants WHERE id = ? AND deletionTime = 0");
        odbcAccess.SetField(1, tenantId);
        ResultSet r = odbcAccess.Select();
        
        try {
            if (!r.next()) return -1;
            return r.getLong("five9PartitionId");
        } catch (SQLException e) {
       	 log.exception(e,"EXCEPTION: getFive9partitionIdFromTenantId" );
       	 return -1;
        } finally {
           odbcAccess.Disconnect();
        }
        
        
    }
    
    /**
     * Same contract as getFive9partitionIdFromTenantId, for the domain id column: every failure
     * path gives -1.
     */
    public static long getFive9domainIdFromTenantId(Long tenantId) {
    	LoggerI log = Log4jImp.getInstance();
    	
    	if (tenantId == null || tenantId <= 0)
    		return -1;

    	ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) { return -1; }
        odbcAccess.CreatePrepareStatement("SELECT five9DomainId FROM tenants WHERE id = ? AND deletionTime = 0");
        odbcAccess.SetField(1, tenantId);
        ResultSet r = odbcAccess.Select();
        
        try {
            if (!r.next()) return -1;
            return r.getLong("five9DomainId");
        } catch (SQLException e) {
       	 log.exception(e,"EXCEPTION: getFive9domainIdFromTenantId" );
       	 return -1;
        } finally {
           odbcAccess.Disconnect();
        }
    }
    
    /**
     * Returns the live tenant's mblastkey, or "" when there is no row or the lookup fails. It
     * returns null when the column itself is SQL NULL, because ResultSet.getString returns null
     * for it.
     */
    public static String getTenantMblastKey(Long tenantId) {
    	LoggerI log = Log4jImp.getInstance();
    	String mblastkey = "";
    	
    	ODBCAccess odbcAccess = new ODBCAccess();
        
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {   
            odbcAccess.CreatePrepareStatement("SELECT mblastkey FROM tenants WHERE id = ? AND deletionTime = 0");
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            
            try {
                if (r.next()) {
                	mblastkey = r.getString("mblastkey");
                }
            } catch (SQLException e) {
           	 log.exception(e,"EXCEPTION: getTenantMblastKey" );
            } finally {
               odbcAccess.Disconnect();
            }
        }
        
        return mblastkey;
    }
    
    /**
     * Inserts or updates a tenant from the given partition, domain and account ids and feature
     * flags. An existing row is found by domain id or name, with no deletionTime filter, so a
     * soft-deleted tenant is revived by setting deletionTime back to 0. A new row gets resources
     * for the location, its folder and an Abandoned disposition. Returns true when the insert or
     * update reports at least one row; a duplicate-key error is logged and gives false.
     */
    public static boolean createFive9Tenant(String name,
    		                                String email,
    		                                String url,
    		                                long five9partitionid,
    		                                long five9domainid,
    		                                long five9accountid,
    		                                String location,
    		                                int webEnabled,
    		                                int webOnly,
                                            int emailEnabled,
                                            int chatEnabled,
                                            int externalRoutingEnabled) {
    	LoggerI log = Log4jImp.getInstance();

    	log.debug( "");
    	log.debug( "Insert / update F9-SCC tenant");

		Long lvNow = System.currentTimeMillis()/1000L;

		String lvEmail = null;
        String lvURL = null;
          	
        if (name == null)
            return false;
        
        if (email == null)
            lvEmail = "Not Available";
        else
            lvEmail = email;
        
        if (url == null)
            lvURL = "Not Available";
        else
            lvURL = url;
        
        log.debug("createFive9Tenant() Name [%s]", name);
        
        // Checked after the null check above, so an empty name is rejected before any database
        // work.
        if (name.isEmpty())
            return false;
       
        int lvResult = -1;
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {   return false;    }
        
        // The zookeeper URL comes from the vccdatacenterinfo row for the location. It is written
        // only on insert, into contactsZooKeeperHosts, and an update keeps the stored value. The
        // getter call is guarded, so a failure leaves the empty string.
        String zookeeperURL = "";
        
        //GET ZOOKEEPER URL FROM LOCATION
        DataCenterInfo lvDcInfo = Tenants.getVCCDataCenterConfigurationFromLocation(location);
        try {
            zookeeperURL = lvDcInfo.getZookeeperUrl();
        }catch (Exception e){}
        log.debug("");
        
        log.debug("  webEnabled   \t{%s} ", webEnabled);
        log.debug("  webOnly\t\t{%s} ", webOnly);
        log.debug("  five9domainId \t{%s} ", five9domainid);
        log.debug("  emailEnabled \t{%s} ", emailEnabled);
        log.debug("  chatEnabled \t{%s} ", chatEnabled);
        log.debug("  externalRoutingEnabled \t{%s} ", externalRoutingEnabled);
        
        
        
        try {
        	                
            //DOES THIS TENANT EXIST?
            
            log.debug("Checking by domainId or name");

        	// Because the match is on domain id OR name, a tenant with a new name is still found
        	// by its domain, and an existing name with a new domain id updates that row instead of
        	// inserting. If the two conditions match different rows, only the first row returned
        	// is updated.
        	odbcAccess.CreatePrepareStatement("SELECT * FROM tenants WHERE five9domainid = ? OR name = ?");
            odbcAccess.SetField(1, five9domainid);
            odbcAccess.SetField(2, name);

            ResultSet r = odbcAccess.Select();

            if (r.next()){
            	Long tenantId = r.getLong("id");
            	// Read before the update, so the comparison below uses the old freedom value
            	// rather than the one being written.
            	int wasFreedom = getFreedomEnabled(tenantId);
            	
            	log.debug("");
                log.debug("**************************************");
                log.debug("*  Alert: This tenant already exists *");
                log.debug("**************************************");
                log.debug("");
                log.debug("  tenantId SCC side --> %s ", tenantId);
                log.debug("");
            	//UPDATE TENANT
            	odbcAccess.CreatePrepareStatement("UPDATE tenants SET " +
            			"name = ?, " +
            			"email = ?, " +
            			"url = ?, " +
            			"modificationTime = ?, " +
            			"five9partitionid = ?, " +
            			"five9domainid = ?, " +
            			"five9accountid = ?, " +
            			"webEnabled = ?, " +
            			"deletionTime = 0, " +
                        "emailEnabled = ?, " +
                        "chatEnabled = ?, " +
                        "externalRoutingEnabled = ?  " +
            			"WHERE id = ? ");
                
                // The update sets the ids, the contact fields and the feature flags, and forces
                // deletionTime to 0. It leaves creationTime, freedomEnabled and the zookeeper
                // hosts unchanged; freedomEnabled is handled separately below.
                odbcAccess.SetField(1, name);
                odbcAccess.SetField(2, lvEmail);
                odbcAccess.SetField(3, lvURL);
                odbcAccess.SetField(4, lvNow);
                odbcAccess.SetField(5, five9partitionid);
                odbcAccess.SetField(6, five9domainid);
                odbcAccess.SetField(7, five9accountid);
                odbcAccess.SetField(8, webEnabled);
                odbcAccess.SetField(9, emailEnabled);
                odbcAccess.SetField(10, chatEnabled);
                odbcAccess.SetField(11, externalRoutingEnabled);
                odbcAccess.SetField(12, tenantId);
                
                lvResult = odbcAccess.InsertUpdate();
                
                log.debug(" Tenant update result " + lvResult);
                
                // freedomEnabled goes from 0 to 1 only when webEnabled and webOnly are both 1,
                // with the same chat and email cleanup as updateTenant, and goes to 0 whenever
                // webEnabled is 0. Example: wasFreedom 0, webEnabled 1 and webOnly 0 leave it at
                // 0; webEnabled 0 sets 0 whatever it was before.
                if (wasFreedom == 0 && webEnabled == 1 && webOnly == 1){
                    Tenants.setSCCFreedomEnabled(1, tenantId);
                    cleanOldChats(tenantId);
                    cleanOldEmails(tenantId);
                }
                
                if (webEnabled == 0)
                	Tenants.setSCCFreedomEnabled(0, tenantId);
            	
            } else {
            	log.debug(" Inserting new tenant");
            	
            	// Sixteen columns but fourteen placeholders: ignoreAgentInteractionLimit and
            	// vccDispositionOnly are the literal 0. Positions 1 to 12 fill the first twelve
            	// columns, 13 fills chatEnabled and 14 fills externalRoutingEnabled. Adding a
            	// column means keeping both lists and the SetField numbers in step.
            	odbcAccess.CreatePrepareStatement("INSERT INTO tenants (" +
            			"name, " +
            			"email, " +
            			"url, " +
            			"creationTime, " +
            			"modificationTime, " +
            			"five9partitionid, " +
            			"five9domainid, " +
            			"five9accountid, " +
            			"contactsZooKeeperHosts, " +
            			"webEnabled, " +
            			"freedomEnabled, " +
                        "emailEnabled, " +
                        "ignoreAgentInteractionLimit, " +
                        "chatEnabled, " +
                        "externalRoutingEnabled, " +
            			"vccDispositionOnly) " +
            			"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,0,?,?,0)");
            	odbcAccess.SetField(1, name);
            	odbcAccess.SetField(2, lvEmail);
            	odbcAccess.SetField(3, lvURL);
            	odbcAccess.SetField(4, lvNow);
            	odbcAccess.SetField(5, lvNow);
            	odbcAccess.SetField(6, five9partitionid);
            	odbcAccess.SetField(7, five9domainid);
                odbcAccess.SetField(8, five9accountid);
                odbcAccess.SetField(9, zookeeperURL);
                odbcAccess.SetField(10, webEnabled);
                // webEnabled is bound twice, so a new tenant starts with freedomEnabled equal to
                // webEnabled.
                odbcAccess.SetField(11, webEnabled);
                odbcAccess.SetField(12, emailEnabled);
                odbcAccess.SetField(13, chatEnabled);
                odbcAccess.SetField(14, externalRoutingEnabled);

                 
                lvResult = odbcAccess.InsertUpdate();

                log.debug(" Tenant insert result " + lvResult);

                // The follow-up steps run only when the insert reported a row, and their failures
                // do not change the result.
                if (lvResult > 0){
                	// The given location is passed here and decides the starting server, unlike
                	// createTenant, which always passes "SCL".
                	addSystemResourcesToTenant( name, location);
                	createFolder(name);
                	
                	try{
                    	//Adding Abandoned disposition
                        long lvTenantId = getTenantId(name);
                        
                        if (lvTenantId > 0)
                            Dispositions.create("Abandoned", lvTenantId, 1, 1, 0);
                    } catch (Exception e) { }
                }
            }
            log.debug("");
        } catch (MySQLIntegrityConstraintViolationException e) {
            log.error( "Duplicate entry same Name/ID Tenant already exists");
        } catch (Exception e) {
            log.exception(e,"createTenant() EXCEPTION" );
        }
        finally {
            odbcAccess.Disconnect();
        }

        if (lvResult < 1)
            return false;    
        
        return true;
    }
    
    /**
     * Closes the tenant's chat items (mediatype 1000) whose workedById and dispositionId are both
     * below 2. They get the agent from Users.getChatUserId, the disposition from
     * Dispositions.getChatDispositionClosed, wasResponded 1, and the current epoch second as their
     * response, assigned and disposition time. Both lookups run before the statement, so if either
     * throws, nothing is updated.
     */
    private static void cleanOldChats(Long tenantId) {
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("cleanOldChats tenant [%s]", tenantId );
        log.debug("");

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {   return;  }

        try {
            long bestDisposition = Dispositions.getChatDispositionClosed(tenantId);
            long bestAgentId = Users.getChatUserId(tenantId);
            long lvNow = System.currentTimeMillis () / 1000L;

            odbcAccess.CreatePrepareStatement("UPDATE socialitems " +
                    "SET workedById = ?, dispositionId = ?, wasResponded = 1, resDate = ?, assignedTime = ?, dispositionTime = ? " +
                    "WHERE tenantId = ? " +
                    "AND mediatype = 1000 AND workedById < 2 AND dispositionId < 2");
            odbcAccess.SetField(1, bestAgentId);
            odbcAccess.SetField(2, bestDisposition);
            odbcAccess.SetField(3, lvNow);
            odbcAccess.SetField(4, lvNow);
            odbcAccess.SetField(5, lvNow);
            odbcAccess.SetField(6, tenantId);
            int r = odbcAccess.InsertUpdate();
            log.debug(" res %s", r);

        } catch (Exception e) {
            log.exception(e,"createTenant() EXCEPTION" );
        } finally {
            odbcAccess.Disconnect();
        }


        log.debug("");
    }
    
    /**
     * For the tenant's email items (mediatype 2000) with a negative groupid, copies the groupid of
     * the profile each item points to, using a correlated subquery. In standard SQL, an item whose
     * profile is not found gets NULL from the subquery.
     */
    private static void cleanOldEmails(Long tenantId) {
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("cleanOldEmails tenant [%s]", tenantId );
        log.debug("");

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {   return;  }

        try {
            odbcAccess.CreatePrepareStatement("UPDATE socialitems s " +
                                            "SET groupid = (SELECT groupid FROM profiles p WHERE s.profileid = p.id ) " +
                                            "WHERE mediatype = 2000 and tenantid = ? and groupid < 0");
            odbcAccess.SetField(1, tenantId);
            int r = odbcAccess.InsertUpdate();
            log.debug(" res %s", r);

        } catch (Exception e) {
            log.exception(e,"createTenant() EXCEPTION" );
        } finally {
            odbcAccess.Disconnect();
        }


        log.debug("");
    }
    
    /**
     * Writes freedomEnabled for the id directly, with no deletionTime condition. Errors are logged
     * and not reported to the caller.
     */
    public static void setSCCFreedomEnabled(int freedomEnabled, long tenantId) {
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("setSCCFreedomEnabled [%s]", freedomEnabled );
        log.debug("");

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {   return;  }

        try {
            odbcAccess.CreatePrepareStatement("UPDATE tenants SET freedomEnabled = ? WHERE id = ?");
            odbcAccess.SetField(1, freedomEnabled);
            odbcAccess.SetField(2, tenantId);
            int r = odbcAccess.InsertUpdate();
            log.debug(" res %s", r);

        } catch (Exception e) {
            log.exception(e,"createTenant() EXCEPTION" );
        } finally {
            odbcAccess.Disconnect();
        }


        log.debug("");
    }

    /**
     * Returns the zookeeper URL of the first entry whose location matches, ignoring letter case.
     * Returns "" when the list is null or empty or has no match. It works on a list already
     * loaded, for example by getVCCDataCenterConfiguration, and opens no connection.
     */
    public static String getZooKeeperURLFromDCinfoArray (String location, ArrayList<DataCenterInfo> dcInfoArray ){
        String zk = "";
        if ( dcInfoArray == null || dcInfoArray.isEmpty()) return zk;

        for (DataCenterInfo dc : dcInfoArray){
            if (dc.getLocation().equalsIgnoreCase(location))
                return dc.getZookeeperUrl();
        }

        return zk;
    }

    /**
     * Lists live tenants with forceSync = 1 as JSON, filling only the id, the name and the four
     * five9 id columns. A failed connection gives an empty array. Errors while reading rows are
     * logged, and the tenants read so far are kept.
     */
    public static JSONArray getForcedSyncTenants() {
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("getForcedSyncTenants() From Database");
        log.debug("");
        
        JSONArray lvArrayOfTenants = new JSONArray();
        ODBCAccess odbcAccess = new ODBCAccess();
        try{
            if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {

                String lvQuery = "SELECT id, name, five9partitionid, five9domainid, five9accountid, five9id " +
                        "FROM tenants " +
                        "WHERE deletionTime = 0 AND forceSync = 1";

                        
                odbcAccess.CreatePrepareStatement(lvQuery);
                log.debug("  lvQuery %s ", lvQuery);
                log.debug("");

                ResultSet r = odbcAccess.Select();

                try {
                    Tenant tenant = null;

                    while (r.next()) {
                        log.debug("one tenant found " + r.getString("name"));
                         tenant = new Tenant();                    
                        tenant.setId(r.getString("id"));
                        tenant.setName(r.getString("name"));
                        tenant.setFive9accountid(r.getLong("five9accountid"));
                        tenant.setFive9domainid(r.getLong("five9domainid"));
                        tenant.setFive9partitionid(r.getLong("five9partitionid"));
                        tenant.setFive9id(r.getLong("five9id"));
                        
                        lvArrayOfTenants.put(tenant.toJSON());
                    }
                } catch (SQLException e) {
                    log.exception(e,"EXCEPTION: getTenants" );
                }
                finally {
                    odbcAccess.Disconnect();
                }

            }
        }catch (Exception e) {
            log.exception(e,"ERROR" );
        }

        return lvArrayOfTenants;
    }

    /**
     * Sets or clears forceSync on live tenants that match all three ids, each of which must be
     * non-zero. The flag is bound as the string "1" or "0". Every matching row is updated, and the
     * result is true when the update reports at least one row.
     */
    public static boolean updateForcedSyncFlag(long five9partitionid, long five9domainid, long five9accountid, boolean enable) {

        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("getForcedSyncTenants() From Database");
        log.debug("");

        if (five9partitionid == 0 || five9domainid == 0 || five9accountid == 0)  return false;

        ODBCAccess odbcAccess = new ODBCAccess();
        try{

            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {  return false;  }

            int lvResult = -1;
            String setEnable = "0";

            if (enable) setEnable = "1";

            String lvQuery = "UPDATE tenants " +
                    "SET forceSync = ? " +
                    "WHERE deletionTime = 0 AND five9accountid = ? AND five9domainid = ? AND five9partitionid = ? ";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, setEnable);
            odbcAccess.SetField(2, five9accountid);
            odbcAccess.SetField(3, five9domainid);
            odbcAccess.SetField(4, five9partitionid);

            lvResult = odbcAccess.InsertUpdate();

            return lvResult > 0;

        }catch (Exception e) {
            log.exception(e,"ERROR" );
            return false;
        } finally {
            odbcAccess.Disconnect();
        }

    }
    
    /**
     * Finds a live tenant by partition id alone, taking the first row when several tenants share
     * the partition. Returns 0 on no match, no connection or an error.
     */
    public static long getTenantIdFromFive9PartitionId(Long f9partitionid) {
        LoggerI log = Log4jImp.getInstance();
        
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) { return 0; }
        
        odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE five9partitionid = ? AND deletionTime = 0");
        odbcAccess.SetField(1, f9partitionid);
        ResultSet r = odbcAccess.Select();
        
        try {
            if (!r.next()) return 0;
            return r.getLong("id");
        } catch (SQLException e) {
       	 log.exception(e,"EXCEPTION: getTenantIdFromFive9PartitionId" );
       	 return 0;
        } finally {
           odbcAccess.Disconnect();
        }
        
        
    }

    /**
     * Marks a tenant by setting loadSocialIn90 = 1 on all of its profiles, the flag
     * isFreedomTenant reads back. The tenant is found by all three ids with no deletionTime
     * condition, and a missed lookup (id -1) stops before the update. Returns true only when at
     * least one profile was updated, so a tenant without profiles gives false.
     */
    public static boolean setTenantAsFreedom(Long five9partitionid, Long five9domainid, Long five9accountid) {

        LoggerI log = Log4jImp.getInstance();
        
        log.debug("");
        log.debug("setTenantAsFreedom()");
        log.debug("");

        // The ids are unboxed for these comparisons, and any id of 0 rejects the call before
        // connecting.
        if (five9partitionid == 0 || five9domainid == 0 || five9accountid == 0)  return false;

        ODBCAccess odbcAccess = new ODBCAccess();
        try{

            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {  return false;  }

            //Get tenant id
            long tenantid = -1;
            String lvQuery = "SELECT id FROM tenants " +
                    "WHERE five9accountid = ? AND five9domainid = ? AND five9partitionid = ? ";

            odbcAccess.CreatePrepareStatement(lvQuery);
            
            odbcAccess.SetField(1, five9accountid);
            odbcAccess.SetField(2, five9domainid);
            odbcAccess.SetField(3, five9partitionid);
            
            ResultSet r = odbcAccess.Select();
            // If several rows match, the first id returned is used.
            if (r.next()){
                tenantid = r.getLong("id");
            }
            
            if (tenantid < 0)
                return false;
            
            log.debug(" SCC tenantId %s", tenantid);
            
            //Set flag
            lvQuery = "UPDATE profiles " +
                    "SET loadSocialIn90 = 1 " +
                    "WHERE tenantid = ?";

            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantid);
            
            int lvResult = odbcAccess.InsertUpdate();

            log.debug("   res %s", lvResult);
            return lvResult > 0;

        }catch (Exception e) {
            log.exception(e,"ERROR" );
            return false;
        } finally {
            odbcAccess.Disconnect();
        }

    }

    /**
     * Overwrites emailCustomField for the id, deleted tenants included. An id of 0 is rejected,
     * and the result is true when the update reports a row.
     */
    public static boolean updateEmailCustomFieldByTenantId(long tenantId, String emailCustomField) {

        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("updateEmailCustomFieldByTenantId() From Database TENANTID [%s] emailCustomField [%s]", tenantId, emailCustomField);
        log.debug("");

        if (tenantId == 0 ) return false;

        ODBCAccess odbcAccess = new ODBCAccess();
        try{

            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {  return false;  }

            int lvResult = -1;

            String lvQuery = "UPDATE tenants " +
                    "SET emailCustomField = ? " +
                    "WHERE id = ? ";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, emailCustomField);
            odbcAccess.SetField(2, tenantId);

            lvResult = odbcAccess.InsertUpdate();

            return lvResult > 0;

        }catch (Exception e) {
            log.exception(e,"ERROR" );
            return false;
        } finally {
            odbcAccess.Disconnect();
        }

    }

    /**
     * Same as the tenant-id variant but keyed by five9domainid, so every row with that domain,
     * live or deleted, receives the value.
     */
    public static boolean updateEmailCustomFieldByDomainId(long domainId, String emailCustomField ) {

        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("updateEmailCustomFieldByDomainId() From Database DOMAINID[%s] emailCustomField [%s]", domainId, emailCustomField );
        log.debug("");

        if (domainId == 0 ) return false;

        ODBCAccess odbcAccess = new ODBCAccess();
        try{

            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {  return false;  }

            int lvResult = -1;

            String lvQuery = "UPDATE tenants " +
                    "SET emailCustomField = ? " +
                    "WHERE five9domainid = ? ";

            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField(1, emailCustomField );
            odbcAccess.SetField(2, domainId );

            lvResult = odbcAccess.InsertUpdate();

            return lvResult > 0;

        }catch (Exception e) {
            log.exception(e,"ERROR" );
            return false;
        } finally {
            odbcAccess.Disconnect();
        }

    }
    
    /**
     * Returns true when a live tenant's own id equals the given number. No connection, no match or
     * a SQLException give false.
     */
    public static boolean checkTenantIdForPartitionCollition(long partitionId) {
        LoggerI log = Log4jImp.getInstance();
        
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true) {
            odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE id = ? AND deletionTime = 0");
            odbcAccess.SetField(1, partitionId);
            ResultSet r = odbcAccess.Select();
            
            try {
                if (!r.next()) {
                    return false;
                }
                return true;
            } catch (SQLException e) {
               log.exception(e,"EXCEPTION: getTenantIdFromFive9PartitionId" );
            } finally {
               odbcAccess.Disconnect();
            }
        }
        
        return false;
        
    }


    /**
     * does the following:
     * delete everything with the listed ids
     * @return true if the delete ran without error
     */
    public static boolean deleteFromContactSync_resource(long tenantId, long partitionid, long domainid){

        LoggerI log = Log4jImp.getInstance();

        log.debug("deleteFromContactSync_resource(): t [%s] p [%s] d [%s] ", tenantId, partitionid, domainid);

        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) )  {  return false;  }

        try {

            String lvQuery;

            // All three values must match exactly; enableContactSync passes -1 for the tenant and
            // domain to reach rows that have no owner. A delete that removes no rows still returns
            // true.
            lvQuery = "DELETE FROM contactsync_resources " +
                    "WHERE tenantid = ? AND partitionid = ? AND domainid = ? ";

           
            odbcAccess.CreatePrepareStatement(lvQuery);

            odbcAccess.SetField( 1, tenantId );
            odbcAccess.SetField( 2, partitionid );            
            odbcAccess.SetField( 3, domainid );            

            int res = odbcAccess.InsertUpdate();
            log.debug(" RES SYNC - %s", res);

            return true;

        } catch (Exception e) {
            log.exception(e,"deleteFromContactSync_resource() EXCEPTION" );
            return false;
        }finally {
            odbcAccess.Disconnect();
        }


    }

    //GET ALL DATACENTER INFORMATION.
    public static ArrayList<DataCenterInfo> getVCCDataCenterConfiguration() {
        LoggerI log = Log4jImp.getInstance();
        ArrayList<DataCenterInfo> res = new ArrayList<DataCenterInfo>();


        log.debug("getVCCDataCenterConfiguration():: Database");
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {
            log.debug("getVCCDataCenterConfiguration():: can not connect to DB");
            return res;
        }

        try {

            // Each row becomes a DataCenterInfo with its id, location and zookeeper URL. A row
            // that fails to parse is logged and left out. A connection or query failure returns
            // the list as it stands, never null.
            odbcAccess.CreatePrepareStatement("SELECT * FROM vccdatacenterinfo");
            ResultSet r = odbcAccess.Select();
            DataCenterInfo lvDataCenter = new DataCenterInfo();
            while (r.next()) {
                try {
                    // A fresh object is needed for each row because the list keeps references;
                    // reusing one would make every entry show the last row.
                    lvDataCenter = new DataCenterInfo();
                    lvDataCenter.setVcc_dc_id(r.getString("vcc_dc_id"));
                    lvDataCenter.setLocation(r.getString("location"));
                    lvDataCenter.setZookeeperUrl(r.getString("zookeeper"));

                    log.debug("     -> DataCenter Information %s - %s - %s" ,
                            lvDataCenter.getVcc_dc_id(),
                            lvDataCenter.getLocation(),
                            lvDataCenter.getZookeeperUrl());

                    res.add(lvDataCenter);
                    
                } catch (Exception e) {
                    log.exception(e,"getVCCDataCenterConfiguration()::Exception parsing item" );
                }
            }

        } catch (Exception e) {
            log.exception(e,"getResourceTypes()::Exception getVCCDataCenterConfiguration()" );
        } finally {
            odbcAccess.Disconnect();
        }

        log.debug("getVCCDataCenterConfiguration():: Database results [%d]", res.size());
        return res;
    }

    //GET DATA CENTER INFORMATION FROM THE GIVEN LOCATION
    public static DataCenterInfo getVCCDataCenterConfigurationFromLocation(String location) {
        LoggerI log = Log4jImp.getInstance();
        // Never returns null. An empty DataCenterInfo comes back for a null or empty location, a
        // failed connection, no matching row or an error, so callers such as createFive9Tenant
        // have to check its fields rather than the reference. Only the first matching row is used.
        DataCenterInfo lvDataCenter = new DataCenterInfo();
        if (location == null || location.isEmpty()){
            log.debug("INVALID LOCATION");
            return lvDataCenter;

        }
        log.debug("getVCCDataCenterConfigurationFromLocation():: Database");
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {
            log.debug("getVCCDataCenterConfigurationFromLocation():: can not connect to DB");
            return lvDataCenter;
        }

        try {

            odbcAccess.CreatePrepareStatement("SELECT * FROM vccdatacenterinfo WHERE location = ?");
            odbcAccess.SetField(1, location);
            
            ResultSet r = odbcAccess.Select();

            if (!r.next()) return lvDataCenter;

             try {
                    lvDataCenter.setVcc_dc_id(r.getString("vcc_dc_id"));
                    lvDataCenter.setLocation(r.getString("location"));
                    lvDataCenter.setZookeeperUrl(r.getString("zookeeper"));

                    log.debug("     -> DataCenter Information %s - %s - %s" ,
                            lvDataCenter.getVcc_dc_id(),
                            lvDataCenter.getLocation(),
                            lvDataCenter.getZookeeperUrl());

                } catch (Exception e) {
                    log.exception(e,"getVCCDataCenterConfigurationFromLocation()::Exception parsing item" );
                }


        } catch (Exception e) {
            log.exception(e,"getResourceTypes()::Exception getVCCDataCenterConfigurationFromLocation()" );
        } finally {
            odbcAccess.Disconnect();
        }

        return lvDataCenter;
    }

    //GET WHICH RESOURCE COLUMN THIS TENANT USES FOR THE GIVEN DATACENTER.
    public static String getResourceFromDataCenter(long scc_tenantId, String dataCenter) {
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("get Resource From DataCenter ");
        log.debug("  SCC tenantid %s  VCC datacenter id %s", scc_tenantId, dataCenter );
        log.debug("");

        // This default is returned only from the exception path; every other failure returns "".
        // Callers therefore get "resource_id_one", "resource_id_two", or "" when nothing matches.
        String res = "resource_id_one";



        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {

                log.debug("getResourceFromDataCenter():: can not connect to DB");
                return "";
            }
            //GET ALL THE RESOURCES FOR THIS TENANT.
            HashMap<String, TenantConnectionResource> lvResourceMap = Resources.getAgentConsoleResourceForTenant(scc_tenantId);
            // The map from Resources is looked up by the data center id. The connection opened
            // above is closed in the finally.
            if (lvResourceMap.isEmpty()){
                log.debug("Invalid resources map");
                return "";
            }
            TenantConnectionResource lvTcres = lvResourceMap.get(dataCenter);

            if (lvTcres == null){
                log.debug("Invalid resources map");
                return "";
            }

            //GET THE RESOURCE THAT WILL BE USED FOR THIS TENANT.
            int lvDestinationResource = lvTcres.getCurrent_server();

            // current_server holds one of the two resource ids, and the name of the column whose
            // value it equals is returned. Example: ids 7 and 9 with current_server 9 give
            // "resource_id_two"; a current_server of 5 matches neither and gives "".
            if (lvDestinationResource == lvTcres.getResource_id_one()){
                res = "resource_id_one";
                return res;
            }

            if (lvDestinationResource == lvTcres.getResource_id_two()){
                res = "resource_id_two";
                return res;
            }

            log.debug("");
            log.debug(" NO RESOURCE FOUND THAT MATCHES THE DATACENTER THE GR IS GOING TO");
            log.debug("");
            return "";


        } catch (Exception e) {
            log.exception(e,"getResourceFromDataCenter()::Exception getVCCDataCenterConfigurationFromLocation()" );
            return res;
        } finally {
            odbcAccess.Disconnect();
        }


    }

    //GET ZOOKEEPER INFORMATION FROM dataCenterID
    public static String getZooKeeperURLFromDataCenter(String dataCenterID) {
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("getZooKeeperURLFromDataCenter ");
        log.debug("  datacenter id %s", dataCenterID );
        log.debug("");


        ODBCAccess odbcAccess = new ODBCAccess();
        try {
            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {

                log.debug("getZooKeeperURLFromDataCenter():: can not connect to DB");
                return "";
            }


            // Looks up by vcc_dc_id, unlike getVCCDataCenterConfigurationFromLocation, which keys
            // on location. A missing row, a NULL zookeeper column, a failed connection and an
            // error all give "".
            odbcAccess.CreatePrepareStatement("SELECT zookeeper FROM vccdatacenterinfo WHERE vcc_dc_id = ?");
            odbcAccess.SetField(1, dataCenterID);
            ResultSet r =  odbcAccess.Select();

            if (!r.next()) return "";
            if (r.getString("zookeeper") == null) return "";

            return r.getString("zookeeper");


        } catch (Exception e) {
            log.exception(e,"getZooKeeperURLFromDataCenter()::Exception getVCCDataCenterConfigurationFromLocation()" );
            return "";
        } finally {
            odbcAccess.Disconnect();
        }


    }

    /* ***********************************************************************
    public
    isFreedomTenant
    
    @param  tenantId    tenantId
    @return   true means this domain is accessing freedom features
    
    ************************************************************************ */
    public static boolean isFreedomTenant(Long tenantId)
    {
        LoggerI log = Log4jImp.getInstance();

        log.debug("");
        log.debug("Check if tenant %s is freedom",  tenantId);
        log.debug("");


        //If no tenantId, return false
        if (tenantId == 0)
            return false;
        
        // The flag is read from profiles, not from tenants. setTenantAsFreedom sets loadSocialIn90
        // on every profile of the tenant, and GROUP BY tenantid reduces them to one row. A tenant
        // with no profiles, a failed connection or an error all count as not freedom.
        ODBCAccess odbcAccess = new ODBCAccess();
        try{                
            if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext) ) {
                log.debug("isFreedomTenant():: can not connect to DB");
                return false;
            }

            //Get the freedom flag from the tenant profiles
            String lvQuery = "SELECT tenantid, loadSocialIn90 FROM profiles " +
                             "WHERE tenantid = ? " +
                             "GROUP BY tenantid ";

            log.debug("checkFreedomTenant:  checkFreedomTenant query [%s] " , lvQuery);
            
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
    
            ResultSet r =  odbcAccess.Select();

            if (!r.next()) return false;

            int lvRes =  r.getInt("loadSocialIn90") ;
            
            log.debug("");
            log.debug("   loadSocialIn90 %s",lvRes);
            log.debug("");
            
            // Any positive flag counts as freedom, so a value of 2 also gives true.
            return  lvRes > 0;
        } catch (Exception e) {
            log.exception(e,"DBConnection:  checkFreedomTenant - EXCEPTION select" );
            return false;
        } finally {
            odbcAccess.Disconnect();
        }
       
    }

}
