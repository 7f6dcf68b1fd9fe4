/*
 * Runs a tenant's attribute endpoints end to end: create, list, update and delete, plus an
 * attribute with no values. Each body is JSON text, URL-encoded and sent through TenantsIT.ok() as
 * the name of a form field whose value is empty. Every answer is checked against the attributes
 * and attributesvalues tables through TenantsIT.row(). Names end in System.nanoTime(), so a rerun
 * does not collide with rows an earlier run left behind.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's attribute jobs of tenant testdomain (id 1) over HTTP, each checked in SCC main. The attribute
 * is sent as JSON, the name of the form's one field.
 */
class AttributesIT {

	/**
	 * Keeps the attributeValue strings in array order, so callers can compare against a List or,
	 * when order is not promised, a Set.
	 */
	private static List<String> values(JSONObject attribute) {
		List<String> values = new ArrayList<>();
		attribute.getJSONArray("values").forEach(value -> values.add(((JSONObject) value).getString("attributeValue")));
		return values;
	}

	@Test
	void createsListsUpdatesAndDeletesAttributes() throws Exception {
		String path = "/tenants/testdomain/attributes", name = "color" + System.nanoTime();
		// URL-encoding keeps characters such as & and = in the JSON from splitting it into more
		// form fields.
		JSONObject created = ok("POST", path, URLEncoder.encode("{\"name\":\"" + name + "\",\"values\":[{\"attributeValue\":\"red\"},"
				+ "{\"attributeValue\":\"blue\"}]}", StandardCharsets.UTF_8), "").getJSONArray("array").getJSONObject(0);
		String id = created.getString("id");
		assertEquals(List.of("red", "blue"), values(created));
		// The id is bound as a string; tenantId comes back as a Long, so 1L is needed for the list
		// to match.
		assertEquals(List.of(1L, name), row("SELECT tenantId, name FROM attributes WHERE attId = ?", id));

		JSONObject listed = null;
		// The loop keeps the last entry with a matching id; if none matches, listed stays null and
		// values(listed) throws, failing the test.
		for (Object attribute : ok("GET", path).getJSONArray("array")) {
			listed = id.equals(((JSONObject) attribute).getString("id")) ? (JSONObject) attribute : listed;
		}
		// A Set is compared because the listing does not promise the order of the values.
		assertEquals(Set.of("red", "blue"), Set.copyOf(values(listed)));

		// The update sends only "green", and the count of 1 below shows that the earlier red and
		// blue values were replaced, not added to.
		JSONObject updated = ok("POST", path + "/" + id, URLEncoder.encode("{\"id\":\"" + id + "\",\"name\":\"" + name + "x\","
				+ "\"values\":[{\"attributeValue\":\"green\"}]}", StandardCharsets.UTF_8), "").getJSONArray("array").getJSONObject(0);
		assertEquals(List.of("green"), values(updated));
		assertEquals(List.of(name + "x"), row("SELECT name FROM attributes WHERE attId = ?", id));
		assertEquals(List.of(1L, "green"), row("SELECT COUNT(*), MAX(attributeValue) FROM attributesvalues WHERE attId = ?", id));

		ok("DELETE", path + "/" + id);
		// Both counts come from one query, which shows that deleting the attribute also removed
		// its values.
		assertEquals(List.of(0L, 0L), row("SELECT (SELECT COUNT(*) FROM attributes WHERE attId = ?), COUNT(*) FROM attributesvalues WHERE attId = ?", id, id));
	}

	@Test
	void listsAnAttributeWithoutValuesWithNoValues() throws Exception {
		String path = "/tenants/testdomain/attributes", name = "size" + System.nanoTime();
		// An empty values array must still create the attribute and return its id.
		String id = ok("POST", path, URLEncoder.encode("{\"name\":\"" + name + "\",\"values\":[]}", StandardCharsets.UTF_8), "")
				.getJSONArray("array").getJSONObject(0).getString("id");
		JSONObject listed = null;
		for (Object attribute : ok("GET", path).getJSONArray("array")) {
			listed = id.equals(((JSONObject) attribute).getString("id")) ? (JSONObject) attribute : listed;
		}
		// The listing must give an empty array for an attribute with no values.
		assertEquals(0, listed.getJSONArray("values").length());
		ok("DELETE", path + "/" + id);
	}
}
