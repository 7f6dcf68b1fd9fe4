/*
 * Looks up a tenant's resource locations and switches the tenant between its two server slots,
 * keyed by the partitionId path attribute. GET and POST both map the partition to a tenant id
 * through Tenants, treating ids of zero or less as unknown. Each static helper opens its own
 * ODBCAccess connection to the tenant_resources table and disconnects it itself. POST reads the
 * tenant's resource_type 2 row to see which slot is current, then rewrites current_server on all
 * of the tenant's rows to the other slot. Every reply carries Access-Control-Allow-Origin, and
 * every failure is reported as 400.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class MoveTenantToBackupServer extends ServerResource {

    /**
     * Answers the CORS preflight: any origin may send GET, POST or OPTIONS with Content-Type and
     * Authorization headers and credentials. The browser may cache this answer for 60 seconds.
     */
    @Options
    public void doOptions(Representation entity) {
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");

    }

    @Get
    public void handleGet(){

        LoggerI log = Log4jImp.getInstance();
        try {
            // A missing or non-numeric partitionId throws here or in Long.parseLong below, and the
            // catch turns it into 400.
            String lvPartitionId = URLDecoder.decode((String) getRequest().getAttributes().get("partitionId"), "UTF-8");

            log.debug("MoveTenantToBackupServer::HandleGet partitionId [%s]", lvPartitionId);


            JSONArray listOfResources = getTenantResourceLocations(Long.parseLong(lvPartitionId));
            // Null means the partition maps to no tenant, or the resource query could not connect
            // or threw. A known tenant with no rows instead gets an empty array and 200.
            if (listOfResources == null) {
                Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
                getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                return;
            }


            Representation rep = new JsonRepresentation(listOfResources);
            getResponse().setEntity(rep);
            // Browsers need the origin header on the actual response as well as on the preflight,
            // or the calling script cannot read the body.
            Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
            getResponse().setStatus(Status.SUCCESS_OK);
        }
        catch (Exception e) {
            log.exception(e, "EXCEPTION::MoveTenantToBackupServer ");
            Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }
    }

    /**
     * Only a true result from moveTenantToOtherLocation returns 200. A false result or any
     * exception, including a bad partitionId, falls through to the 400 below.
     */
    @Post
    public void  accept(Representation entity) {
        LoggerI log = Log4jImp.getInstance();

        try {
            String lvPartitionId = URLDecoder.decode((String) getRequest().getAttributes().get("partitionId"), "UTF-8");
            String lvDataCenterId = URLDecoder.decode((String) getRequest().getAttributes().get("datacenterId"), "UTF-8");

            log.debug("MoveTenantToBackupServer::HandlePOST partitionId [%s] datacenterId [%s]", lvPartitionId,lvDataCenterId);

              if(moveTenantToOtherLocation(Long.parseLong(lvPartitionId))){
                  Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
                  getResponse().setStatus(Status.SUCCESS_OK);
                  return;
              }
        } catch (Exception e) {
            log.exception(e, "EXCEPTION::MoveTenantToBackupServer ");
        }

        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }

    /**
     * Returns the tenant's resources as JSON. It returns null when the partition has no tenant (id
     * 0 or less) or the lookup fails, and handleGet turns that null into 400.
     */
    private JSONArray getTenantResourceLocations(Long partitionId){
        LoggerI log = Log4jImp.getInstance();
        log.debug("MoveTenantToBackupServer::getTenantResourceLocations partitionID [%s] ",partitionId.toString());

        long tenantId = Tenants.getTenantIdFromFive9PartitionId(partitionId);
        if(tenantId <=0){
            log.error("MoveTenantToBackupServer::getTenantResourceLocations partitionID [%s] NOT ASSOCIATED WITH ANY TENANT ",partitionId.toString());
            return null;
        }
        return getTenantResources(tenantId);

    }

    /**
     * The slot choice rests only on the tenant's resource_type 2 row. If that row reports location
     * 1 as current, every row moves to slot 2; otherwise every row moves to slot 1. With no such
     * row, or with an unknown partition, nothing is updated and the result is false.
     */
    private boolean moveTenantToOtherLocation(Long partitionId){
        LoggerI log = Log4jImp.getInstance();
        log.debug("MoveTenantToBackupServer::moveTenantToOtherLocation partitionID [%s] ",partitionId.toString());

        long tenantId = Tenants.getTenantIdFromFive9PartitionId(partitionId);
        if(tenantId <=0){
            log.error("MoveTenantToBackupServer::moveTenantToOtherLocation partitionID [%s] NOT ASSOCIATED WITH ANY TENANT ",partitionId.toString());
            return false;
        }
        SystemResource systemResource = getSystemResource(tenantId);
        if(systemResource == null)
            return false;
        if(systemResource.isCurrentLocation1Id()){
            return updateSystemResourceCurrentServers(tenantId,2);
        }

        else {
          return updateSystemResourceCurrentServers(tenantId,1);
        }

    }

    /**
     * Reads the tenant's resource_type 2 row, using only the first match. It returns null when the
     * connection fails, no row matches or the query throws. Once connected, the finally block
     * disconnects on every path, including the early return.
     */
    public static SystemResource getSystemResource(Long tenantId)
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("MoveTenantToBackupServer::getSystemResource [%s] ",tenantId.toString());
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                String lvQuery = "SELECT resource_type,resource_id_one,resource_id_two, current_server from tenant_resources WHERE tenantId = ? AND resource_type = 2";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1,tenantId);
                ResultSet r = odbcAccess.Select();

                if (r.next()) {

                    SystemResource systemResource = new SystemResource(tenantId,
                            r.getInt("current_server"),
                            r.getInt("resource_id_one"),
                            r.getInt("resource_id_two"),
                            r.getInt("resource_type"));

                return systemResource;
                }
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: getProfile");
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return null;
    }

    /**
     * A toServerId of 1 copies resource_id_one into current_server; any other value copies
     * resource_id_two. The update covers every tenant_resources row of the tenant, not only type
     * 2. Example: for a tenant with three rows and toServerId 2, each row's current_server is set
     * from its own resource_id_two.
     */
    public static boolean updateSystemResourceCurrentServers(Long tenantId, int toServerId)
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("MoveTenantToBackupServer::updateSystemResourceCurrentServers [%s] toServerId[%d] ",tenantId.toString(),toServerId);
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                String lvQuery;
                if(toServerId == 1){
                     lvQuery = "UPDATE tenant_resources SET current_server = resource_id_one WHERE tenantId = ?";
                }
                else{
                    lvQuery = "UPDATE tenant_resources SET current_server = resource_id_two WHERE tenantId = ?";
                }
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1,tenantId);
                int lvResult = odbcAccess.InsertUpdate();
                // Only a positive result from InsertUpdate counts as success, so a tenant with no
                // rows yields false. An exception is logged and also ends in false.
                if(lvResult <= 0)
                    return false;
                else
                    return true;
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: getProfile");
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return false;
    }

    /**
     * Builds one JSON object per tenant_resources row through SystemResource.toJSON, in the order
     * the query returns them.
     */
    public static JSONArray getTenantResources(Long tenantId)
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("MoveTenantToBackupServer::getTenantResources [%s] ",tenantId.toString());
        ODBCAccess odbcAccess = new ODBCAccess();
        if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            try {
                String lvQuery = "SELECT resource_type,resource_id_one,resource_id_two, current_server from tenant_resources WHERE tenantId = ?";
                odbcAccess.CreatePrepareStatement(lvQuery);
                odbcAccess.SetField(1,tenantId);
                ResultSet r = odbcAccess.Select();
                JSONArray lvListOfTenantResources = new JSONArray();

                while (r.next()) {

                    SystemResource systemResource = new SystemResource(tenantId,
                            r.getInt("current_server"),
                            r.getInt("resource_id_one"),
                            r.getInt("resource_id_two"),
                            r.getInt("resource_type"));

                    lvListOfTenantResources.put(systemResource.toJSON());
                }
                // An empty array here means the tenant has no rows. Null comes only from a failed
                // connection or a thrown query.
                return lvListOfTenantResources;
            } catch (Exception e) {
                log.exception(e, "EXCEPTION: getProfile");
            } finally {
                odbcAccess.Disconnect();
            }
        }
        return null;
    }

}
