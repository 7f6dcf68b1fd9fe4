/*
 * Reads and writes redaction rules. System rules sit in the main database with tenantId -1, while
 * tenant rules and their links to profiles sit in each tenant's own database. The SQL strings are
 * constants whose placeholder order callers match when passing value lists to executeQuery or
 * executeQueryGetId. The static form parser builds a DataProtectionRuleInfo from a request. Each
 * database method opens a connection, closes it in finally, and on error logs and returns a
 * fallback: a list that may be empty or partial, null, false or -1.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.renbelio.adminconsole.utils.QueryHelper;
import com.re.common.ODBCAccess;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProtectionCommon extends ServerResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataProtectionCommon.class);

	/**
	 * The left join still returns one row, with a NULL profileId, for a rule that has no profile
	 * links.
	 */
	private static final String SELECT_DATA_PROTECTION_RULE = "select r.ruleId, r.maskingChar, r.regEx, r.ruleName, p.profileId, p.is_system from redaction_rules r "
			+ "left join profiles_x_redaction_rules p on r.tenantId = p.tenantId and r.ruleId = p.ruleId "
			+ "where r.tenantId = ? and r.ruleId = ?";

	/**
	 * Values are bound in placeholder order. For UPDATE that order is name, regEx, maskingChar,
	 * tenantId, ruleId.
	 */
	final static String INSERT_DATA_PROTECTION_RULE = "insert into redaction_rules (tenantId, ruleName, regEx, maskingChar) values (?, ?, ?, ?)";
	final static String UPDATE_DATA_PROTECTION_RULE = "update redaction_rules set ruleName=?, regEx=?, maskingChar=? where tenantId = ? and ruleId = ?";
	final static String DELETE_DATA_PROTECTION_RULE = "delete from redaction_rules where tenantId = ? and ruleId = ?";

	public final static String RULE_ID = "ruleId";
	public final static String NAME = "ruleName";
	public final static String REGEX = "regEx";
	public final static String MASKING_CHAR = "maskingChar";
	public final static String PROFILE_ID = "profileId";

	/**
	 * tenantId -1 marks system rules, and each one is built with tenant -1. If reading fails
	 * midway, the rules already added are still returned.
	 */
	public ArrayList<DataProtectionRuleInfo> getSystemRules() {
		LOGGER.debug(" GetSystemRules ");
		ArrayList<DataProtectionRuleInfo> lvRes = new ArrayList<DataProtectionRuleInfo>();

		try {

			ODBCAccess odbc = ODBCAccessFactory.createSccMain();
			try {
			DataProtectionRuleInfo rule = null;

			String lvSQL = "SELECT * FROM redaction_rules WHERE tenantid = -1";
			odbc.CreatePrepareStatement(lvSQL);

			ResultSet rc;
			rc = odbc.Select();
			while (rc.next()) {
				rule = new DataProtectionRuleInfo(rc.getLong(RULE_ID), -1L, rc.getString(NAME), rc.getString(REGEX),
						rc.getString(MASKING_CHAR));

				lvRes.add(rule);
			}
			} finally { if (odbc != null) odbc.close(); } 
		} catch (Exception lvE) {

			LOGGER.error("Exception ", lvE);
		}

		return lvRes;
	}

	/**
	 * The join yields one row per linked profile. The first row builds the rule and each row adds
	 * its profile id. Returns null when no rule matches or the query fails.
	 */
	public DataProtectionRuleInfo getDataProtectionRuleInfo(Long tenantId, Long ruleId) {
		DataProtectionRuleInfo rule = null;

		try {

			ODBCAccess odbc = ODBCAccessFactory.createSccCustomer(tenantId);
			try {

			String sql = SELECT_DATA_PROTECTION_RULE;

			odbc.CreatePrepareStatement(sql);

			odbc.SetField(1, tenantId);
			odbc.SetField(2, ruleId);

			ResultSet rc;
			rc = odbc.Select();

			while (rc.next()) {
				if (rule == null) {
					rule = new DataProtectionRuleInfo(ruleId, //
							tenantId, //
							rc.getString(NAME), //
							rc.getString(REGEX), //
							rc.getString(MASKING_CHAR) //
					);
				}
				// getLong gives 0 for the NULL profileId of an unlinked rule, so the check below
				// skips it. For example, links to profiles 3 and 5 give ids [3, 5], and no links
				// give none.
				Long pId = rc.getLong(PROFILE_ID);
				
				if (pId > 0)
					rule.addProfileId(pId);
			}
			} finally { if (odbc != null) odbc.close(); } 
		} catch (SQLException e) {
			LOGGER.error("EXCEPTION: getDataProtectionRuleInfo", e);
		}
		return rule;
	}

	/**
	 * Every value is bound as a string through toString, so a null element throws. Returns false,
	 * after logging, when that happens or the statement fails or changes no row.
	 */
	public boolean executeQuery(Long tenantId, String query, List<?> values) {
		try {

			ODBCAccess odbc = ODBCAccessFactory.createSccCustomer(tenantId);
			try {
			odbc.CreatePrepareStatement(query);
			for (int x = 0; x < values.size(); x++) {
				odbc.SetField(x + 1, values.get(x).toString());
			}
			return odbc.InsertUpdate() > 0;
			} finally { if (odbc != null) odbc.close(); } 
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: executeQuery", e);
		}
		return false;
	}

	/**
	 * Runs an insert and returns the new row's id, or -1 if no row changed or anything fails.
	 * Values are bound as strings, as in executeQuery.
	 */
	public Long executeQueryGetId(Long tenantId, String query, List<?> values) {
		try {

			ODBCAccess odbc = ODBCAccessFactory.createSccCustomer(tenantId);
			try {

			Long result = -1L;
			odbc.CreatePrepareStatement(query);
			for (int x = 0; x < values.size(); x++) {
				odbc.SetField(x + 1, values.get(x).toString());
			}
			if (odbc.InsertUpdate() < 1)
				return result;

			// Runs on the same connection as the insert, because last_insert_id() is scoped to the
			// connection; it must come before the close in finally.
			ResultSet rc = odbc.Select("select last_insert_id() as ruleId");
			while (rc.next()) {
				result = rc.getLong("ruleId");
			}
			return result;
			} finally { if (odbc != null) odbc.close(); } 
		} catch (Exception e) {
			LOGGER.error("EXCEPTION: executeQuery", e);
		}
		return -1L;
	}

	/**
	 * Builds a rule from form fields whose names match case-insensitively. A missing field leaves
	 * ruleId 0 or an empty string, and a non-numeric rule_id throws NumberFormatException out of
	 * this method.
	 */
	public static DataProtectionRuleInfo getDataProtectionRuleInfo(Representation entity, Long tenantId) {
		Form postForm = new Form(entity);

		DataProtectionRuleInfo dataProtectionRuleInfo = null;

		LOGGER.debug("{}", postForm);
		Long ruleId = 0L;
		String name = "";
		String reg = "";
		String mask = "";

		if (postForm != null) {
			for (Parameter parameter : postForm) {
				LOGGER.debug("Param Name: {}", parameter.getName().toString());

				if (parameter.getName().compareToIgnoreCase("rule_id") == 0) {
					ruleId = Long.parseLong(postForm.getFirstValue("rule_id", true));
				}

				if (parameter.getName().compareToIgnoreCase("name") == 0) {
					name = postForm.getFirstValue("name", true);
				}

				// The form value is URL-decoded once more here, so "%5Cd" left after form decoding
				// becomes "\d".
				if (parameter.getName().compareToIgnoreCase("reg_ex") == 0) {
					try {
						reg = URLDecoder.decode(postForm.getFirstValue("reg_ex", true), "UTF-8");
					} catch (UnsupportedEncodingException lvE) {
						LOGGER.error("Exception parsing REG_EX", lvE);
					}
				}

				if (parameter.getName().compareToIgnoreCase("masking_char") == 0) {
					try {
						mask = URLDecoder.decode(postForm.getFirstValue("masking_char", true), "UTF-8");
						LOGGER.debug("MAS CHAR IS {}", mask);
					} catch (UnsupportedEncodingException lvE) {
						LOGGER.error("Exception parsing REG_EX", lvE);
					}
				}
			}

			dataProtectionRuleInfo = new DataProtectionRuleInfo(ruleId, tenantId, name, reg, mask);
		}

		return dataProtectionRuleInfo;
	}

	/**
	 * An is_system value of 1 gives "S"; any other value gives "C".
	 */
	private static String getPrefix(int isSystem) {
		return isSystem == 1 ? "S" : "C";
	}

	/**
	 * Returns a map keyed by profileId, built by QueryHelper, in which each rule appears as its
	 * prefix plus ruleId. For example, system rule 12 appears as "S12" and customer rule 7 as
	 * "C7".
	 */
	public static Map<Long, JSONArray> getTenantProfilesRules(Long tenantId) {
		return QueryHelper.getRelatedObjectsMap("SELECT profileId, ruleId, is_system FROM profiles_x_redaction_rules WHERE tenantId = ?", "profileId",
				tenantId, row -> getPrefix(row.getInt("is_system")) + row.getString("ruleId"));
	}
}
