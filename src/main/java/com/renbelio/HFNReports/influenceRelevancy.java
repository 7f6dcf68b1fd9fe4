/*
 * Builds the data for a top-voice chart. It queries post counts and sentiment splits per author
 * for one tenant and profile over a time window, ranks the authors, and returns up to twenty of
 * them as JSON. getTotalsForProfile calls getSentimentsProfile, which fills the shared
 * listAllTotals field with one influenceRelevancyData per author row. It then sorts that list by
 * the data class's ordering, marks the first entry, assigns chart positions by rank, and converts
 * each entry. Query errors are logged rather than thrown, so the caller gets whatever rows were
 * loaded, which may be none.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class influenceRelevancy
{
    /**
     * Filled by getSentimentsProfile and read by getTotalsForProfile; nothing here clears it, so
     * repeated calls on one instance add new rows to those already held.
     */
    List<influenceRelevancyData> listAllTotals = new LinkedList<>();
    String topAuthors = "";

    public JSONArray getTotalsForProfile(final Long tenantId,
                                         final Long profileId,
                                         final Long clusterId,
                                         final Long startTime,
                                         final Long endTime,
                                         final int mediaType)
    {
        JSONArray lvArray = new JSONArray();
        final LoggerI log = Log4jImp.getInstance();
        log.debug("tenantId[%s]:  TOP VOICE DASHBOARD  getTotals For Profile[%s] start[%s] end[%s] mediaType [%d]", new Object[]{tenantId.toString(),profileId.toString(),startTime.toString(),endTime.toString(),mediaType});

        boolean lvFirstOne      = true;
        int     lvCount         = 0;

        // Loads rows into listAllTotals and must run first, since the sort and the loop below read
        // only that field.
        getSentimentsProfile(tenantId,profileId,-1L,startTime,endTime,mediaType);

        // Orders by descending sort score, which is influence plus twice the post count capped at
        // 100; e.g. influence 40 with 30 posts scores 100 and comes before influence 90 with 2
        // posts, which scores 94.
        Collections.sort(listAllTotals);

        List<influenceRelevancyData> lvSelect25Data = new LinkedList<>();
        for(influenceRelevancyData lvItem : listAllTotals)
        {

            lvCount++;
            // Only the highest-ranked author gets top 2; every other entry keeps the default of 1,
            // which toJSON emits as both value and score.
            if(lvFirstOne)
            {
                lvFirstOne = false;
                 lvItem.setTop(2);
            }
            // The 1-based rank alone drives the chart coordinates, so positions follow sort order
            // rather than the scores themselves.
            lvItem.calculateGraph(lvCount);
            lvSelect25Data.add(lvItem);
            // Stops at twenty authors even though the query can return up to thirty rows.
            if(lvCount >= 20) break;
        }
        for(influenceRelevancyData lvItem : lvSelect25Data)
        {
            lvArray.put(lvItem.toJSON());
        }
        log.debug("tenantId[%s]:  TOP VOICE DASHBOARD TERMINATE  getTotals For Profile[%s]",new Object[]{tenantId.toString(),profileId.toString()});
        return lvArray;
    }

    /**
     * This method gets the Sentiment data for the author.
     */
    private void getSentimentsProfile(final Long pTenantId,
                                      final Long profileId,
                                      final Long clusterId,
                                      final Long startTime,
                                      final Long endTime,
                                      final int mediaType)
    {
        final LoggerI log = Log4jImp.getInstance();
        log.debug("TenantId[%s]:  DashboardInfluenceTRA  getSentimentsProfile[%s] ",new Object[]{pTenantId.toString(), topAuthors});
        try(ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(pTenantId))
        {
            String lvParam = " AND ";
            // A profile id of -1 widens the filter to any profile whose id is greater than -1,
            // still binding the same parameter.
            if (profileId == -1L) {
                lvParam = lvParam + " profileId > ? ";
            } else {
                lvParam = lvParam + " profileId = ? ";
            }

            // Appends the media-type condition built by Utilities after the profile filter.
            lvParam = lvParam + Utilities.mediaTypeParam(mediaType);

            // For each post, manual sentiment overrides the automatic score when it is present. A
            // post is kept if it is manually marked not spam, or if it is unmarked and has no spam
            // score or one of at most 0.5. Rows are grouped per author, ranked by stored influence
            // and then by post count, and limited to thirty.
            String lvQuery =
               "select author.id , author.name , author.firstName,author.influenceScore as influenceScore,count(1) as total,"
                    + " sum( if(manualSentiment is not null, if(manualSentiment > 0 , 1, 0), if(sentimentScore > 0,1,0) )    ) as positive,"
                    + "sum( if(manualSentiment is not null, if(manualSentiment < 0 , 1, 0), if(sentimentScore < 0,1,0  )) ) as negative"
                    + " from socialitems"
                    + " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id"
                    + " LEFT JOIN author on socialitems.personId = author.id "
                    + " WHERE socialitems.tenantId = ? "
                    + lvParam
                    + " AND datePublished BETWEEN ? AND ? "
                    + " AND ( (manualSpam = 0) OR  (manualSpam is Null AND ( socialitemstags.spamScore is null OR socialitemstags.spamScore <= 0.5)) )"
                    + "  group by author.id order by author.influenceScore DESC ,total DESC limit 30";


            odbcAccess.CreatePrepareStatement(lvQuery);
            // Parameter indexes follow the placeholder order: tenant, profile, then the two
            // datePublished bounds.
            odbcAccess.SetField(1, pTenantId);
            odbcAccess.SetField(2, profileId);
            odbcAccess.SetField(3, startTime);
            odbcAccess.SetField(4, endTime);


            ResultSet r          = odbcAccess.Select();
            int       lvtotal       = 0;
            int       lvNeutral     = 0;

            while (r.next())
            {
                String      author   = r.getString("name");
                // Rows with no author name or a one-character name are skipped, so the list may
                // get fewer than thirty entries.
                if(author == null || author.length() < 2)
                    continue;

                //  Escape single quotes in the author name.
                String   lvCorrectedAuthorName = author.replace("'","\\'");
                influenceRelevancyData lvData = new influenceRelevancyData();
                lvData.setAuthorId(r.getString("id"));
                lvData.setAuthorName(lvCorrectedAuthorName);
                // The entry is added before its fields are set; the setters below still update the
                // same object held in the list.
                listAllTotals.add(lvData);

                lvtotal             = 0;
                lvNeutral           = 0;
                lvtotal = r.getInt("total");
                // setInfluenceScore clamps to 0..100, and relevancy is fixed at 0, so every
                // entry's x value is 0.
                lvData.setInfluenceScore(r.getInt("influenceScore"));
                lvData.setRelevancyScore(0.0);
                lvData.setPositive(r.getInt("positive"));
                lvData.setNegative(r.getInt("negative"));

                 // Neutral is the rest of the total, e.g. a total of 10 with 4 positive and 3
                 // negative gives 3; it drops to 0 when positive plus negative exceed the total.
                 lvNeutral = lvtotal - (lvData.getPositive() + lvData.getNegative());
                if(lvNeutral  < 0)
                    lvNeutral = 0;
                lvData.setNeutral(lvNeutral);
            }
        }
        catch (RuntimeException | SQLException e)
        {
            // The failure is logged and not rethrown; rows added before it stay in the list.
            log.exception(e,"TenantId[%s]:  getSentimentsProfile - EXCEPTION ", new Object[]{pTenantId.toString()});
        }
    }
}
