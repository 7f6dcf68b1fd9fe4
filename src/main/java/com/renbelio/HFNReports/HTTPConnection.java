package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Plain HTTP GET of a JSON answer, used for the Solr select queries of the keyword reports.
 */
public class HTTPConnection {

	/**
	 * Milliseconds, so 2 minutes apply separately to connecting and to each socket read.
	 */
	private static final int TIME_OUT = 120000;

	private HTTPConnection() {
	}

	/**
	 * GETs baseUrl + queryString and parses the body as JSON. Spaces and square brackets, which
	 * the callers leave raw in Solr parameters, are percent-encoded first. Returns null on a
	 * non-200 answer or any failure.
	 */
	public static JSONObject httpGet(String baseUrl, String queryString) {
		LoggerI log = Log4jImp.getInstance();
		// Only these three characters are encoded. The callers' &, = and : pass through unchanged,
		// so the query string must be built already escaped apart from these.
		String lvUrl = (baseUrl + queryString).replace(" ", "%20").replace("[", "%5B")
				.replace("]", "%5D");
		RequestConfig lvConfig = RequestConfig.custom().setConnectTimeout(TIME_OUT).setSocketTimeout(TIME_OUT).build();
		// A new client is built per call and closed together with the response.
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(lvConfig).build();
				CloseableHttpResponse response = client.execute(new HttpGet(lvUrl))) {
			String lvBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log.debug("HTTPConnection::httpGet status[%s] url[%s]", response.getStatusLine().getStatusCode(), lvUrl);
				return null;
			}
			// A body that is not a JSON object throws here, and the catch below turns that into
			// null.
			return new JSONObject(lvBody);
		} catch (Exception e) {
			log.exception(e, "HTTPConnection::httpGet EXCEPTION url[%s]", lvUrl);
		}
		return null;
	}
}
