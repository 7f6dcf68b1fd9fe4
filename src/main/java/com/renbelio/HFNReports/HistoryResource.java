/*
 * Serves one social item as JSON, found by the tenantId and itemId attributes of the request path,
 * and answers CORS preflight requests. handleGet decodes both attributes and passes them to
 * getItem. It turns a null result into 404, a found item into 200 with the item's JSON body, and
 * any exception it catches itself into 500. getItem connects through ODBCAccess with the shared
 * Reports.mODBCContext and runs one parameterized join query. It builds an Item from the first
 * row, with sentiment, spam and issue taken from manual tags first and automatic scores second.
 */
package com.renbelio.HFNReports;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;
import java.sql.ResultSet;

import org.restlet.data.Form;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.ServerResource;

public class HistoryResource extends ServerResource {
        
    @Options
    public void doOptions(Representation entity) {
            // Get the "org.restlet.http.headers" attribute value.
            Form responseHeaders = (Form) getResponse().getAttributes()
                    .get("org.restlet.http.headers");
            // The headers form may not exist yet on a fresh response, so it is created and stored
            // under the attribute key; without that, the CORS headers added below would never
            // reach the client.
            if (responseHeaders == null) {
                    responseHeaders = new Form();
                    getResponse().getAttributes().put("org.restlet.http.headers", responseHeaders);
            }
            responseHeaders.add("Access-Control-Allow-Origin", "*");
            responseHeaders.add("Access-Control-Allow-Methods", "POST,OPTIONS");
            responseHeaders.add("Access-Control-Allow-Headers", "Content-Type,Authorization");
            responseHeaders.add("Access-Control-Allow-Credentials", "true");
            // Browsers may cache this preflight answer for 60 seconds before sending another
            // OPTIONS request.
            responseHeaders.add("Access-Control-Max-Age", "60");
    }

    /**
     * Writes the item identified by the tenantId and itemId request attributes as JSON.
     */
   @Get
    public void handleGet() {
        LoggerI log = Log4jImp.getInstance();
        try {
            log.debug("HistoryResource:");
            // A missing attribute makes URLDecoder.decode throw on null, and a non-numeric
            // tenantId makes parseLong throw; both land in the catch below and produce 500.
            Long    tenantId = Long.parseLong(URLDecoder.decode((String) getRequest().getAttributes().get("tenantId"), "UTF-8"));
            String  itemId   = URLDecoder.decode(               (String) getRequest().getAttributes().get("itemId"),   "UTF-8");
            
            log.debug("HistoryResource: tenantId[%s] itemId[%s] ",  tenantId.toString(), itemId);

            // getItem returns null when no row matches, when the connection fails, and when the
            // query throws, because it catches its own exceptions; all three cases therefore give
            // 404 here rather than 500.
            Item lvItem = getItem(tenantId, itemId);
            if (lvItem == null) {
                getResponse().setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);
                return;
            }
            
            getResponse().setStatus(org.restlet.data.Status.SUCCESS_OK);
            
            Representation rep = null;
            rep = new JsonRepresentation(lvItem.toJSON());

            getResponse().setEntity(rep);
        } catch (Exception e) {
            log.exception(e, "EXCEPTION: HistoryResource");
            getResponse().setStatus(org.restlet.data.Status.SERVER_ERROR_INTERNAL);
        }
    }
    
    
    public Item getItem(Long tenantId, String itemId) {
        LoggerI log = Log4jImp.getInstance();
        log.debug("TenantId[%s]:  getItem [%s]", tenantId.toString(), itemId);
                
        ODBCAccess odbcAccess = new ODBCAccess();
        // On a failed connection this returns before the try block, so the finally block's
        // Disconnect is not run for this path.
        if (odbcAccess.ConnectToContext(Reports.mODBCContext) == false) {
            return null;
        }

        try {
            // The LEFT JOINs keep the item row even when it has no data, tag or assigned-user row;
            // the columns from those tables then read as SQL NULL.
            String lvQuery = "SELECT socialitems.id,socialitems.tenantId,socialitems.profileId,socialitems.socialItemId,url,title,publicationId, socialitems.authorAccount, datePublished,mediatype,socialitems.author,socialitems.influenceScore,socialitems.relevancy, startTime, workedById, dispositionId , wasResponded,  socialitemsdata.fullData, socialitemsdata.replyData, socialitems.personId, socialitems.authorId,socialitemstags.manualSentiment, socialitemstags.manualSpam,socialitemstags.spamScore, socialitemstags.sentimentScore,socialitemstags.manualIssue,socialitemstags.autoIssue,users.fname,users.lname FROM socialitems LEFT JOIN socialitemsdata ON socialitems.Id = socialitemsdata.Id  LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id LEFT JOIN users ON users.id = socialitems.workedById  WHERE socialitems.tenantId = ? AND socialitems.id = ? ";
            log.debug("TenantId[%s]:  getMyItems query [%s] ", tenantId.toString(), lvQuery);

            odbcAccess.CreatePrepareStatement(lvQuery);
            // SET QUERY
            odbcAccess.SetField(1,  tenantId);
            odbcAccess.SetField(2,  itemId);
            ResultSet   r = odbcAccess.Select();
            // need to get classifications
            Double  lvSentiment     = -2.0;
            Double  lvSpam          = -2.0;
            long    lvClusterId     = -1;
            String  lvTMP           = null;
            // Read data here
            if(!r.next()) {return null;}

            Item lvItem = new Item();
            lvItem.setId                (r.getString("id"));
            lvItem.setTenantId          (r.getString("tenantId"));
            lvItem.setProfileId         (r.getString("profileId"));
            lvItem.setSocialItemId      (r.getString("socialItemId"));
            lvItem.setUrl               (r.getString("url"));
            lvItem.setTitle             (r.getString("title"));
            lvItem.setPublicationId     (r.getString("publicationId"));
            lvItem.setAuthorAccount     (r.getString("authorAccount"));
            lvItem.setDatePublished     (r.getString("datePublished"));
            // For SQL NULL, JDBC getInt, getLong and getDouble return 0, so an unassigned
            // workedById reads as 0, not null.
            lvItem.setMediatype         (r.getInt("mediatype"));
            lvItem.setAuthor            (r.getString("author"));
            lvItem.setInfluenceScore    (r.getDouble("influenceScore"));
            lvItem.setRelevancy         (r.getDouble("relevancy"));
            lvItem.setStartTime         (r.getLong("startTime"));
            lvItem.setWorkedById        (r.getLong("workedById"));
            lvItem.setDispositionId     (r.getString("dispositionId"));

            lvItem.setWasResponded      (r.getLong("wasResponded"));
            lvItem.setItemStartData     (r.getString("fullData"));
            lvItem.setItemResponseData  (r.getString("replyData"));
            // With no joined user, both names are null and Java concatenation yields the text
            // "null null".
            lvItem.setLockByName        (r.getString("fname") + " " + r.getString("lname"));

            // get Sentiment
            try {
                lvTMP   = r.getString("manualSentiment");
                // A manual value overrides the automatic score, and the literal text "null" counts
                // as absent. For example, manualSentiment "0.5" gives 0.5, while a null
                // manualSentiment with a NULL sentimentScore gives 0.0.
                if (lvTMP == null || lvTMP.equalsIgnoreCase("null")) {
                    lvSentiment = r.getDouble("sentimentScore");
                } else {
                    lvSentiment = Double.parseDouble(lvTMP);
                }
                lvItem.setSentiment(lvSentiment);
            } catch (Exception e) {
                // A manual value that does not parse, such as "abc", falls back to 0.0, not to the
                // automatic score.
                lvItem.setSentiment( 0.0 );
            }

            // get Spam
            try {
                lvTMP = r.getString("manualSpam");
                if (lvTMP == null || lvTMP.equalsIgnoreCase("null")) {
                    lvSpam = r.getDouble("spamScore");
                } else {
                    lvSpam = Double.parseDouble(lvTMP);
                }
                lvItem.setSpam(lvSpam);
            } catch (Exception e) {
                lvItem.setSpam( 0.0 );
            }

            // get Cluster (issue)
            try {
                lvTMP = r.getString("manualIssue");
                if (lvTMP == null || lvTMP.equalsIgnoreCase("null")) {
                    // A manual issue must parse as a whole number; "3.0" throws in parseLong and
                    // falls back to -1 below.
                    lvClusterId = r.getLong("autoIssue");
                } else {
                    lvClusterId = Long.parseLong(lvTMP);
                }
                lvItem.setCluserId(lvClusterId);
            } catch (Exception e) {
                lvItem.setCluserId( -1L );
            }

            // Get additional ids
            lvItem.setAuthorId(r.getString("authorId"));
            lvItem.setPersonId(r.getString("personId"));

            return lvItem;
        } 
        catch (Exception e) {
            log.exception(e, "TenantId[%s]: getItems - EXCEPTION select", tenantId.toString());
        } 
        finally {
            // Runs on the normal return and after a caught exception alike, so the connection is
            // released on both paths.
            odbcAccess.Disconnect();
        }
        // Reached only after an exception was logged in the catch block above.
        return null;
    }    
    
    

}
