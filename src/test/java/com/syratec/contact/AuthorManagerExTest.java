/*
 * Reads contacts and authors of tenant 1 through AuthorManagerEx, and upserts an author document
 * twice to check that it is updated in place. Host setup runs once, before any lookup.
 */
package com.syratec.contact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonix.authorManager.Author;
import com.re.common.LocalHost;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AuthorManagerEx against the local MariaDB (db/ loaded): testdomain's VCC contacts 2201 Mary Major and 2202 Jane
 * Doe in its VCC customer database, and its SCC author Jane Doe mapped to VCC contact 2202. The host's part as a
 * host does it: TenantAccessManager on SCC main, AuthorManagerEx.init with the VCC main database.
 */
class AuthorManagerExTest {

	/**
	 * A single shared instance, set up once in initializeHost and used by both tests.
	 */
	private static final AuthorManagerEx CONTACTS = AuthorManagerEx.getInstance();

	@BeforeAll
	static void initializeHost() {
		// Tenant access must be set up before init, since author lookups and writes go through
		// tenant connections.
		LocalHost.initializeTenantAccess();
		CONTACTS.init(LocalHost.vccMain(), null, 2, 0);
	}

	@Test
	void readsVccContactsByIdAndByEmail() {
		// VCC contact 2201 of tenant 1; company, phone and its own id come back in the fields map.
		Author mary = CONTACTS.getVCCContact(1, "2201", 0);
		assertEquals("Mary Major", mary.getName());
		assertEquals("Major Freight", mary.getMapOfFields().get("company"));
		assertEquals("4155550101", mary.getMapOfFields().get("number1"));
		assertEquals("2201", mary.getMapOfFields().get("vcc_contact_id"));

		Author jane = CONTACTS.getContactByEmailInVcc(1, 1, "jane.doe@testdomain.example");
		assertEquals("Jane Doe", jane.getName());
		assertEquals("2202", jane.getMapOfFields().get("vcc_contact_id"));

		// An unknown contact id gives null, not an exception.
		assertNull(CONTACTS.getContactByIdInVcc(1, 2299));
	}

	@Test
	void readsSccAuthorByEmailAndUpsertsAnAuthorDocument() throws Exception {
		Author jane = CONTACTS.getContactByEmailInScc(1, 1, "jane.doe@testdomain.example");
		// The SCC author carries its own id and timezone, plus the VCC contact id it maps to.
		assertEquals("a882448d-2de8-4bb6-8386-8c4e214e98df", jane.getId());
		assertEquals("America/New_York", jane.getTimezone());
		assertEquals("2202", jane.getMapOfFields().get("vcc_contact_id"));

		// A random author id keeps each run's document apart from older rows.
		Author lee = CONTACTS.createAuthor(1, 1, UUID.randomUUID().toString());
		lee.setFname("Lee");
		CONTACTS.upsertAuthorDocument(lee);
		lee.setFname("Leo");
		// The second upsert changes the first name; it must update the same document rather than
		// add a second one.
		CONTACTS.upsertAuthorDocument(lee);
		try (ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(1L, TenantAccessManager.WRITE_CONNECTION)) {
			List<String> docs = db.QueryForList("SELECT author_doc FROM author_docs WHERE tenant_id = 1 AND author_id = ?"
					+ " AND creation_time <= modification_time", rs -> rs.getString(1), lee.getId());
			// Exactly one row, holding the later first name.
			assertEquals(1, docs.size());
			assertTrue(docs.get(0).contains("\"first_name\":\"Leo\""), docs.get(0));
			// The document is removed so reruns start without it.
			db.InsertUpdate("DELETE FROM author_docs WHERE author_id = ?", lee.getId());
		}
	}
}
