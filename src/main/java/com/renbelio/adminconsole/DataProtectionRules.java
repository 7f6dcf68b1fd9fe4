/*
 * A REST resource for a tenant's data-protection rules. GET reads the tenant's rows from
 * redaction_rules through ODBCAccess, merges rows that share a ruleId, and then appends the system
 * rules from DataProtectionCommon. POST creates a rule, or hands off to updateRule when the parsed
 * rule already carries an id. DELETE removes the rule and then its links to profiles. Every
 * handler gets the tenant id from the tenantName route attribute through getTenantId; writes that
 * fail return null with a 500 or 400 status.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class DataProtectionRules extends ServerResource {
	/**
	 * One logger per resource instance, shared by every handler and helper here.
	 */
	LoggerI log = Log4jImp.getInstance();

	@Get
	public JSONArray getRules() {
		DataProtectionCommon dataProtectionCommon = new DataProtectionCommon();
		Long tenantId = getTenantId();
		
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);

		// Holds the tenant's rules while rows are read, so getRule can find a rule that is already
		// present for a repeated ruleId.
		ArrayList<DataProtectionRuleInfo> ruleList = new ArrayList<DataProtectionRuleInfo>();
		JSONArray rules = new JSONArray();
		
		log.debug("getDataProtection: tenantId: " + tenantId, new Object[] {});
			String lvQuery = "select r.ruleId, r.maskingChar, r.regEx, r.ruleName from redaction_rules r where r.tenantId = ?";
		
		 ODBCAccess odbcAccess = new ODBCAccess();
		
		// If the connection fails, the query is skipped and the reply holds only system rules,
		// still marked RESULT_SUCCESS.
		if (odbcAccess.ConnectToContext(RESTAPI.mODBCContext) == true)
        {
			try
			{
				log.debug(">> lvQuery %s", new Object[] {lvQuery});
				
				// Statement preparation, binding of the single placeholder to tenantId, and Select
				// must run in this order.
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, tenantId);
				ResultSet r = odbcAccess.Select();
				
				Long ruleId =0L;
				Long profileId = 0L;
				// The first row for a ruleId creates the rule. Any later row with the same ruleId
				// adds its profileId to that rule instead of creating a second entry.
				while (r.next()) { //process result
					ruleId = r.getLong("ruleId");
					// getRule searches the list one rule at a time, so the cost grows with the
					// square of the number of distinct rules.
					DataProtectionRuleInfo rule = getRule(ruleList, ruleId);
					if (rule == null){
						rule = new DataProtectionRuleInfo(ruleId,tenantId,r.getString("ruleName"),
								 															r.getString("regEx"),
								 															r.getString("maskingChar"));
						log.debug(">> RULE %s", new Object[] {rule.getName()});
						  if (profileId > 0)
							  rule.addProfileId(profileId);
						  
						ruleList.add(rule);
					}else
						rule.addProfileId(r.getLong("profileId"));
				}
			}
			catch (SQLException e)
			{
				// Rules read before the exception are kept and still returned.
				log.exception(e, "EXCEPTION: getDataProtection", new Object[] {});
			}
			finally 
			{
				// Disconnect runs in finally, so the connection is released whether the read
				// succeeds or throws.
				odbcAccess.Disconnect();
			}

        }
		
		// Tenant rules go into the array first, then system rules, so their order in the reply is
		// tenant first, then global.
		for (DataProtectionRuleInfo r : ruleList) 
			rules.put(r.toJSON());
		
		ruleList = dataProtectionCommon.getSystemRules();
		
		for (DataProtectionRuleInfo r : ruleList) {	
				log.debug("adding Global rules", new Object[] {});
				rules.put(r.toJSON());
		}
		
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_GET_RULES);
		// The status is always success, including when the database read failed.
		lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
		lvResponse.setmJSArray(rules);

		getResponse().setStatus(Status.SUCCESS_OK );
		
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
		
		// Besides setting the envelope as the response entity, the method returns the bare rule
		// array.
		return rules;
	}
	
	/**
	 * The lookup uses Long.equals, so ids compare by value and not by boxed identity; it returns
	 * null when no rule has the id.
	 */
	private DataProtectionRuleInfo getRule(ArrayList<DataProtectionRuleInfo> rulesList, Long ruleId){
		for (DataProtectionRuleInfo r : rulesList) 
			if (ruleId.equals(r.getId()))
				return r;
		
		return null;
	}
	@Post
	public Representation addDataProtectionRule(Representation entity) {
		// Access is checked before the body is parsed, so a caller without access never reaches
		// the insert or update.
		Long tenantId = getTenantId();
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);
		
		ArrayList values = new ArrayList();
		DataProtectionCommon dataProtectionCommon = new DataProtectionCommon();

		// The rule is built from the request body and stamped with the route's tenant id.
		DataProtectionRuleInfo rule = DataProtectionCommon.getDataProtectionRuleInfo(entity, tenantId);
		// A rule that already has an id is an update
		if (rule.getId() > 0)
			return updateRule(rule);
			
		// The order of these values must match the placeholders of INSERT_DATA_PROTECTION_RULE:
		// tenantId, name, regEx, maskingChar.
		values.add(tenantId);
		values.add(rule.getName());
		values.add(rule.getRegEx());
		values.add(rule.getMaskingChar());
		
		Long ruleId = dataProtectionCommon.executeQueryGetId(tenantId, DataProtectionCommon.INSERT_DATA_PROTECTION_RULE, values);
		// A negative id from executeQueryGetId signals a failed insert; the reply is then a 500
		// with no body.
		if (ruleId < 0) {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL );
			return null;
		}
		
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_CREATE_RULE);
		
		JSONArray lvArrayOfRules = new JSONArray();	
		// The rule is read back by its new id so the reply shows the stored row.
		lvArrayOfRules.put(dataProtectionCommon.getDataProtectionRuleInfo(tenantId, ruleId).toJSON());
		lvResponse.setmJSArray(lvArrayOfRules);
		lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

		getResponse().setStatus(Status.SUCCESS_OK );
		
		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);
		
		return rep;
	}

	/**
	 * Called only from addDataProtectionRule after its access check, so it does not check access
	 * again; it resolves the tenant id from the route a second time.
	 */
	private Representation updateRule(DataProtectionRuleInfo rule) {
		Long tenantId = getTenantId();
		DataProtectionCommon dataProtectionCommon = new DataProtectionCommon();
		// The rule must exist for this tenant; otherwise the reply is 400 with no body.
		DataProtectionRuleInfo record = dataProtectionCommon.getDataProtectionRuleInfo(tenantId, rule.getId());
		
		if (record != null) {
			ArrayList values = new ArrayList();
			
			// This order, name, regEx, maskingChar, tenantId, id, differs from the insert and must
			// match the placeholders of UPDATE_DATA_PROTECTION_RULE.
			values.add(rule.getName());
			values.add(rule.getRegEx());
			values.add(rule.getMaskingChar());
			values.add(tenantId);
			values.add(rule.getId());

			if (!dataProtectionCommon.executeQuery(tenantId, DataProtectionCommon.UPDATE_DATA_PROTECTION_RULE, values)) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL );
				return null;
			}
			
			JSONResponse lvResponse = new JSONResponse();
			lvResponse.setMsgType(JSONResponse.MSG_UPDATE_RULE);
			
			JSONArray lvArrayOfRules = new JSONArray();	
			lvArrayOfRules.put(dataProtectionCommon.getDataProtectionRuleInfo(tenantId, rule.getId()).toJSON());
			// The envelope also carries the rule id, so the client can match the reply to the rule
			// it sent.
			lvResponse.setId(rule.getId().toString());
			lvResponse.setmJSArray(lvArrayOfRules);
			lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
	
			getResponse().setStatus(Status.SUCCESS_OK );
			
			Representation rep = new JsonRepresentation(lvResponse.toJSON());
			getResponse().setEntity(rep);
			
			return rep;
		} else {
			log.debug("updateDataProtection: DataProtection rule not found", new Object[] {});
			getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST );
			return null;
		}
	}
	
	// Deleting a rule also removes its links to profiles.
	@Delete
	public Representation deleteDataProtectionRule() {
		// The rule id comes from the ruleId route attribute; it is null when that attribute is
		// missing or not numeric.
		Long ruleId = getRuleId();
		Long tenantId = getTenantId();
		
		TenantContext.get(getRequest()).checkTenantAccess(tenantId);
		
		DataProtectionCommon dataProtectionCommon = new DataProtectionCommon();
		
		// The rule must exist within this tenant before anything is deleted; a missing rule gives
		// 400.
		DataProtectionRuleInfo record = dataProtectionCommon.getDataProtectionRuleInfo(tenantId, ruleId);
		
		if (record != null){
			ArrayList values = new ArrayList();
			// The order tenantId, ruleId must match the placeholders of
			// DELETE_DATA_PROTECTION_RULE.
			values.add(tenantId);
			values.add(ruleId);

			// The rule row is deleted first, then its links to profiles; a failed delete keeps both.
			if (!dataProtectionCommon.executeQuery(tenantId, DataProtectionCommon.DELETE_DATA_PROTECTION_RULE, values)) {
				getResponse().setStatus(Status.SERVER_ERROR_INTERNAL );
				return null;
			}
			Profiles.deleteRule(tenantId,ruleId);
		} else {
			log.debug("deleteDataProtectionRule: DataProtection rule not found", new Object[] {});
			getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST );
			return null;
		}
		
		JSONResponse lvResponse = new JSONResponse();
		lvResponse.setMsgType(JSONResponse.MSG_DELETE_RULE);
		lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);

		// The reply has no rule array, only the deleted id.
		lvResponse.setId(ruleId.toString());

		getResponse().setStatus(Status.SUCCESS_OK);

		Representation rep = new JsonRepresentation(lvResponse.toJSON());
		getResponse().setEntity(rep);

		return rep;
	}

	/**
	 * If decoding throws for any reason, including a missing attribute, the exception is logged
	 * and null is passed on to Tenants.getTenantId.
	 */
	private Long getTenantId() {
		// Get the Tenant Name from the HTTP Request
		String tenantName = null;

		try {
			tenantName = URLDecoder.decode((String) this.getRequest()
					.getAttributes().get("tenantName"), "UTF-8");

		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getTenantId", new Object[] {});
		}

		return Tenants.getTenantId(tenantName);
	}

	/**
	 * A missing or non-numeric ruleId attribute is logged and yields null instead of an exception.
	 */
	private Long getRuleId() {
		// Get the Rule Id from the HTTP Request
		Long ruleId = null;

		try {
			ruleId = Long.parseLong(URLDecoder.decode((String) this
					.getRequest().getAttributes().get("ruleId"), "UTF-8"));

		} catch (Exception e) {
			log.exception(e, "EXCEPTION: getRuleId", new Object[] {});
		}

		return ruleId;
	}

}
