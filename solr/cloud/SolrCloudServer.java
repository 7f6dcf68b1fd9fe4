import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;

/**
 * Starts the local SolrCloud of the author lookups (com.minonix.authorManager): one Solr node in cloud mode with
 * its embedded ZooKeeper, node http://localhost:{solr.cloud.port, 8984}/solr, ZooKeeper localhost:{port + 1000}
 * (9984). Its Solr home is target/home, made anew at each start with solr.xml and zoo.cfg (the cores and the
 * ZooKeeper data live there); it uploads the configset authors/conf as "authors", creates the collection of
 * tenant 104356 (the tenant of com.minonix.authorManager.Main) and loads authors-104356.json into it. Runs until
 * stopped, or until the process that started it ends. Started by `mvn -f solr/cloud/pom.xml exec:exec` (and so by
 * the root pom before the integration tests).
 */
public class SolrCloudServer {

	public static void main(String[] args) {
		// a build that started Solr in the background ends it by ending its parent (mvn), also while Solr starts
		ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
		try {
			start();
		} catch (Exception e) {
			// Solr's threads would keep a half-started node alive
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void start() throws Exception {
		int port = Integer.getInteger("solr.cloud.port", 8984);
		Path home = Path.of("target/home");
		// Each start begins from an empty home. Cores, the collection and the ZooKeeper data of
		// the previous run are removed with it.
		if (Files.exists(home)) {
			try (Stream<Path> old = Files.walk(home)) {
				// Reverse order puts children before their parents, because a directory is deleted
				// only when it is empty.
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(home);
		Files.copy(Path.of("solr.xml"), home.resolve("solr.xml"));
		Files.copy(Path.of("zoo.cfg"), home.resolve("zoo.cfg"));
		// Both properties must be set before the runner starts. hostPort is the node's port, and
		// zkRun asks Solr to run its embedded ZooKeeper.
		System.setProperty("hostPort", String.valueOf(port));
		System.setProperty("zkRun", "");
		JettySolrRunner solr = new JettySolrRunner(home.toString(), "/solr", port);
		solr.start();
		// The configset has to be in ZooKeeper before CREATE names it through
		// collection.configName.
		solr.getCoreContainer().getZkController().getZkClient().upConfig(Path.of("authors/conf"), "authors");

		String base = "http://localhost:" + port + "/solr/";
		HttpClient http = HttpClient.newHttpClient();
		// The collection is named after the tenant id. One shard and one replica fit the single
		// node.
		send(http, HttpRequest.newBuilder(URI.create(base + "admin/collections?action=CREATE&name=104356&numShards=1"
				+ "&replicationFactor=1&collection.configName=authors")).build());
		send(http, HttpRequest.newBuilder(URI.create(base + "104356/update?commit=true"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofFile(Path.of("authors-104356.json"))).build());
		System.out.println("SolrCloud ready on port " + port + ", ZooKeeper localhost:" + (port + 1000)
				+ ", collection 104356 loaded");
	}

	/**
	 * Any status but 200 throws, and main turns that into exit code 1.
	 */
	private static void send(HttpClient http, HttpRequest request) throws Exception {
		HttpResponse<String> answer = http.send(request, HttpResponse.BodyHandlers.ofString());
		if (answer.statusCode() != 200) {
			throw new IllegalStateException(request.uri() + " failed: " + answer.body());
		}
	}
}
