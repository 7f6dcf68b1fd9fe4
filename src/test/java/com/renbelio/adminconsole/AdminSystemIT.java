package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static com.renbelio.adminconsole.TenantsIT.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's system jobs (sync servers, contact sync services, partition data centers and moves) and
 * testdomain's virtual queue over HTTP, checked in SCC main. Seed: db/13_admin_system.sql (partitions 1 and 2 are
 * the tenants testdomain and othertenant; partition 1313 has no tenant). Each test leaves the seed as it found it.
 */
class AdminSystemIT {

	private static final String AGENT = "agent13@testdomain.example";

	private static long number(String sql, Object... args) throws Exception {
		// First column of the first row. Number covers whatever integer type the driver returns.
		return ((Number) row(sql, args).get(0)).longValue();
	}

	/** serverId -> host and number of consumers, as the sync-server lists answer it. */
	private static Map<Long, String> servers(JSONArray array) {
		// Sorted by serverId so failure messages read in order. A repeated serverId keeps its last
		// entry.
		Map<Long, String> servers = new TreeMap<>();
		array.forEach(o -> servers.put(((JSONObject) o).getLong("serverId"),
				((JSONObject) o).getString("host") + " " + ((JSONObject) o).getInt("numberOfconsumers")));
		return servers;
	}

	/** The JSON Status of a call as sysadmin that the code answers with an error status. */
	private static int status(String method, String path, String... formPairs) throws Exception {
		return new JSONObject(send(method, path, SYSADMIN, formPairs).body()).getInt("Status");
	}

	@Test
	void listsSyncServersWithTheirConsumers() throws Exception {
		// Consumers are counted from the table at run time, not fixed, since other tests move
		// partitions.
		Map<Long, String> expected = Map.of(
				1303L, "sync1.localhost " + number("SELECT COUNT(*) FROM contactsync_resources WHERE current_server = 1303"),
				1304L, "sync2.localhost " + number("SELECT COUNT(*) FROM contactsync_resources WHERE current_server = 1304"));
		// All four routes must answer the same servers with the same counts.
		for (String path : List.of("/tenants/system/resources", "/tenants/system/syncservers",
				"/tenants/system/syncserversfortenant/1", "/tenants/system/contactsyncservices")) {
			assertEquals(expected, servers(ok("GET", path).getJSONArray("array")), path);
		}
	}

	@Test
	void setsAndDeletesAPartitionsContactSyncServer() throws Exception {
		String path = "/tenants/system/contactsyncservices/";
		assertEquals(1303L, ok("GET", path + 1).getJSONArray("array").getJSONObject(0).getLong("resource_id"));
		assertEquals(1304L, ok("GET", path + 2).getJSONArray("array").getJSONObject(0).getLong("resource_id"));
		// the body is the JSON text as a form parameter's name; resource_id 1 is the type's first server
		assertEquals(200, send("POST", path + 2, SYSADMIN, "{\"resource_id\":1}", "").statusCode());
		// List equality uses equals, so each element must have the driver's type: Long 2 never
		// equals Integer 2.
		assertEquals(List.of(2L, 1303), row("SELECT tenantid, current_server FROM contactsync_resources WHERE partitionid = 2"));
		assertEquals(List.of("SCL"), row("SELECT location FROM contactsync WHERE partitionId = '2'"));
		JSONObject server = ok("GET", path + 2).getJSONArray("array").getJSONObject(0);
		// tenants_assinged is spelled as the answer spells it. It counts every partition on the
		// server, not only partition 2.
		assertEquals(number("SELECT COUNT(*) FROM contactsync_resources WHERE current_server = 1303"), server.getLong("tenants_assinged"));

		ok("DELETE", path + 2);
		assertEquals(0L, number("SELECT COUNT(*) FROM contactsync_resources WHERE partitionid = 2"));
		// Puts partition 2 back on 1304, as the seed has it.
		assertEquals(200, send("POST", path + 2, SYSADMIN, "{\"resource_id\":2}", "").statusCode());
		assertEquals(List.of(1304), row("SELECT current_server FROM contactsync_resources WHERE partitionid = 2"));
		// a partition without tenant has no server
		assertEquals(0, ok("GET", path + 1313).getJSONArray("array").length());
	}

	@Test
	void movesAPartitionToTheBackupServerAndBackToTheDataCenter() throws Exception {
		String current = "SELECT current_server FROM tenant_resources WHERE tenantId = 1 AND resource_type = 2";
		JSONArray partitions = ok("GET", "/tenants/system/datacenter/1,2").getJSONArray("array");
		assertEquals(2, partitions.length());
		assertEquals(1L, partitions.getJSONObject(0).getLong("scctenantid"));
		assertEquals(2L, partitions.getJSONObject(1).getLong("scctenantid"));
		Map<String, String> resources = new TreeMap<>();
		partitions.getJSONObject(0).getJSONArray("resources").forEach(o -> resources.put(((JSONObject) o).getString("resource_name"),
				((JSONObject) o).getString("host") + " in " + ((JSONObject) o).getString("dataCenter")));
		assertEquals(Map.of("agentconsole", "agentconsole1.localhost in 1", "contactsync", "sync1.localhost in 1"), resources);

		// the move flips the tenant between the two servers of its resources
		assertEquals(204, send("POST", "/partitions/1/datacenter/1", null).statusCode());
		// 1302 is the other server of tenant 1's resource type 2.
		assertEquals(List.of(1302), row(current));
		// This route answers a bare array, not the usual envelope.
		var locations = new JSONArray(send("GET", "/partitions/1/datacenter/1", null).body());
		assertEquals(1302, locations.getJSONObject(0).getInt("current_server"));

		// the GR puts it on the server in data center 1 and points it at that data center's ZooKeeper
		assertEquals(100, ok("POST", "/tenants/system/gr/1/1", "dummy", "1").getInt("MsgType"));
		// Back on 1301, where the seed has it, so the test leaves the seed unchanged.
		assertEquals(List.of(1301), row(current));
		assertEquals(List.of("zookeeper1.localhost:2181"), row("SELECT contactsZooKeeperHosts FROM tenants WHERE id = 1"));

		JSONArray sync = ok("GET", "/tenants/system/gr/1,2/1").getJSONArray("array");
		assertEquals(row("SELECT current_server FROM contactsync_resources WHERE partitionid = 1").get(0),
				sync.getJSONObject(0).getInt("resource_id"));

		// a partition without tenant is refused
		assertEquals(50, status("POST", "/tenants/system/gr/1313/1", "dummy", "1"));
		assertEquals(400, send("POST", "/partitions/1313/datacenter/1", null).statusCode());
	}

	private static List<String> ids(JSONObject answer) {
		// Keeps only the seeded items 1300 and 1301, sorted, so other items in the queue change
		// nothing.
		return answer.getJSONArray("items").toList().stream().map(item -> (String) ((Map<?, ?>) item).get("id"))
				.filter(List.of("1300", "1301")::contains).sorted().toList();
	}

	@Test
	void virtualQueueHandsItemsToAUserAndTakesThemBack() throws Exception {
		String vq = "/tenants/testdomain/vq/";
		// Gives "worker of 1300,worker of 1301". Freeing sets an item's workedById to 1300.
		String workers = "SELECT GROUP_CONCAT(workedById ORDER BY id) FROM socialitems WHERE id IN (1300, 1301)";
		assertEquals(List.of("1300", "1301"), ids(ok("GET", vq + "new/10")));
		assertEquals(List.of("1301"), ids(ok("GET", vq + "newQueue/Sales/10")));

		ok("GET", vq + "assign/1300/" + AGENT);
		ok("GET", vq + "assign/1301/" + AGENT);
		assertEquals(List.of("1301,1301"), row(workers));
		// An unknown user is refused with Status 25, and freeing a free item is too.
		assertEquals(25, status("GET", vq + "assign/1301/nobody@testdomain.example"));
		assertEquals(List.of("1300", "1301"), ids(ok("GET", vq + "assigned")));
		assertEquals(List.of("1301"), ids(ok("GET", vq + "assignedQueue/Sales")));
		assertEquals(2, ok("GET", vq + "assigned/" + AGENT).getInt("itemTotal"));

		ok("GET", vq + "free/1300");
		assertEquals(List.of("1300,1301"), row(workers));
		ok("GET", vq + "freeAllQueue/Sales");
		assertEquals(List.of("1300,1300"), row(workers));
		assertEquals(25, status("GET", vq + "free/1300"));

		ok("GET", vq + "assign/1300/" + AGENT);
		ok("GET", vq + "assign/1301/" + AGENT);
		ok("GET", vq + "freeAll/" + AGENT);
		assertEquals(List.of("1300,1300"), row(workers));
		// freeAll also clears assignedTime; the SUM over both items must be 0.
		assertEquals(0L, number("SELECT SUM(assignedTime) FROM socialitems WHERE id IN (1300, 1301)"));
	}
}
