/*
 * Carries per-disposition summary counts and turns them into a JSON object. The fields have
 * package access, so classes in this package can set them directly as well as through the setters.
 */
package com.renbelio.HFNReports;

import org.json.JSONObject;

public class DispositionSummaryData
{
   
    String id;
    int assig;
    int outreachClose;
    int outreachOpen;
    int notRevSpam;
    int notRevNotSpam;
    /**
     * Exported by toJSON under the key "value", not "total".
     */
    int total;
    
    /**
     * Available only through its getter; toJSON leaves it out of the JSON.
     */
    long dispositionId;

    
    public JSONObject toJSON() 
    {
    	try 
    	{
	    	JSONObject lvJSON = new JSONObject();
			
			
	    	// If id is null, JSONObject.put leaves the "id" key out of the object rather than
	    	// failing.
	    	lvJSON.put("id", this.id);
	    	lvJSON.put("assig", this.assig);
	    	lvJSON.put("outreachClose", this.outreachClose);
	    	lvJSON.put("outreachOpen", this.outreachOpen);
	    	lvJSON.put("notRevSpam", this.notRevSpam);
	    	lvJSON.put("notRevNotSpam", this.notRevNotSpam);
	    	lvJSON.put("value", this.total);
	    
	    	return lvJSON;
    	}
    	catch(Exception e)
    	{
    		
    	}
		// Reached only if a put throws; the exception is dropped and null is returned.
		return null;
    }
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getAssig() {
		return assig;
	}
	public void setAssig(int assig) {
		this.assig = assig;
	}
	public int getOutreachClose() {
		return outreachClose;
	}
	
	public void setOutreachClose(int outreachClose) {
		this.outreachClose = outreachClose;
	}
	public int getOutreachOpen() {
		return outreachOpen;
	}
	public void setOutreachOpen(int outreachOpen) {
		this.outreachOpen = outreachOpen;
	}
	public int getNotRevSpam() {
		return notRevSpam;
	}
	public void setNotRevSpam(int notRevSpam) {
		this.notRevSpam = notRevSpam;
	}
	public int getNotRevNotSpam() {
		return notRevNotSpam;
	}
	public void setNotRevNotSpam(int notRevNotSpam) {
		this.notRevNotSpam = notRevNotSpam;
	}

	public long getDispositionId() {
		return dispositionId;
	}


	public void setDispositionId(long dispositionId) {
		this.dispositionId = dispositionId;
	}
    
    
   
}
