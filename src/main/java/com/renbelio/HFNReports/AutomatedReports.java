/*
 * Holds report and service locations in one shared instance, created when the class loads.
 * getInstance returns that same object every time, so a setter call changes the value that every
 * later reader sees.
 */
package com.renbelio.HFNReports;

public class AutomatedReports {
	
	private static final AutomatedReports cInstance = new AutomatedReports();

	private String base_url_reports = "https://reports.example";
	/**
	 * Stays null until setAutomatedReportsPath is called, unlike the other fields, which start
	 * with defaults.
	 */
	private String automatedReportsPath = null;
	private String ftp_path = "";
	private String system_url = "https://social.example/SCIMDATA/";
	private String SOLRP_url = "http://10.10.110.202:8983/solr/collection1/select";
	private String base_url_client = "https://client.example";
	
	
	public static AutomatedReports getInstance()
	{
		return cInstance;
	}
	/**
	 * base_url_reports has no setter, so only its initial value is ever returned.
	 */
	public String getBaseReports_url() {
		return base_url_reports;
	}
	public String getAutomatedReportsPath() {
		return this.automatedReportsPath;
	}
	public void setAutomatedReportsPath(String value) {
		this.automatedReportsPath = value;
	}
	public String getFtp_path() {
		return ftp_path;
	}
	public void setFtp_path(String ftp_path) {
		this.ftp_path = ftp_path;
	}
	public String getSystem_url() {
		return system_url;
	}
	public void setSystem_url(String system_url) {
		this.system_url = system_url;
	}
	
	public String getSOLRP_url() {
		return SOLRP_url;
	}
	public void setSOLRP_url(String sOLRP_url) {
		SOLRP_url = sOLRP_url;
	}
	public String getBaseClient_url() {
		return base_url_client;
	}
	public void setBaseClient_url(String base_url) {
		this.base_url_client = base_url;
	}
	
}
