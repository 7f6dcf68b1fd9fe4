/*
 * Holds the figures for one report or dashboard result and serializes them to a JSONObject.
 * Callers fill the fields through the setters and then call toJSON. Fields left unset go out with
 * their defaults: -1 for the ids, 0 for avg and upTrend, and empty strings for filters and title.
 */
package com.renbelio.HFNReports;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminReportsResponse {
    /**
     * Boxed Integer shared by both setStatus overloads; getStatus unboxes it, so a null stored
     * through the Integer overload makes getStatus throw a NullPointerException.
     */
    Integer Status = 1;
    int reportId = -1;
    int dashboardTemplateId = -1;

    String filters = "";
    String title = "";
    String slowest = null;
    String fastest = null;
    int avg = 0;
    int upTrend = 0;


    /**
     * The three optional arrays are written under "totals", "totals2" and "totals3" only when set,
     * so consumers must treat those keys as optional.
     */
    JSONArray mJSArray1 = null;
    JSONArray mJSArray2 = null;
    JSONArray mJSArray3 = null;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUpTrend() {
        return upTrend;
    }

    public void setUpTrend(int upTrend) {
        this.upTrend = upTrend;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public int getDashboardTemplateId() {
        return dashboardTemplateId;
    }

    public void setDashboardTemplateId(int dashboardTemplateId) {
        this.dashboardTemplateId = dashboardTemplateId;
    }

    /**
     * An int argument binds to the int overload, while a boxed or null argument binds to this one.
     */
    public void setStatus(Integer status) {
        Status = status;
    }


    public void setmJSArray1(JSONArray mJSArray1) {
        this.mJSArray1 = mJSArray1;
    }

    public void setmJSArray2(JSONArray mJSArray2) {
        this.mJSArray2 = mJSArray2;
    }

    public final void setmJSArray3(JSONArray mJSArray3) {
        this.mJSArray3 = mJSArray3;
    }

    public String getSlowest() {
        return slowest;
    }

    public void setSlowest(String slowest) {
        this.slowest = slowest;
    }

    public String getFastest() {
        return fastest;
    }

    public void setFastest(String fastest) {
        this.fastest = fastest;
    }

    public int getAvg() {
        return avg;
    }

    public void setAvg(int avg) {
        this.avg = avg;
    }

    /**
     * Each call builds a fresh object with the fixed MsgType 20000. org.json removes a key when it
     * is put with a null value, so slowest and fastest appear only after they are set to non-null
     * strings. Any exception while building the object makes the method return null, so callers
     * must check the result.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();

            jsonobj.put("MsgType", 20000);
            jsonobj.put("status", 1);
            jsonobj.put("reportId", this.reportId);
            jsonobj.put("dashboardTemplateId", this.dashboardTemplateId);
            jsonobj.put("slowest", this.slowest);
            jsonobj.put("fastest", this.fastest);
            jsonobj.put("avg", this.avg);
            jsonobj.put("filters", this.filters);
            jsonobj.put("upTrend", this.upTrend);
            jsonobj.put("title", this.title);

            if(mJSArray1 != null) jsonobj.put("totals", mJSArray1);
            if(mJSArray2 != null) jsonobj.put("totals2", mJSArray2);
            if(mJSArray3 != null) jsonobj.put("totals3", mJSArray3);

            return jsonobj;
        }
        catch (Exception e) {
            return null;
        }

    }
}
