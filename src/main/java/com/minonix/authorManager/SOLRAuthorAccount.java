/*
 * Holds one author account as a map of field names to string values, tagged with objtype "account"
 * when built. Callers fill it with putField, using the fieldsNames names as keys, and read it back
 * through getField or the typed getters. toJSON turns the eight named fields into a JSON object
 * with camelCase keys. The ACCOUNT_ constants are string labels for account kinds, and no method
 * here reads them.
 */
package com.minonix.authorManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SOLRAuthorAccount {

	static public String ACCOUNT_UNKNOWN		= "Unknown";
	
	static public String ACCOUNT_FACEBOOK		= "Facebook";
	static public String ACCOUNT_TWITTER		= "Twitter";
	static public String ACCOUNT_BEDO			= "debo";
	static public String ACCOUNT_BLOGGER		= "blogger";
	static public String ACCOUNT_DELICIOUS		= "delicious";
	static public String ACCOUNT_DEVIANART		= "devianart";
	static public String ACCOUNT_DIGG			= "digg";
	static public String ACCOUNT_EMAIL			= "Email";
	static public String ACCOUNT_FLICKR			= "flickr";
	static public String ACCOUNT_FRIENDFEED		= "friendfee";
	static public String ACCOUNT_GOOGLEPLUS		= "googleplus";
	static public String ACCOUNT_GOOGLE			= "google";
	static public String ACCOUNT_LASTFM			= "last.fm";
	static public String ACCOUNT_LINKEDIN		= "linkedin";
	static public String ACCOUNT_MYSPACE		= "myspace";
	static public String ACCOUNT_NEWSVINE		= "newsvine";
	static public String ACCOUNT_NING			= "ning";
	static public String ACCOUNT_ORKUT			= "orkut";
	static public String ACCOUNT_PINTEREST		= "pinterest";
	static public String ACCOUNT_REDDIT			= "reddit";
	static public String ACCOUNT_RSS			= "rss";
	static public String ACCOUNT_STUMBLEUPON	= "stumbleupon";
	static public String ACCOUNT_TECHNORATI		= "technoratir";
	static public String ACCOUNT_TUMBLR			= "tumblr";
	static public String ACCOUNT_VIMEO			= "vimeo";
	static public String ACCOUNT_WORDPRESS		= "wordpress";
	static public String ACCOUNT_YAHOO			= "yahoo";
	static public String ACCOUNT_YOUTUBE		= "youtube";
	static public String ACCOUNT_ARTICLE		= "article";
	static public String ACCOUNT_NOTE			= "note";
	static public String ACCOUNT_TWDM			= "twitter direct";
	
	//Telligent entities
	static public String ACCOUNT_TELLIGENT_WIKI	= "Telligent WiKi";
	static public String ACCOUNT_TELLIGENT_BLOG	= "Telligent Blog";
	static public String ACCOUNT_TELLIGENT_FORUM= "Telligent Forum";
	static public String ACCOUNT_TELLIGENT_STATUS= "Telligent Status";
	
	static public String ACCOUNT_VOXEO		= "Twitter Voxeo";
	static public String ACCOUNT_FACEBOOK_PM= "Facebook PM";
	static public String ACCOUNT_CHAT		= "Chat";
	
	
	/**
	 * Store keyed by field name. ConcurrentHashMap rejects null keys and values, so putField drops
	 * nulls instead of passing them on.
	 */
	Map<String, String> mapOfFields = new ConcurrentHashMap<>();

	/**
	 * Each constant's name() is the map key for that field, so fieldsNames.handle_name looks up
	 * "handle_name". The JSON names used in toJSON are spelled separately.
	 */
	public enum fieldsNames { id, type, handle_name, handle_id, image_url, update_time, relation, profile_url }
	
	/**
	 * Every new account starts with the entry objtype=account. No typed getter exposes it, but
	 * getField("objtype") and getMapOfFields do.
	 */
	public SOLRAuthorAccount()  {
		mapOfFields.put("objtype", "account");
	}
		
	/**
	 * Reads each field through getField, so a field that was never set comes back as null.
	 * org.json's put removes a key when given null, so such fields are left out rather than
	 * written as null. For example, an account holding only handle_name "abc" yields
	 * {"handleName":"abc"}. Any exception makes the method return null instead of a partial
	 * object.
	 */
	public JSONObject toJSON() {
    	try  {
    		JSONObject objectJSon = new JSONObject();
    		objectJSon.put("id",getField(fieldsNames.id.name()));
    		objectJSon.put("type",getField(fieldsNames.type.name()));
    		objectJSon.put("handleName",getField(fieldsNames.handle_name.name()));
    		objectJSon.put("handleId",getField(fieldsNames.handle_id.name()));
    		objectJSon.put("imageURL",getField(fieldsNames.image_url.name()));
    		objectJSon.put("updateTime",getField(fieldsNames.update_time.name()));
    		objectJSon.put("relation",getField(fieldsNames.relation.name()));
    		objectJSon.put("profileURL",getField(fieldsNames.profile_url.name()));
    		return objectJSon;
    	} catch (Exception exc) {
    		return null;
    	}
    }
	
	/**
	 * Returns null when the field was never set; there is no default value.
	 */
	public String getField(String fieldName) {
		return mapOfFields.get(fieldName);
	}	

	public String getHandleId() {
		return getField(fieldsNames.handle_id.name());
	}	
	
	public String getHandleName() {
		return getField(fieldsNames.handle_name.name());
	}	
	
	public String getImageURL() {
		return getField(fieldsNames.image_url.name());
	}	
	
	public String getUpdateTime() {
		return getField(fieldsNames.update_time.name());
	}

	/**
	 * Reads the field stored under the key "relation".
	 */
	public String geRelation() {
		return getField(fieldsNames.relation.name());
	}

	public String getProfileURL() {
		return getField(fieldsNames.profile_url.name());
	}	
	
	public String getType() {
		return getField(fieldsNames.type.name());
	}	
	
	/**
	 * A null name or value is ignored silently, and any earlier value for that name stays in
	 * place. Otherwise the new value replaces whatever was stored.
	 */
	public void putField(String fieldName, String fieldValue) {
		if(fieldName==null || fieldValue==null) return;
		mapOfFields.put(fieldName, fieldValue);
	}	
	
	/**
	 * gets field map
	 */
	public Map<String,String> getMapOfFields() {
		// Returns the live map rather than a copy, so changes made through it show up in getField
		// and toJSON.
		return mapOfFields;
	}

	/**
	 * @param mapOfFields the mapOfFields to set
	 */
	public void setMapOfFields(Map<String,String>mapOfFields) {
		// Replaces the whole store. After this, the objtype entry and whether nulls are accepted
		// depend on the map passed in, because every getter reads it directly.
		this.mapOfFields = mapOfFields;
	}	
	
	
}
