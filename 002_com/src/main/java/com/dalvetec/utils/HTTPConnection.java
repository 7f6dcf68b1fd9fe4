/*
 * Sends HTTP POST requests with Basic authentication, building a fresh client for each call. The
 * client's interceptor reads the user and password from StartupProperties as each request goes
 * out. httpPost attaches a form body or a JSON body, executes the request, buffers the response
 * and closes the client before returning it. Connect and socket-read timeouts both come from one
 * shared constant.
 */
package com.dalvetec.utils;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HTTPConnection {
	LoggerI log = Log4jImp.getInstance();
	 /**
	  * 2 * 60 * 1000 = 120000 milliseconds, so two minutes, used for both the connect timeout and
	  * the socket timeout.
	  */
	 private final static int TIME_OUT = 2 * 60 * 1000;
	
	/**
	 * Returns null when any exception occurs, so callers must check for null before reading the
	 * status. The response body is buffered before its client is closed, so callers can still read it.
	 */
	public HttpResponse httpPost( String baseUri, List<NameValuePair> urlParameters, JSONObject postData){
		log.debug( "" );
		log.info( "  [HttpPost] " );
		HttpResponse httpResponse = null;
		// Holds the status code only for logging; it stays -1 if execute throws.
		int response = -1;
		try {
			// Try-with-resources closes the client when the block ends, on success or on an
			// exception.
			try (
					CloseableHttpClient httpClient = createHttpClient();
			){
				log.debug( "" );
				log.debug( "*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-" );
				log.debug( "" );
				// Only the log shows the URL-encoded form. The request itself only turns spaces
				// into %20, so "a b" becomes "a%20b" and other characters reach HttpPost as given.
				log.debug( "URL: " + URLEncoder.encode( baseUri, "UTF-8" ));
				HttpPost postt = new HttpPost( baseUri.replace(" ","%20" ));
				if(urlParameters != null){
					postt.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
				}
				// When both urlParameters and postData are given, the JSON entity replaces the
				// form entity, since setEntity keeps only the last one set.
				if( postData != null ){
					StringEntity entt = new StringEntity(postData.toString(), "UTF-8");
					postt.setEntity( entt );
				}
								
				httpResponse = httpClient.execute( postt);
				if (httpResponse.getEntity() != null) {
					// BufferedHttpEntity reads the whole body into memory here, before the client
					// is closed at the end of the try block, so a large body is held in full.
					httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
				}
				response = httpResponse.getStatusLine().getStatusCode();
				System.out.println(" HTTPOST: res "+response+" MESSAGE "+httpResponse.getStatusLine().getReasonPhrase());
				log.debug( "*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-" );
				log.debug( "" );
				log.info( "-> [HttpPost Response %s]", response );
				log.debug( "" );
				log.debug( "" );
			}
		} catch (Exception e) {
			log.debug( "" );
			log.exception( e,"[Exception HTTPPost]");
			log.debug( "" );
		}
		return httpResponse;
		
	}
	
	 /**
	  * Each call builds a new DefaultHttpClient carrying both timeouts; the caller owns it and
	  * must close it, as httpPost does.
	  */
	 private CloseableHttpClient createHttpClient(){
		 
		 BasicHttpParams params = new BasicHttpParams();
		 HttpConnectionParams.setSoTimeout(params, TIME_OUT);
		 HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
		 DefaultHttpClient hc = new DefaultHttpClient(params);
		 hc.addRequestInterceptor(
	                new HttpRequestInterceptor() {
	                    public void process( final HttpRequest request, final HttpContext context )
	                            throws HttpException, IOException {

	                        // Runs on every request, so a change to the credentials in
	                        // StartupProperties applies to the next request without rebuilding the
	                        // client.
	                        StartupProperties startupProperties = StartupProperties.getInstance();
	                        
	                        String username = startupProperties.getMinonix_server_user();
	                        String password = startupProperties.getMinonix_server_password();
	  
	                        // For example, user "u" and password "p" give "u:p", which encodes to
	                        // "dTpw", so the header value is "Basic dTpw".
	                        String auth = username + ":" + password;
	                        // With US_ASCII, any character in the credentials that ASCII cannot
	                        // represent is replaced by '?' before encoding.
	                        String encoded_auth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.US_ASCII));
	                        String auth_field = "Basic " + encoded_auth;
				    
	                        // setHeader replaces any Authorization header already on the request
	                        // rather than adding a second one.
	                        request.setHeader("Authorization", auth_field );
	                      
	                    }

	                });
		 return hc;
     }

}
