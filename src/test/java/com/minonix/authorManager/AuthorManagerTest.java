package com.minonix.authorManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.LocalHost;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The author library's database path and its worker against the local MariaDB (scc_main, loaded from db/:
 * testdomain's authors Alex Tester and Jane Doe, othertenant's profile with loadSocialIn90), with the host's part
 * done as a host does it: TenantAccessManager initialised on SCC main.
 */
class AuthorManagerTest {

	/**
	 * Ids of the seed authors Alex Tester and Jane Doe. AuthorLookupsIT uses them too.
	 */
	static final String ALEX = "6f1c2b9e-0d4a-4c7e-9b35-8e2f1a7c4d10";
	static final String JANE = "a882448d-2de8-4bb6-8386-8c4e214e98df";

	@BeforeAll
	static void initializeTenantAccess() {
		LocalHost.initializeTenantAccess();
	}

	static ODBCAccess db() {
		return TenantAccessManager.getInstance().getODBCAccess(1L, TenantAccessManager.WRITE_CONNECTION);
	}

	static List<String> ids(List<Author> authors) {
		return authors.stream().map(Author::getId).collect(Collectors.toList());
	}

	@Test
	void readsSearchesAndMergesAuthors() throws Exception {
		Author alex = AuthorManager.getAuthor(1L, ALEX);
		assertEquals("Alex Tester", alex.getName());
		assertEquals("UTC", alex.getTimezone());
		assertEquals("test_handle_id", alex.getAccount(AuthorAccount.ACCOUNT_TWITTER).getHandleId());
		// The search takes a regular expression: "Doe$" matches names that end in Doe.
		assertEquals(List.of(JANE), ids(AuthorManager.searchAuthors85(1L, "Doe$")));

		// two authors of a tenant of their own: the second one's items go to the first, the second is deleted
		long tenant = 2100 + System.nanoTime() % 1000;
		String keep = UUID.randomUUID().toString(), gone = UUID.randomUUID().toString();
		try (ODBCAccess db = db()) {
			db.InsertUpdate("INSERT INTO author (id, tenantId, name) VALUES (?, ?, 'Keep'), (?, ?, 'Gone')", keep, tenant, gone, tenant);
			db.InsertUpdate("INSERT INTO socialitems (tenantId, personId) VALUES (?, ?)", tenant, gone);
			assertTrue(AuthorManager.assignAuthorId85(tenant, keep, gone));
			assertEquals(List.of(keep), db.QueryForList("SELECT personId FROM socialitems WHERE tenantId = ?", rs -> rs.getString(1), tenant));
			assertNull(AuthorManager.getAuthor(tenant, gone));
			// "." matches any name, so the list holds every author left in the tenant.
			assertEquals(List.of(keep), ids(AuthorManager.searchAuthors85(tenant, ".")));
			// Cleanup runs only when every assertion above has passed.
			db.InsertUpdate("DELETE FROM socialitems WHERE tenantId = ?", tenant);
			db.InsertUpdate("DELETE FROM author WHERE tenantId = ?", tenant);
		}
	}

	@Test
	void unknownAuthorAndMissingRegExGiveNothing() {
		assertNull(AuthorManager.getAuthor(1L, "no-such-author"));
		// A null pattern returns null, not an empty list.
		assertNull(AuthorManager.searchAuthors85(1L, null));
	}

	@Test
	void workerSavesAnAuthorOfANonFreedomTenantAndSendsAFreedomOneToSolr() throws Exception {
		AuthorManager worker = new AuthorManager(true);
		// othertenant (2) loads its social data through Solr; its author carries no social token, so the Solr path
		// leaves it as it is
		Author ana = new Author("2", UUID.randomUUID().toString(), "2");
		ana.setFname("Ana");
		ana.AddField("zk_hosts", "localhost:9984");
		Author sam = new Author("1", UUID.randomUUID().toString(), "1");
		sam.setFname("Sam");
		sam.setLname("Lee");
		sam.setEmail(sam.getId() + "@testdomain.example");
		worker.addRequest(ana);
		worker.addRequest(sam);
		try (ODBCAccess db = db()) {
			String name = null;
			// The worker saves in the background. This polls every 200 ms, up to 100 times, about
			// 20 s in all.
			for (int i = 0; i < 100 && name == null; i++) {
				Thread.sleep(200);
				name = db.Query("SELECT name FROM author WHERE tenantId = 1 AND id = ? AND email = ?", rs -> rs.getString(1), sam.getId(), sam.getEmail());
			}
			// Stopped before the assertions, so a failing one leaves no worker running.
			worker.terminate();
			// First and last name joined by one space.
			assertEquals("Sam Lee", name);
			assertTrue(db.Query("SELECT author_doc FROM author_docs WHERE tenant_id = 1 AND author_id = ?", rs -> rs.getString(1), sam.getId())
					.contains("\"first_name\":\"Sam\""));
			// Ana went the Solr path, so no author row exists for her id.
			assertNull(db.Query("SELECT id FROM author WHERE id = ?", rs -> rs.getString(1), ana.getId()));
			db.InsertUpdate("DELETE FROM author_docs WHERE author_id = ?", sam.getId());
			db.InsertUpdate("DELETE FROM author WHERE id = ?", sam.getId());
		}
	}
}
