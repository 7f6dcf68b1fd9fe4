package com.renbelio.adminconsole;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common request and response handling of the admin console resources.
 */
public abstract class BaseResource extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseResource.class);

    /**
     * The URL-decoded request attributes (the route's path variables), keyed by their lower-cased
     * names, e.g. "tenantname".
     */
    protected Map<String, String> getAttributes(String logCtx) {
        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, Object> entry : getRequest().getAttributes().entrySet()) {
            if (entry.getValue() instanceof String) {
                // Non-string attributes are skipped. Keys that differ only in case collapse into
                // one entry, and which value stays depends on map order.
                attributes.put(entry.getKey().toLowerCase(), decode((String) entry.getValue()));
            }
        }
        LOGGER.debug("{}: attributes {}", logCtx, attributes);
        return attributes;
    }

    /**
     * The fields of a form-encoded body, keyed by their lower-cased names; the first value wins.
     */
    protected Map<String, String> getPostParams(Representation entity) {
        Map<String, String> params = new HashMap<>();
        for (Parameter parameter : new Form(entity)) {
            // e.g. a body "Name=a&name=b" gives {"name": "a"}.
            params.putIfAbsent(parameter.getName().toLowerCase(), parameter.getValue());
        }
        return params;
    }

    /**
     * Answers HTTP 200 with a JSONResponse of the given message type, status 1 unless the filler
     * sets another.
     */
    protected Representation buildResponse(int msgType, Consumer<JSONResponse> filler) {
        JSONResponse response = new JSONResponse();
        response.setMsgType(msgType);
        response.setStatus(JSONResponse.RESULT_SUCCESS);
        // The filler runs after the defaults are set, so it can override the status and add data.
        filler.accept(response);
        Representation rep = new JsonRepresentation(response.toJSON());
        getResponse().setStatus(Status.SUCCESS_OK);
        getResponse().setEntity(rep);
        return rep;
    }

    private static String decode(String value) {
        try {
            // A malformed escape such as "50%" throws IllegalArgumentException, so the raw text is
            // kept.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
