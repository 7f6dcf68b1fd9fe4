/*
 * Serves a GET that returns every listener-to-media-type row in a JSON envelope with message type
 * MSG_GET_LISTENERS_MEDIA. It reads no request attributes and makes no tenant check.
 */
package com.renbelio.adminconsole;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerMediaResource extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerMediaResource.class);

	@Get
	public void handleGet() {
        LOGGER.debug("HandleGet get ListenerMediaResource");

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_LISTENERS_MEDIA);

        JSONArray lvArrayOfProfiles = ListenerMediaManager.getAll();
        lvResponse.setmJSArray(lvArrayOfProfiles);
        // The status is always RESULT_SUCCESS here, because getAll returns an empty array rather
        // than null when the table is empty or the query fails, so RESULT_EMPTY never occurs.
        lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

        getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
    }

}
