/*
 * A REST resource for a tenant's dispositions. GET reads the dispositions that match a tenant name
 * and a disposition name from the route. POST updates one disposition by the id in the form body,
 * and DELETE removes one by tenant name and disposition name. Names are decoded, then decoded
 * again if a '%' remains. POST checks access against the tenant that owns the disposition id, not
 * the route's tenant. Every reply is HTTP 200, and the outcome is in the JSON status field.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.renbelio.adminconsole.utils.DispositionUtils;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class DispositionResource extends ServerResource {

    @Get
    public void handleGet() {
        final LoggerI log = Log4jImp.getInstance();

        // Both names come from the route attributes; if UTF-8 decoding is unsupported they stay
        // null.
        String lvName = null;
        String lvDispositionName = null;

        // Get the Tenant Name and Disposition Name from the HTTP Request
        try {
            lvName = URLDecoder.decode((String) this.getRequest().getAttributes()
                    .get("tenantName"), "UTF-8");
            lvDispositionName = URLDecoder.decode((String) this.getRequest()
                    .getAttributes().get("name"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        log.debug("DISPOSITION:  HandleGet get disposition [%s] email [%s]", lvName, lvDispositionName);

        // Check that the caller may access the tenant
        TenantContext.get(getRequest()).checkTenantAccess(lvName);

        // Get the matching dispositions
        JSONArray lvArrayOfProfiles = Dispositions.get(lvName, lvDispositionName);

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_DISPOSITION);

        // A null result is reported as RESULT_EMPTY, and only a non-null array is attached.
        if (lvArrayOfProfiles == null)
            lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
        else {
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
            lvResponse.setmJSArray(lvArrayOfProfiles);
        }

        getResponse().setStatus(Status.SUCCESS_OK);
        JsonRepresentation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }

    @Post
    public Representation accept(Representation entity) {
        final LoggerI log = Log4jImp.getInstance();

        String lvName = null;
        String lvDispositionName = null;

        // Get the Tenant Name and Disposition Name from the HTTP Request
        try {
            lvName = URLDecoder.decode((String) this.getRequest().getAttributes()
                    .get("tenantName"), "UTF-8");
            // The tenant name uses URLDecoder, but the disposition name goes through
            // Utilities.decode. In POST both are only logged; the update is keyed by the form's
            // id.
            lvDispositionName = Utilities.decode((String) this.getRequest()
                    .getAttributes().get("name"));
            log.debug("REQUEST name [%s]", lvDispositionName);
        } catch (UnsupportedEncodingException e) {
        }

        log.debug("DISPOSITION:  HandlePOST disposition[%s] [%s]", lvName, lvDispositionName);

        Form lvPostForm = new Form(entity);
        // These defaults stand when the form lacks a field: empty id and name, OPEN_ITEM and
        // NOT_SYSTEM.
        String id = "";
        String name = "";
        DispositionCloseType closeType = DispositionCloseType.OPEN_ITEM;
        DispositionSystemType systemType = DispositionSystemType.NOT_SYSTEM;

        if (lvPostForm != null) {
            for (Parameter parameter : lvPostForm) {
                // The four checks are separate ifs, so each parameter is tested against every
                // field name. Matching ignores case, and getFirstValue(..., true) returns the
                // first value of a repeated field.
                if (parameter.getName().compareToIgnoreCase("id") == 0) {
                    id = lvPostForm.getFirstValue("id", true);
                }
                if (parameter.getName().compareToIgnoreCase("name") == 0) {
                    name = Utilities.decode(lvPostForm.getFirstValue("name", true));
                }
                if (parameter.getName().compareToIgnoreCase("isClose") == 0) {
                    // DispositionUtils reads isClose and isSystem from the whole form, not from
                    // the current parameter.
                    closeType = DispositionUtils.getCloseType(lvPostForm, "isClose");
                }
                if (parameter.getName().compareToIgnoreCase("isSystem") == 0) {
                    systemType = DispositionUtils.getSystemType(lvPostForm, "isSystem");
                }
            }
        }

        // The name may still be encoded once more
        if (name.contains("%"))
            name = Utilities.decode(name);

        // Check that the caller may access the disposition's tenant
        TenantContext.get(getRequest()).checkTenantAccess(
                Dispositions.getDispositionTenant(id));

        // The owning tenant is looked up from the disposition id in both the access check and the
        // read-back, so the route's tenant name plays no part in the update.
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_UPDATE_DISPOSITION);

        boolean lvProfileUpdated = false;

        // Dispositions.update receives the twice-decoded name and both enum values.
        lvProfileUpdated = Dispositions.update(id, name, closeType, systemType);
        // On failure the envelope carries only the error status.
        if (lvProfileUpdated == false)
            lvResponse.setStatus(JSONResponse.ERROR_UPDATING_DISPOSITION);
        else {
            // The result is read back by the disposition's tenant and the new name.
            JSONArray lvArrayOfDispositions = Dispositions.get(
                    Tenants.getTenantName(Dispositions.getDispositionTenant(id)), name);
            // The array holds whatever Dispositions.get returns for the owning tenant's name and
            // the new name.
            lvResponse.setmJSArray(lvArrayOfDispositions);
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        }

        // The HTTP status is 200 even when the update failed.
        getResponse().setStatus(Status.SUCCESS_OK);
        JsonRepresentation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);

        return rep;
    }

    @Delete
    public void handleDelete() {
        final LoggerI log = Log4jImp.getInstance();

        String lvName = null;
        String lvDispositionName = null;

        // Get the Tenant Name and Disposition Name from the HTTP Request
        try {
            lvName = URLDecoder.decode((String) this.getRequest().getAttributes()
                    .get("tenantName"), "UTF-8");
            // The disposition name is decoded with Utilities.decode, as in POST.
            lvDispositionName = Utilities.decode((String) this.getRequest()
                    .getAttributes().get("name"));

        } catch (UnsupportedEncodingException e) {
        }

        // A second decode runs if '%' is still present. This line needs a non-null name, so it
        // relies on the route supplying the name attribute.
        if (lvDispositionName.contains("%"))
            lvDispositionName = Utilities.decode(lvDispositionName);

        log.debug("DISPOSITION:  HandleDELETE tenant [%s] name[%s]", lvName, lvDispositionName);

        boolean lvGroupDeleted = false;

        // Check that the caller may access the tenant
        TenantContext.get(getRequest()).checkTenantAccess(lvName);

        // The delete is keyed by tenant name and disposition name, not by id.
        lvGroupDeleted = Dispositions.delete(lvName, lvDispositionName);

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_DELETE_DISPOSITION);
        // The name is echoed in the reply whether or not the delete succeeded.
        lvResponse.setName(lvDispositionName);

        if (lvGroupDeleted == false)
            lvResponse.setStatus(JSONResponse.ERROR_DELETING_DISPOSITION);
        else
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

        // Success and failure both return HTTP 200; the outcome is in the envelope's status.
        getResponse().setStatus(Status.SUCCESS_OK);
        JsonRepresentation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }

}
