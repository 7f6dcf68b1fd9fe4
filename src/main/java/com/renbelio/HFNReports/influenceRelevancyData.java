/*
 * Holds one author's chart entry, with clamped influence and relevancy scores, sentiment counts, a
 * top flag and chart coordinates, and turns it into JSON. Entries sort in descending order of a
 * score that mixes influence with post volume. The caller's rank position sets the graph
 * coordinates through calculateGraph, which must run before toJSON. Equality depends on the author
 * name alone.
 */
package com.renbelio.HFNReports;

import org.json.JSONObject;

public class influenceRelevancyData implements Comparable<influenceRelevancyData>
{

    String      authorName;
    String      authorId;
    int         influenceScore              = 0;
    int         relevancyScore              = 0;
    /**
     * Set to 1 by the constructor; the caller raises it to 2 for the top-ranked author.
     */
    int         top;
    /**
     * Starts at 100 and is read by neither toJSON nor the ordering.
     */
    int         score;
    int         positive                    = 0;
    int         neutral                     = 0;
    int         negative                    = 0;

    /**
     * Rank-based chart coordinates; they stay 0 until calculateGraph runs.
     */
    int         graphInfluence;
    int         graphRelevancy;

    /**
     * Each rank steps down from 95, and the step sizes rotate with rank mod 3 so that neighbouring
     * points do not line up. For example, rank 1 gives relevancy 95 and influence 95, rank 2 gives
     * 93 and 90, and rank 3 gives 85 and 87.
     */
    void calculateGraph(int graphPosition)
    {
        if(graphPosition % 3 == 0)
        {
            graphRelevancy = 95 -((graphPosition-1) * 5);
            graphInfluence = 95 -((graphPosition-1) * 4);
        }
        else if(graphPosition % 3 == 1)
        {
            graphRelevancy = 95 -((graphPosition-1) * 4);
            graphInfluence = 95 -((graphPosition-1) * 5);
        }
        else
        {
            graphRelevancy = 95 -((graphPosition-1) * 2);
            graphInfluence = 95 -((graphPosition-1) * 5);
        }

        // Low values are pushed back up rather than clamped, e.g. rank 20 gives influence 95 - 95
        // = 0, which becomes 4.
        if(graphRelevancy < 5)
            graphRelevancy= 5 + graphRelevancy;

        if(graphInfluence < 5)
            graphInfluence= 4 + graphInfluence;

    }

    public JSONObject   toJSON()
    {
        try
        {
            JSONObject lvJSON = new JSONObject();

            lvJSON.put("graphx",       graphRelevancy);
            lvJSON.put("graphy",       graphInfluence);

            // x and y carry the clamped scores, while graphx and graphy carry the rank-based
            // positions.
            lvJSON.put("x",       relevancyScore);
            lvJSON.put("y",       influenceScore);
            lvJSON.put("author",        authorName);
            lvJSON.put("value",         top);
            lvJSON.put("score",         top);
            lvJSON.put("positive",      positive);
            lvJSON.put("neutral",       neutral);
            lvJSON.put("negative",      negative);
            lvJSON.put("authorId",      authorId);
            return lvJSON;
        }
        catch(Exception e)
        {

        }
        // Reached only when building the object throws, so callers can receive null.
        return null;
    }

    public influenceRelevancyData()
    {
        this.authorName         = "";
        this.influenceScore     = 0;
        this.relevancyScore     = 0;
        this.top                = 1;
        this.score              = 100;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public int getPositive() {
        return positive;
    }

    public void setPositive(int positive) {
        this.positive = positive;
    }

    public int getNeutral() {
        return neutral;
    }

    public void setNeutral(int neutral) {
        this.neutral = neutral;
    }

    public int getNegative() {
        return negative;
    }

    public void setNegative(int negative) {
        this.negative = negative;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }


    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public int getInfluenceScore() {
        return influenceScore;
    }

    public void setInfluenceScore(int influenceScore) {
        // Clamps to 0..100, e.g. 130 is stored as 100 and -5 as 0.
        if(influenceScore >= 100)
        {
            this.influenceScore = 100;
            return;
        }
        if(influenceScore <= 0)
        {
            this.influenceScore = 0;
            return;
        }
        this.influenceScore = influenceScore;
    }

    public int getRelevancyScore() {
        return relevancyScore;
    }

    /**
     * Scales by ten, clamps to 0..100 and truncates, e.g. 4.57 gives 45 and 12.0 gives 100; a null
     * argument throws on unboxing.
     */
    public void setRelevancyScore(Double relevancyScore) {
        double lvTMP = relevancyScore * 10;
        if(lvTMP >= 100)
        {
            this.relevancyScore = 100;
            return;
        }
        if(lvTMP <= 0)
        {
            this.relevancyScore = 0;
            return;
        }
        this.relevancyScore = (int)lvTMP;
    }

    private int getTotal()
    {
        return positive+neutral+negative;
    }

    /**
     * The post count is capped at 100 before doubling, so volume adds at most 200 on top of an
     * influence of at most 100.
     */
    public int  getSortScore()
    {
        int lvTotalPosts = getTotal();
        if(lvTotalPosts > 100)
            lvTotalPosts = 100;

        return influenceScore+ (lvTotalPosts*2);
    }

    @Override
    public int compareTo(influenceRelevancyData o)
    {
        // Gives descending order: a higher sort score returns -1 and sorts first. The scores are
        // bounded small enough that the subtraction cannot overflow.
        int lvDiff = this.getSortScore() - o.getSortScore();
        if( lvDiff > 0 )
            return -1;
        if( lvDiff == 0 )
            return 0;
        return 1;
    }
    @Override
    public boolean equals(final Object o)
    {
        // Two entries with the same author name are equal regardless of their ids or scores.
        if(o instanceof influenceRelevancyData)
        {
            influenceRelevancyData c = (influenceRelevancyData)o;
            return getAuthorName().equals(c.getAuthorName());
        }
        return false;
    }
}
