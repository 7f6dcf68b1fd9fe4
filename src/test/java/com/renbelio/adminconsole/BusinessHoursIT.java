/*
 * Runs the business-hours endpoints on a tenant made by TenantsIT.createTenant(), writing with
 * ProfilesIT.okJson() and reading back both by GET and by SQL on businesshoursschedules. The first
 * test walks the whole lifecycle: no hours yet, then a weekly and a special schedule, then a
 * partial update in which a schedule sent with its id alone is removed, then a profile's hours set
 * and deleted beside the tenant's, and finally the tenant's hours deleted. The second test sets
 * both levels and checks that each keeps its own values.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.ProfilesIT.createProfile;
import static com.renbelio.adminconsole.ProfilesIT.okJson;
import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.createTenant;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's business hours of a tenant and of one of its profiles over HTTP, on a tenant made for the test.
 */
class BusinessHoursIT {

	@Test
	void setsReadsUpdatesAndDeletesBusinessHours() throws Exception {
		String tenant = createTenant("hours");
		// The endpoints take the tenant's name, but the SQL checks need its numeric id, so it is
		// looked up once here.
		long tenantId = ((Number) row("SELECT id FROM tenants WHERE name = ?", tenant).get(0)).longValue();
		String path = "/tenants/" + tenant + "/businessHours";
		// Before any hours exist, the GET answers with JSON Status 2; the same value returns after
		// the profile's hours are deleted below.
		assertEquals(2, new JSONObject(send("GET", path, SYSADMIN).body()).getInt("Status"));

		// Type 1 schedules carry a day of week and times, and type 2 carry a range of dates; both
		// kinds go in one array.
		JSONArray schedules = new JSONArray()
				.put(new JSONObject().put("scheduleType", 1).put("dayOfWeek", 2).put("fromTime", "09:00").put("toTime", "17:00"))
				.put(new JSONObject().put("scheduleType", 2).put("fromDate", "2026-12-24").put("toDate", "2026-12-26"));
		okJson(path, new JSONObject().put("weekdayAfterHoursMessage", "We are closed").put("timeZone", "Europe/Berlin")
				.put("businessHoursSchedules", schedules));
		JSONObject hours = ok("GET", path).getJSONObject("BusinessHourDetails");
		assertEquals(List.of("We are closed", "Europe/Berlin"), List.of(hours.getString("weekdayAfterHoursMessage"), hours.getString("timeZone")));
		JSONArray stored = hours.getJSONArray("businessHoursSchedules");
		assertEquals(2, stored.length());
		// The stored schedules come back in the order they were sent, so index 0 is the weekly one
		// and index 1 the special one.
		JSONObject weekly = stored.getJSONObject(0), special = stored.getJSONObject(1);
		assertEquals(List.of("09:00", "17:00"), List.of(weekly.getString("fromTime"), weekly.getString("toTime")));
		assertEquals("2026-12-24", special.getString("fromDate"));

		// a schedule with its id and new values is updated, one with its id alone is deleted
		JSONObject updated = okJson(path, new JSONObject().put("weekdayAfterHoursMessage", "Closed today").put("allDay", true)
				.put("businessHoursSchedules", new JSONArray().put(new JSONObject().put("id", weekly.getLong("id")).put("scheduleType", 1).put("toTime", "18:00"))
						.put(new JSONObject().put("id", special.getLong("id"))))).getJSONObject("BusinessHourDetails");
		// allDay was not set before, so true here comes from this update.
		assertTrue(updated.getBoolean("allDay"));
		// Only toTime was sent, yet fromTime keeps its value, so an update changes only the fields
		// it carries. TIME columns read back with seconds, as in 18:00:00.
		assertEquals(List.of(2, "09:00:00", "18:00:00"), row("SELECT dayOfWeek, CAST(fromTime AS CHAR), CAST(toTime AS CHAR) "
				+ "FROM businesshoursschedules WHERE tenantId = ?", tenantId));
		// A count of 1 shows that the special schedule, sent with its id alone, was deleted.
		assertEquals(List.of(1L), row("SELECT COUNT(*) FROM businesshoursschedules WHERE tenantId = ?", tenantId));

		// a profile's own hours sit beside the tenant's
		createProfile(tenant, tenantId, "Support", new JSONObject());
		// The profile is found by name in the path, under the tenant.
		String profilePath = "/tenants/" + tenant + "/profiles/Support/businessHours";
		okJson(profilePath, new JSONObject().put("weekdayAfterHoursMessage", "Support is closed").put("useGlobalWeekdaySettings", true));
		JSONObject profileHours = ok("GET", profilePath).getJSONObject("BusinessHourDetails");
		assertEquals("Support is closed", profileHours.getString("weekdayAfterHoursMessage"));
		assertTrue(profileHours.getBoolean("useGlobalWeekdaySettings"));

		// Deleting the profile's hours brings back Status 2 for the profile, while the tenant
		// still has its updated message.
		ok("DELETE", profilePath);
		assertEquals(2, new JSONObject(send("GET", profilePath, SYSADMIN).body()).getInt("Status"));
		assertEquals("Closed today", ok("GET", path).getJSONObject("BusinessHourDetails").getString("weekdayAfterHoursMessage"));
		ok("DELETE", path);
		// Deleting the tenant's hours also removes all its schedule rows.
		assertEquals(List.of(0L), row("SELECT COUNT(*) FROM businesshoursschedules WHERE tenantId = ?", tenantId));

		// a profile the tenant does not have
		assertEquals(400, send("GET", "/tenants/" + tenant + "/profiles/Nope/businessHours", SYSADMIN).statusCode());
	}

	@Test
	void tenantAnswersItsOwnSettingsWhileAProfileHasItsOwn() throws Exception {
		String tenant = createTenant("ownhours");
		createProfile(tenant, ((Number) row("SELECT id FROM tenants WHERE name = ?", tenant).get(0)).longValue(), "Web Chat", new JSONObject());
		// The space in the profile name must be percent-encoded as %20 in the path.
		String path = "/tenants/" + tenant + "/businessHours", profilePath = "/tenants/" + tenant + "/profiles/Web%20Chat/businessHours";
		okJson(profilePath, new JSONObject().put("timeZone", "America/New_York").put("allDay", true));
		okJson(path, new JSONObject().put("timeZone", "Asia/Tokyo"));
		JSONObject own = ok("GET", path).getJSONObject("BusinessHourDetails");
		JSONObject profile = ok("GET", profilePath).getJSONObject("BusinessHourDetails");
		// The tenant's allDay stays false even though its profile set true, so the profile's
		// settings do not leak into the tenant's answer.
		assertEquals(List.of("Asia/Tokyo", false, "America/New_York", true),
				List.of(own.getString("timeZone"), own.getBoolean("allDay"), profile.getString("timeZone"), profile.getBoolean("allDay")));
	}
}
