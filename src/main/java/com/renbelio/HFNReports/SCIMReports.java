/*
 * Restlet GET resource that reads five query parameters, logs them and replies 200 with the
 * plain-text body "SUCCESS".
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class SCIMReports extends ServerResource {

    @Get
    public void handleGet(){
        // getFirstValue gives null for an absent parameter; the reply is the same whatever these
        // values hold, absent ones included.
        Form form = getRequest().getResourceRef().getQueryAsForm();
        String reportId = form.getFirstValue("reportId");
        String type = form.getFirstValue("type");
        String groupName = form.getFirstValue("groupName");
        String year = form.getFirstValue("year");
        String sortType = form.getFirstValue("sortType");

        LoggerI log = Log4jImp.getInstance();

        log.debug("SCIMReports reportId [%s] type[%s] groupName[%s] year[%s] sortType[%s]",reportId, type, groupName, year, sortType);

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new StringRepresentation("SUCCESS", MediaType.TEXT_PLAIN);
        getResponse().setEntity(rep);
    }
}
