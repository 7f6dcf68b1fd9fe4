/*
 * Sends a POST with a form or JSON body to a URL and turns anything but a successful reply into an
 * APIException. httpPost builds a new client through createHttpClient on each call. That client's
 * interceptor adds Basic credentials read from the StartupProperties singleton, so that singleton
 * must be created before the first request. The reply then goes to checkResponse, which requires
 * HTTP 200 and a JSON body whose Status field equals RESULT_SUCCESS.
 */
package com.dalvetec.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class HTTPConnection {
    /**
     * The value the reply's JSON Status field must have for a call to count as successful.
     */
    private static final int RESULT_SUCCESS = 1;

    private static final Logger LOGGER = LogManager.getLogger(HTTPConnection.class);

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout, so each phase
     * may wait up to two minutes.
     */
    private static final int TIME_OUT = 120000;

    public void httpPost(String url, List<NameValuePair> params, JSONObject jsonObj) throws APIException {

        HttpResponse response = null;
        long startTime = System.currentTimeMillis();
        // The client is closed when every call ends, so connections are never reused between
        // calls.
        try (CloseableHttpClient client = createHttpClient();) {

            LOGGER.debug("HTTPConnection invoking URL {}", url);

            HttpPost httpRequest = new HttpPost(url.replace(" ", "%20"));
            if (params != null) {
                httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            }
            // When both params and jsonObj are given, this second setEntity replaces the form
            // body, so only the JSON is sent.
            if (jsonObj != null) {
                httpRequest.setEntity(new StringEntity(URLEncoder.encode(jsonObj.toString(), HTTP.UTF_8), HTTP.UTF_8));
            }

            response = client.execute(httpRequest);
            LOGGER.info("-> [HttpPost Response {}]", response);
            checkResponse(response);

        } catch (APIException e) {
            // An APIException from checkResponse is rethrown unchanged so its Status code
            // survives. Any other failure is wrapped below with code -1, including the
            // HttpResponseException for a non-200 status and a body that is not valid JSON.
            LOGGER.error("Exception in invoking URL {} et: {}", url, (System.currentTimeMillis() - startTime), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Exception in invoking URL {} et: {}", url, (System.currentTimeMillis() - startTime), e);
            throw new APIException(e, -1);
        } finally {
            long ts2 = System.currentTimeMillis() - startTime;
            // Calls that take 10 seconds or more are logged here even when they succeed.
            if (ts2 >= 10000) {
                LOGGER.debug("HTTPConnection invoking URL {} et: {}", url, ts2);
            }
        }
    }

    /**
     * Checks the HTTP status first and the Status field second. A 200 reply with {"Status":0}
     * throws APIException(0), and a 500 reply throws HttpResponseException before the body is
     * parsed.
     */
    private void checkResponse(HttpResponse response) throws Exception {

        try {
            int httpStatusCode = response.getStatusLine().getStatusCode();
            String responseData = EntityUtils.toString(response.getEntity());
            LOGGER.debug("Response status code: {}, response data: {}", httpStatusCode, responseData);
            if (httpStatusCode != HttpStatus.SC_OK) {
                throw new HttpResponseException(httpStatusCode, response.getStatusLine().getReasonPhrase());
            }
            // optInt returns -1 when Status is absent or not a number, and -1 then fails the check
            // below; a body that is not a JSON object makes the constructor throw instead.
            int apiResponseStatus = new JSONObject(responseData).optInt("Status", -1);
            if (apiResponseStatus != RESULT_SUCCESS) {
                throw new APIException(apiResponseStatus);
            }
        } finally {
            // Runs on every path, so the entity's stream is released even when reading or parsing
            // the body failed.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    private CloseableHttpClient createHttpClient() {

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        // adds the configured server credentials as basic auth to every request
        client.addRequestInterceptor(new HttpRequestInterceptor() {

            // Runs before each request, so the credentials are read from the singleton at send
            // time rather than once when the client is built. A null user or password is appended
            // as the text "null", and setHeader replaces any Authorization header already on the
            // request.
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                StartupProperties pStartupProperties = StartupProperties.getInstance();
                StringBuilder credentialsStringBuilder = new StringBuilder();
                credentialsStringBuilder.append(pStartupProperties.getMinonix_server_user());
                credentialsStringBuilder.append(':');
                credentialsStringBuilder.append(pStartupProperties.getMinonix_server_password());
                String auth = "Basic " + Base64.getEncoder().encodeToString(credentialsStringBuilder.toString()
                        .getBytes(StandardCharsets.US_ASCII));
                request.setHeader(HttpHeaders.AUTHORIZATION, auth);
            }
        });
        return client;
    }
}
