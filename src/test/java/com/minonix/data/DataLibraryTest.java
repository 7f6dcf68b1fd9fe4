/*
 * Exercises the data library the way an outside host would, against a seeded database for tenant
 * 1. Tenant access is initialized once, then each test calls the group, disposition, SLA,
 * notification or item code and checks what comes back. Tests that write rows build their ids from
 * the clock, so repeated runs use fresh rows.
 */
package com.minonix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.LocalHost;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * com.minonix.data as an outside host calls it (README), against db/ (testdomain, tenant 1: group Support Team (1)
 * with user 300, profile Support (1) in it, dispositions Resolved and Escalated, working hours on Tuesdays 8-18).
 */
class DataLibraryTest {

    /**
     * Runs once for the whole class, before any test reaches tenant 1's data.
     */
    @BeforeAll
    static void host() {
        LocalHost.initializeTenantAccess();
        }

    @Test
    void groups() {
        // similar compares JSON content regardless of key order, so the group must serialize to
        // exactly these three keys.
        assertTrue(GroupManager.getTenantGroups(1L).stream().anyMatch(g -> g.toJSON().similar(
            new org.json.JSONObject("{id:1, name:'Support Team', users:[300]}"))));
        assertEquals(List.of(1L), GroupManager.getUserGroups(1L, 300L));
        // getUsersGroups maps each user id of the tenant to that user's group ids, while
        // getUserGroups answers for one user.
        assertEquals(List.of(1L), GroupManager.getUsersGroups(1L).get(300L));
        // Resolves the group's members to email addresses; user 300 is its only member.
        assertEquals(List.of("reportsadmin@example.com"), GroupManager.getUsersEmailFromGroup(1L, 1L));
        assertEquals(1L, GroupManager.getGroupIdFromProfileId(1L, 1L));
        assertNull(GroupManager.getGroupIdFromProfileId(1L, -42L));    // unknown profile
    }

    @Test
    void dispositionsEndWithTheDefault() {
        JSONArray dispositions = DispositionManager.getDispositions("agent", 1L);
        // The tenant's own dispositions come first; isClose 1 marks Resolved as a closing one.
        assertTrue(dispositions.getJSONObject(0).similar(new org.json.JSONObject("{id:1501, disposition:'Resolved', isClose:1}")));
        // The default disposition is appended after the tenant's own, so it is the last entry.
        assertEquals("Review - No Action Taken", dispositions.getJSONObject(dispositions.length() - 1).getString("disposition"));
        JSONArray unknownTenant = DispositionManager.getDispositions("agent", -42L);    // the default only
        assertTrue(unknownTenant.similar(new JSONArray("[{id:0, disposition:'Review - No Action Taken', isClose:0}]")));
    }

    @Test
    void slaTimeCountsWorkingHoursOnly() {
        DateTimeZone utc = DateTimeZone.UTC;
        // Together with the next line, a 24-hour span from Tuesday 10:00 to Wednesday 10:00 UTC.
        DateTime tuesday = new DateTime("2023-11-14T10:00Z", utc);
        DateTime wednesday = new DateTime("2023-11-15T10:00Z", utc);
        // Tuesday 10:00-18:00; no hours on Wednesday
        assertEquals(8 * 3600, new SLADuration(1L).calculateElapsedTime(tuesday, wednesday, utc).getStandardSeconds());
        // a tenant without working hours: every day 00:00-23:59
        assertEquals(23 * 3600 + 59 * 60, new SLADuration(-42L).calculateElapsedTime(tuesday, wednesday, utc).getStandardSeconds());
        // Tuesday a holiday: Wednesday 00:00-10:00 only
        SLADuration holiday = new SLADuration(Set.of(new DateTime("2023-11-14T00:00Z", utc)), null);
        // With Tuesday a holiday, none of it counts, and Wednesday 00:00 to 10:00 gives 10 × 3600
        // = 36000 seconds.
        assertEquals(10 * 3600, holiday.calculateElapsedTime(tuesday, wednesday, utc).getStandardSeconds());
    }

    @Test
    void userNotifications() {
        // A nanoTime value as the user id gives a user with no earlier notifications, so get(0)
        // below is the one just added; now is in seconds.
        long user = System.nanoTime(), now = System.currentTimeMillis() / 1000;
        String id = "n" + user;
        // Due a minute ago with the expired flag 0, so the expired query below must pick it up.
        assertTrue(UserNotificationManager.AddNotification(1L, new UserNotification(id, user, "Call back", "1", now - 60, now, 0)));
        assertEquals("Call back", UserNotificationManager.getUserNotifications(1L, user).get(0).getSubject());
        // due: answered once, and marked expired
        assertEquals(id, UserNotificationManager.getListOfExpiredNotification(1L, user).getJSONObject(0).getString("id"));
        // Reading the expired list has a side effect: it sets the flag to 1, which is why the next
        // call returns nothing.
        assertEquals(1, UserNotificationManager.getUserNotifications(1L, user).get(0).getExpired());
        assertEquals(0, UserNotificationManager.getListOfExpiredNotification(1L, user).length());
        // an update sets it up again
        assertTrue(UserNotificationManager.UpdateNotification(1L, new UserNotification(id, user, "Call back today", "1", now + 3600, now, 0)));
        UserNotification updated = UserNotificationManager.getUserNotifications(1L, user).get(0);
        assertEquals(List.of("Call back today", now + 3600, 0), List.of(updated.getSubject(), updated.getDueDate(), updated.getExpired()));
        // Expires a notification by its id alone, without waiting for its due date.
        UserNotificationManager.MarkNotificationsAsExpired(1L, id);
        assertEquals(1, UserNotificationManager.getUserNotifications(1L, user).get(0).getExpired());
        assertTrue(UserNotificationManager.DeleteNotification(1L, id));
        assertEquals(List.of(), UserNotificationManager.getUserNotifications(1L, user));
        assertFalse(UserNotificationManager.DeleteNotification(1L, "no" + id));    // unknown id
    }

    @Test
    void saveItemStoresTheItemAndItsData() throws Exception {
        // Builds an id above 2,200,000 from the clock, for example a remainder of 12345 gives
        // "2212345".
        String id = String.valueOf(2_200_000 + System.nanoTime() % 100_000);
        Item item = new Item();
        item.setId(id);
        item.setTenantId("1");
        item.setProfileId("1");
        item.setDatePublished(String.valueOf(System.currentTimeMillis() / 1000));
        item.setInfluenceScore(0.5);
        item.setRelevancy(0.7);
        item.setRespondedDate("0");
        item.setDispositionId("0");
        item.setSource("twitter");
        item.setItemContentData("My router is down");
        assertTrue(Item.saveItem(item));
        // Reads both tables back, joined on the item id, to prove saveItem wrote the item row and
        // its content row.
        try (ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(1L, 1)) {
            // The last column, N, is a value the test never sets, so it comes from saveItem or the
            // table.
            assertEquals("1,twitter,0.5,0.7,My router is down,N", db.Query("SELECT CONCAT_WS(',', i.profileId, i.source, i.influenceScore,"
                + " i.relevancy, d.fullData, d.telligentKnowledged) FROM socialitems i JOIN socialitemsdata d ON d.id = i.id WHERE i.id = ?",
                rs -> rs.getString(1), id));
        }
        // A second save with the same id reports failure as false rather than throwing.
        assertFalse(Item.saveItem(item));    // the id is taken
    }

    @Test
    void missingDatePublishedIsNowInSeconds() {
        Item item = new Item();
        // The string "null" counts as missing, and the getter then returns the current time in
        // seconds; the test allows 60 seconds of drift.
        item.setDatePublished("null");
        assertTrue(Math.abs(Long.parseLong(item.getDatePublished()) - System.currentTimeMillis() / 1000) < 60);
    }
}
