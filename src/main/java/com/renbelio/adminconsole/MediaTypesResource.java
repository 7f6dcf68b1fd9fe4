/*
 * Answers a GET with the array returned by MediaTypeManager.getAllMediaTypes. The array is wrapped
 * in a JSONResponse tagged MSG_GET_MEDIA_TYPES and marked RESULT_SUCCESS, then serialised by
 * toJSON and sent as a JSON body with HTTP 200. Nothing inspects the array, so this reply always
 * reports success.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class MediaTypesResource extends ServerResource{
    @Get
    public void handleGet(){

        LoggerI log = Log4jImp.getInstance();
        log.debug("HandleGet get MediaTypesResource");
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_MEDIA_TYPES);
        JSONArray lvArrayOfProfiles = MediaTypeManager.getAllMediaTypes();
        lvResponse.setmJSArray(lvArrayOfProfiles);
        lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }
}
