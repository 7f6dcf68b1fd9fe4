/*
 * Builds the JSON envelope a resource sends back: a status code, a message-type code, optional
 * name, email, id and error text, and an optional array of results.
 */
package com.renbelio.HFNReports;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONResponse {
	private int status;
	private int msgType;
	private JSONArray mJSArray=null;
	private String name=null;
	private String email=null;
	private String id=null;
	private String errorMsg=null;
	
	/**
	 * Message-type codes for msgType; ProfilesResource sends MSG_GET_PROFILES.
	 */
	public static int MSG_GET_GROUPS = 12;
	public static int MSG_GET_ATTRIBUTES = 71;
	public static int MSG_GET_CLUSTERS = 22;
	public static int MSG_GET_PROFILES= 27;
	public static int MSG_GET_DISPOSITIONS = 32;
 
	public static int RESULT_SUCCESS= 1;
	public static int RESULT_EMPTY= 2;
	
 
	public int getMsgType() { 
		return msgType;
	}
  
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setmJSArray(JSONArray mJSArray) {
		this.mJSArray = mJSArray;
	}
	public void setName(String id) {
		this.name = id;
	}
	public void setEmail(String id) {
		this.email = id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public JSONObject toJSON(){
		try{
			// Unset strings stay null, and org.json omits keys put with a null value, so only
			// filled fields appear; the "array" key is added only when an array was set.
			JSONObject jsonobj = new JSONObject(); 
			jsonobj.put("Status", status);
			jsonobj.put("MsgType", msgType);
			jsonobj.put("name", name);
			jsonobj.put("email", email);
			jsonobj.put("id", id);
			jsonobj.put("errorMsg", errorMsg);
			if(mJSArray!=null)jsonobj.put("array", mJSArray);
			return jsonobj;
		}catch(Exception e){
			return null;
		} 
	}
	
 
 
}
