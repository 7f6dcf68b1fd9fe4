/*
 * Returns every row of the time_zones table as a JSON array, wrapped in a JSONResponse whose
 * message type is MSG_GET_TIMEZONES, and answers CORS preflight with fixed headers. handleGet
 * calls getTimezones. That method opens a database access object from ODBCAccessFactory, selects
 * id, time_zone and zone_data, and turns each row into a SCIMTimezone whose toJSON is added to the
 * array. If any database or mapping step throws, getTimezones returns null, and handleGet reports
 * that as RESULT_EMPTY. The HTTP status is 200 in both cases.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimezoneResource extends ServerResource
{

    private static final Logger LOGGER = LoggerFactory.getLogger(TimezoneResource.class);

    @Options
    public void doOptions(Representation entity)
    {
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Headers",
                "Content-Type,Authorization");

        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Credentials", "true");
        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Max-Age", "60");
    }

    @Get
    public void handleGet()
    {
        LOGGER.debug("TimezoneResource:  HandleGet Returning all timezones");

        JSONArray lvArrayOfTimezones = getTimezones();
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_TIMEZONES);
        // Null only means getTimezones caught an exception; a table with no rows gives an empty
        // array and is still reported as RESULT_SUCCESS.
        if (lvArrayOfTimezones == null)
        {
            lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
        }
        else
        {
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
            lvResponse.setmJSArray(lvArrayOfTimezones);
        }

        Five9IVRChatResource.getMessageHeaders(getResponse()).add("Access-Control-Allow-Origin", "*");
        // Status is 200 even when the result is RESULT_EMPTY, so clients must read the status
        // inside the JSON body to detect a failure.
        getResponse().setStatus(Status.SUCCESS_OK);

        Representation rep = new JsonRepresentation(lvResponse.toJSON());

        // return it as a Json object
        getResponse().setEntity(rep);

    }

    private JSONArray getTimezones()
    {
        // try-with-resources closes the access object on both the success return and the exception
        // return.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain())
        {
            // No WHERE or ORDER BY clause, so all rows come back in whatever order the database
            // yields them.
            odbcAccess.CreatePrepareStatement("SELECT id, time_zone, zone_data FROM time_zones ");

            ResultSet resultSet = odbcAccess.Select();
            JSONArray lvArrayOfUsers = new JSONArray();
            while (resultSet.next())
            {
                SCIMTimezone timezone =
                        new SCIMTimezone(resultSet.getInt("id"), resultSet.getString("time_zone"),
                                resultSet.getString("zone_data"));
                lvArrayOfUsers.put(timezone.toJSON());
            }
            return lvArrayOfUsers;
        }
        catch (Exception e)
        {
            LOGGER.error("EXCEPTION::getTimezones", e);
            // Null rather than an empty array, so the caller can tell a failure apart from an
            // empty table.
            return null;
        }

    }

}
