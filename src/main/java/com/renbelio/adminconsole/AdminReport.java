/*
 * Carries one report definition: its ids, its name, section and script file name, and a set of int
 * filter flags. Callers fill it through setters, since it has no getters. They read it only as the
 * JSON object that toJSON builds, so each JSON key is fixed by toJSON and not by the field name.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;

/**
 * One adminreports row, serialized to JSON. The int filter flags are 0 or 1.
 */
public class AdminReport {

    /**
     * The row id is a long, unlike templateId and the flags, and reads 0 until setId is called.
     */
    private long id;
    private int templateId;
    private String name;
    private String sectionName;
    private String jsFileName;
    private int filterDateStart;
    private int filterDateEnd;
    private int filterDataIntervals;
    private int filterGroupId;
    private int filterProfileId;
    private int filterClusterId;
    private int filterAttributes;
    private int filterANI;
    private int filterKeyWord;
    private int filterMedia;
    private int filterProfiles;
    private int filterGroups;
    private int filterClusters;
    private int dashboardsEnabled;

    /**
     * Builds a new object on each call from the current field values. Any exception during
     * building is swallowed and null is returned, so a caller gets either the whole object or null
     * and has to handle the null case.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("id", id);
            jsonobj.put("templateId", templateId);
            // A null name, sectionName or jsFileName is left out of the output, because org.json's
            // put removes a key whose value is null. The int fields always appear, as 0 when their
            // setter was never called.
            jsonobj.put("name", name);
            jsonobj.put("sectionName", sectionName);
            jsonobj.put("jsFileName", jsFileName);
            jsonobj.put("filterDateStart", filterDateStart);
            jsonobj.put("filterDateEnd", filterDateEnd);
            jsonobj.put("filterDataIntervals", filterDataIntervals);
            jsonobj.put("filterGroupId", filterGroupId);
            jsonobj.put("filterProfileId", filterProfileId);
            jsonobj.put("filterClusterId", filterClusterId);
            jsonobj.put("filterAttributes", filterAttributes);
            jsonobj.put("filterANI", filterANI);
            // The key is spelled filterKeywords, not with the field's filterKeyWord spelling, so a
            // client reading this object must use the key as written here.
            jsonobj.put("filterKeywords", filterKeyWord);
            jsonobj.put("filterMedia", filterMedia);
            jsonobj.put("filterProfiles", filterProfiles);
            jsonobj.put("filterGroups", filterGroups);
            jsonobj.put("filterClusters", filterClusters);
            // The key is the singular dashboardEnabled, although the field and setter say
            // dashboardsEnabled.
            jsonobj.put("dashboardEnabled", dashboardsEnabled);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setJsFileName(String jsFileName) {
        this.jsFileName = jsFileName;
    }

    public void setFilterDateStart(int filterDateStart) {
        this.filterDateStart = filterDateStart;
    }

    public void setFilterDateEnd(int filterDateEnd) {
        this.filterDateEnd = filterDateEnd;
    }

    public void setFilterDataIntervals(int filterDataIntervals) {
        this.filterDataIntervals = filterDataIntervals;
    }

    public void setFilterGroupId(int filterGroupId) {
        this.filterGroupId = filterGroupId;
    }

    public void setFilterProfileId(int filterProfileId) {
        this.filterProfileId = filterProfileId;
    }

    public void setFilterClusterId(int filterClusterId) {
        this.filterClusterId = filterClusterId;
    }

    public void setFilterAttributes(int filterAttributes) {
        this.filterAttributes = filterAttributes;
    }

    public void setFilterANI(int filterANI) {
        this.filterANI = filterANI;
    }

    public void setFilterKeyWord(int filterKeyWord) {
        this.filterKeyWord = filterKeyWord;
    }

    public void setFilterMedia(int filterMedia) {
        this.filterMedia = filterMedia;
    }

    public void setFilterProfiles(int filterProfiles) {
        this.filterProfiles = filterProfiles;
    }

    public void setFilterGroups(int filterGroups) {
        this.filterGroups = filterGroups;
    }

    public void setFilterClusters(int filterClusters) {
        this.filterClusters = filterClusters;
    }

    public void setDashboardsEnabled(int dashboardsEnabled) {
        this.dashboardsEnabled = dashboardsEnabled;
    }
}
