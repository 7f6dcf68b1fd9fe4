/*
 * Reads every row of the mediatypes table (id, type, icon, url) through a main database access
 * object, builds a MediaType from each row and collects their JSON forms into one array for the
 * caller.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaTypeManager
{
  private static final Logger LOGGER = LoggerFactory.getLogger(MediaTypeManager.class);
  public static JSONArray getAllMediaTypes()
  {
    LOGGER.debug("MediaTypeManager::getAllMediaTypes");
    
    // The array is created before the try, so a SQLException still returns the rows added before
    // the failure, or an empty array if none were added; because the error is only logged, callers
    // cannot tell a failed query from an empty table.
    JSONArray lvArrayOfUsers = new JSONArray();
    try
    {
      // try-with-resources closes the access object once reading ends, even when next() throws
      // partway through.
      try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain())
      {
        
        odbcAccess.CreatePrepareStatement("SELECT id,type,icon,url FROM mediatypes");

        ResultSet r = odbcAccess.Select();
        while (r.next())
        {
          MediaType mediatype = new MediaType(r.getInt("id"),
                  r.getString("type"),r.getString("icon"),r.getString("url")
                  );
          
          lvArrayOfUsers.put(mediatype.toJSON());
        }
      }
      
    } catch (SQLException e)
    {
      LOGGER.error("EXCEPTION: getAll  statuses", e);
    }

    return lvArrayOfUsers;

  }
}
