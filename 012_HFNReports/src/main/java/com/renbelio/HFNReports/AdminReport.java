package com.renbelio.HFNReports;

import org.json.JSONObject;

/**
 * One row of adminreports: a report definition and which filters its page shows.
 */
public class AdminReport {

	long id;
	int templateId;
	String name;
	int filterDateStart;
	int filterDateEnd;
	int filterDataIntervals;
	int filterGroupId;
	int filterProfileId;
	int filterClusterId;
	int filterAttributes;
	int filterANI;
	int filterKeyWord;
	String jsFileName;
	String sectionName;
	int filterMedia;
	int filterProfiles;
	int filterGroups;
	int filterClusters;
	int dashboardsEnabled;

	/**
	 * Returns null if the object cannot be built.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", id);
			lvJSON.put("templateId", templateId);
			lvJSON.put("name", name);
			lvJSON.put("sectionName", sectionName);
			lvJSON.put("jsFileName", jsFileName);
			lvJSON.put("filterDateStart", filterDateStart);
			lvJSON.put("filterDateEnd", filterDateEnd);
			lvJSON.put("filterDataIntervals", filterDataIntervals);
			lvJSON.put("filterGroupId", filterGroupId);
			lvJSON.put("filterProfileId", filterProfileId);
			lvJSON.put("filterClusterId", filterClusterId);
			lvJSON.put("filterAttributes", filterAttributes);
			lvJSON.put("filterANI", filterANI);
			lvJSON.put("filterKeywords", filterKeyWord);
			lvJSON.put("filterMedia", filterMedia);
			lvJSON.put("filterProfiles", filterProfiles);
			lvJSON.put("filterGroups", filterGroups);
			lvJSON.put("filterClusters", filterClusters);
			lvJSON.put("dashboardEnabled", dashboardsEnabled);
			return lvJSON;
		} catch (Exception e) {
		}
		return null;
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
	public void setJsFileName(String jsFileName) {
		this.jsFileName = jsFileName;
	}
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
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
