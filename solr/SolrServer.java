import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.apache.solr.embedded.JettySolrRunner;

/**
 * Starts the local Solr (solr-core in Solr's own embedded Jetty runner) with this folder as its home, serving
 * http://localhost:{solr.port, 8983}/solr/keywords, and loads testdomain-items.json into the core (the index is
 * in memory). Runs until stopped, or until the process that started it ends. Started by
 * `mvn -f solr/pom.xml exec:exec` (and so by the root pom before the integration tests).
 */
public class SolrServer {

	/**
	 * Any failure, including a load that does not answer 200, ends main with an exception and
	 * prints no ready line.
	 */
	public static void main(String[] args) throws Exception {
		// a build that started Solr in the background ends it by ending its parent (mvn), also while Solr starts
		ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
		int port = Integer.getInteger("solr.port", 8983);
		// The home is the working directory, so this must start from the folder that holds the
		// core and testdomain-items.json.
		new JettySolrRunner(".", "/solr", port).start();

		// commit=true makes the items searchable as soon as this request returns, so a client can
		// query once the ready line is printed.
		HttpRequest load = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/solr/keywords/update?commit=true"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofFile(Path.of("testdomain-items.json"))).build();
		HttpResponse<String> answer = HttpClient.newHttpClient().send(load, HttpResponse.BodyHandlers.ofString());
		// Only 200 counts as loaded. The body carries Solr's error text.
		if (answer.statusCode() != 200) {
			throw new IllegalStateException("Loading testdomain-items.json failed: " + answer.body());
		}
		System.out.println("Solr ready on port " + port + ", core keywords loaded");
	}
}
