/*
 * Carries one bucket's SPAM counts plus its display label, filled from a query row and labelled by
 * SPAMSummary, and turns them into a JSON object.
 */
package com.renbelio.HFNReports;

import org.json.JSONObject;

public class SPAMSummaryData {
		
	
	String id;
	/**
	 * Count of all matching rows in the bucket, spam or not.
	 */
	int total;
	int manualSPAM;
	int nluSPAM;
	int manualCorrection;	
	
	/**
	 * Maps fields to keys id, totalSPAM, manualSPAM, nluSPAM and manualCorrection; returns null if
	 * building the object throws.
	 */
	public JSONObject toJSON() {
		try{
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", id);
			lvJSON.put("totalSPAM", total);
			lvJSON.put("manualSPAM", manualSPAM);
			lvJSON.put("nluSPAM", nluSPAM);
			lvJSON.put("manualCorrection", manualCorrection);
			 return lvJSON;
		}
		catch (Exception e) {
		}
		return null;
	}



	public void setTotal(int total) {
		this.total = total;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setManualSPAM(int manualSPAM) {
		this.manualSPAM = manualSPAM;
	}

	public void setNluSPAM(int nluSPAM) {
		this.nluSPAM = nluSPAM;
	}

	public void setManualCorrection(int manualCorrection) {
		this.manualCorrection = manualCorrection;
	}
		
	
}
