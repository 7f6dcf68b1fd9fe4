package com.minonix.authorManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.re.common.LocalHost;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The author lookups by ZooKeeper host (AuthorManager.searchAuthors, getAuthor, and Main's lookup by social
 * account) against the local SolrCloud that Maven starts from solr/cloud: collection 104356 with Alex Tester
 * (Twitter account test_handle_id) and Jane Doe. The ZooKeeper address is Main's setting AUTHOR_SOLR_ZK_HOST, which
 * Maven points at the local one.
 */
class AuthorLookupsIT {

	/**
	 * Maven sets AUTHOR_SOLR_ZK_HOST. The fallback covers runs outside Maven.
	 */
	static final String ZK = System.getProperty("AUTHOR_SOLR_ZK_HOST", "localhost:9984");
	/**
	 * The tenant id is also the collection name, as the readiness URL shows.
	 */
	static final String TENANT = "104356";

	/** Maven starts the SolrCloud in the background; it is ready once it has loaded the authors. */
	@BeforeAll
	static void waitForSolrCloud() throws Exception {
		LocalHost.initializeTenantAccess();
		HttpClient http = HttpClient.newHttpClient();
		// rows=0 asks only for the count, over HTTP on port 8984 rather than through ZooKeeper.
		HttpRequest count = HttpRequest.newBuilder(URI.create("http://localhost:8984/solr/" + TENANT + "/select?q=*:*&rows=0&wt=json")).build();
		// Waits up to 300,000 ms, five minutes, polling once a second.
		long deadline = System.currentTimeMillis() + 300_000;
		while (System.currentTimeMillis() < deadline) {
			try {
				HttpResponse<String> answer = http.send(count, HttpResponse.BodyHandlers.ofString());
				// A 200 with zero documents means Solr is up but still loading, so polling goes
				// on.
				if (answer.statusCode() == 200 && new JSONObject(answer.body()).getJSONObject("response").getInt("numFound") > 0) {
					return;
				}
			} catch (IOException notUpYet) {
				// not listening yet
			}
			Thread.sleep(1000);
		}
		fail("The SolrCloud did not answer with the seed authors");
	}

	@Test
	void findsAuthorsInTheTenantsCollection() {
		List<Author> found = AuthorManager.searchAuthors(ZK, TENANT, "doe");
		// Only Jane's id may come back for "doe", so the search must not also match Alex.
		assertEquals(List.of(AuthorManagerTest.JANE), found.stream().map(Author::getId).collect(Collectors.toList()));

		Author alex = AuthorManager.getAuthor(ZK, TENANT, AuthorManagerTest.ALEX);
		assertEquals("Alex Tester", alex.getName());
		assertEquals(List.of("Twitter:test_handle_id"),
				alex.getAccounts().stream().map(a -> a.getType() + ":" + a.getHandleId()).collect(Collectors.toList()));

		CloudSolrClient solr = SOLRAuthorRequests.getSOLRConnection(ZK, TENANT);
		try {
			// The social-account lookup is deprecated. The annotation silences that warning for
			// this call only.
			@SuppressWarnings("deprecation")
			Author byAccount = SOLRAuthorRequests.getAuthorBySocialAccount(solr, TENANT, "test_handle_id");
			assertEquals(AuthorManagerTest.ALEX, byAccount.getId());
		} finally {
			// Closed in finally, so a failed assertion does not leave the client open.
			SOLRAuthorRequests.close(solr);
		}
	}

	@Test
	void unknownAuthorIdFindsNothing() {
		// An unknown id gives null, not an exception.
		assertNull(AuthorManager.getAuthor(ZK, TENANT, "no-such-author"));
	}
}
