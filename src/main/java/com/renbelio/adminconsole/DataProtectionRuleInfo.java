/*
 * Holds one data-protection rule: its id, tenant, name, regular expression, masking character and
 * the list of profile ids it applies to. Callers fill it through the constructors and setters, and
 * the JAXB annotation lets XML binding do the same. toJSON then turns the current state into a
 * JSON object with snake_case keys.
 */
package com.renbelio.adminconsole;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAXB builds instances through the no-arg constructor and the getter/setter pairs.
 */
@XmlRootElement
public class DataProtectionRuleInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataProtectionRuleInfo.class);

	private Long id; // rule id
    private Long tenantId;
	private String name;
	private String regEx;
	private String maskingChar;
    private ArrayList<Long> profileIds;

    /**
     * This constructor leaves profileIds null, so setProfileIds must run before addProfileId.
     */
    public DataProtectionRuleInfo()
    {
    }
    
	/**
	 * The masking character is stored exactly as passed here, without the URL decoding that
	 * setMaskingChar applies.
	 */
	public DataProtectionRuleInfo (Long ruleId, Long tenantId, String name, String regEx, String maskingChar)
	{
		this.id = ruleId;
		this.tenantId = tenantId;
		this.name = name;
		this.regEx = regEx;
		this.maskingChar = maskingChar;
        this.profileIds = new ArrayList<Long>();
		
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

      
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }
	
	 public String getName() {
	        return name;
	    }

	    public void setName(String ruleName) {
	       this.name = ruleName;
	    }

	    public String getRegEx() {
	        return regEx;
	    }
	    

	    public void setRegEx(String regEx) {
	        this.regEx = regEx;	        
	    }

	    public String getMaskingChar() {
	        return maskingChar;
	    }

	    public void setMaskingChar(String maskingChar) {
            try
            { 
                // The value is treated as URL-encoded, so "%2A" is stored as "*" and "+" becomes a
                // space.
                this.maskingChar = URLDecoder.decode(maskingChar,  "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                
            }
	    }

    /**
     * Appends to the list that getProfileIds returns, and keeps duplicates.
     */
    public void addProfileId (Long ruleId) {
        profileIds.add(ruleId);
    }

        public ArrayList<Long> getProfileIds() {
            return profileIds;
        }

         public void setProfileIds(ArrayList<Long> profileIds) {
            this.profileIds = profileIds;
        }
        
         /**
          * On any exception it logs the error and returns null instead of a partial object.
          */
         public JSONObject toJSON() 
        {
            try 
            {
                JSONObject   jsonobj = new JSONObject();
                jsonobj.put("id", this.id);
                jsonobj.put("tenant_id", this.tenantId);
                jsonobj.put("name", this.name);
                jsonobj.put("reg_ex", this.regEx);
                jsonobj.put("masking_char", this.maskingChar);
                jsonobj.put("profile_ids", this.profileIds);
                    return jsonobj;
            } catch (Exception e) 
            {
                LOGGER.error("EXCEPTION: DataProtectionRuleInfo.toJSON()", e);
                return null;
            }   
        }
    
   
}
