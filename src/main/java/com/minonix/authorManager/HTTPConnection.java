package com.minonix.authorManager;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls to the Solr admin API.
 */
public class HTTPConnection {
	static LoggerI log = Log4jImp.getInstance();

	/**
	 * POSTs to the URL and returns 0 on HTTP 200, otherwise the HTTP status, or -1 when the call
	 * itself fails.
	 */
	public long SOLRPost(String url) {
		// Each call opens a new client, and both client and response close when the block exits.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(new HttpPost(url))) {
			int status = response.getStatusLine().getStatusCode();
			// A response without an entity logs an empty body.
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
			log.debug("SOLRPost [%s] status [%d] response [%s]", url, status, body);
			// Success maps to 0 so callers can tell it apart from a failed call (-1) and from any
			// other HTTP status.
			return status == 200 ? 0 : status;
		} catch (Exception e) {
			log.exception(e, "SOLRPost [%s] EXCEPTION", url);
			return -1;
		}
	}
}
