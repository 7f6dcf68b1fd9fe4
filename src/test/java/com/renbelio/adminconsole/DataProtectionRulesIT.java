package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.createTenant;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's data protection (redaction) rules of a tenant over HTTP, on a tenant made for the test.
 */
class DataProtectionRulesIT {

	@Test
	void createsUpdatesListsAndDeletesRule() throws Exception {
		String path = "/tenants/" + createTenant("redaction") + "/data_protection";
		long id = ok("POST", path, "name", "Card number", "reg_ex", "[0-9]{16}", "masking_char", "*")
				.getJSONArray("array").getJSONObject(0).getLong("id");
		assertEquals(List.of("Card number", "[0-9]{16}", "*"), row("SELECT ruleName, regEx, maskingChar FROM redaction_rules WHERE ruleId = ?", id));

		JSONObject updated = ok("POST", path, "rule_id", String.valueOf(id), "name", "Card", "reg_ex", "[0-9]{15,16}", "masking_char", "#")
				.getJSONArray("array").getJSONObject(0);
		assertEquals(List.of("Card", "[0-9]{15,16}", "#"), List.of(updated.getString("name"), updated.getString("reg_ex"), updated.getString("masking_char")));
		assertEquals(List.of("Card", "[0-9]{15,16}", "#"), row("SELECT ruleName, regEx, maskingChar FROM redaction_rules WHERE ruleId = ?", id));
		// an update the database refuses (a name longer than its column) answers an error
		assertEquals(500, send("POST", path, SYSADMIN, "rule_id", String.valueOf(id), "name", "x".repeat(256), "reg_ex", "x", "masking_char", "#").statusCode());

		// the list is the bare array of the tenant's rules (then the system rules)
		JSONArray rules = new JSONArray(send("GET", path, SYSADMIN).body());
		assertEquals(List.of(id, "Card"), List.of(rules.getJSONObject(0).getLong("id"), rules.getJSONObject(0).getString("name")));

		assertEquals(id, ok("DELETE", path + "/" + id).getLong("id"));
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM redaction_rules WHERE ruleId = ?", id));
		// a rule the tenant does not have
		assertEquals(400, send("DELETE", path + "/" + id, SYSADMIN).statusCode());
	}
}
