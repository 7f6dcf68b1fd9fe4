package com.renbelio.HFNReports;

/**
 * One survey result: its creation time (epoch seconds) and the series (profile name or media) it
 * counts for.
 */
public class VivrTotalsOverTime {
	/**
	 * Both fields start as 0 and null and are stored without any check.
	 */
	private long date;
	private String concept;

	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getConcept() {
		return concept;
	}
	public void setConcept(String concept) {
		this.concept = concept;
	}
}
