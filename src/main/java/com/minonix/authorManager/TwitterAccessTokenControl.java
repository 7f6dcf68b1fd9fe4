/*
 * Rate-limits requests made with one access token. A counter tracks requests in the current
 * 900-second window, resets once the window has passed, and allows up to 160 requests per window.
 * addRequest counts a request and either lets it run or parks the Author in an internal queue.
 * Callers drain that queue with poll once canExecuteRequests allows requests again.
 */
package com.minonix.authorManager;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TwitterAccessTokenControl {
    private String accessToken;
    private int numberOfRequestsForPeriod;
    /**
     * Start of the current window, in seconds since the epoch.
     */
    private long periodTime;
    private static int TOTAL_REQUESTS_ALLOWED = 160;
    private static int PERIOD_DURATION = 900; //Seconds
    private static int MAX_REQUESTS_QUEUED = 20000;
    
    private ConcurrentLinkedQueue<Author> listOfRequests = null;
    public TwitterAccessTokenControl() {
    	accessToken = null;
    	numberOfRequestsForPeriod = 0;
    	
    	//----Start time. we use this value to calculate the period. 900 seconds
    	Long timeNow = System.currentTimeMillis();
    	periodTime = timeNow/1000;
    	listOfRequests = new ConcurrentLinkedQueue<>();    	
    }

	public void reachedLimit() {
		// Marks the window as used up. The next addRequest raises the count to 161, so that
		// request is queued until the window expires.
		numberOfRequestsForPeriod = TOTAL_REQUESTS_ALLOWED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public void addRequestToQueue(Author request) {
		LoggerI log = Log4jImp.getInstance();
		int quantity = listOfRequests.size();
		// The size is checked before adding, so the queue can hold up to 20001 entries. Beyond
		// that, requests are logged and dropped.
		if(quantity > MAX_REQUESTS_QUEUED)
		{
			log.error("TwitterAccessTokenControl:  MAX INTERNAL QUEUE LIMIT REACHED accessToken[%s] size[%d]",accessToken, quantity);
			return;
		}
		log.debug("TwitterAccessTokenControl:  Adding request to internal Twitter Control Queue accessToken[%s] size[%d]",accessToken, quantity );
		listOfRequests.add(request);
	}
	
	public Author poll() {
		// Returns null when the queue is empty.
		return listOfRequests.poll();
	}
	
	public int size() {
		return listOfRequests.size();
	}
	
	public boolean canExecuteRequests() {
		//-----------------------------------------------------------------------------------------------------------
		//----Checks the interval. Once a period of 900 sec has elapsed, the request counter is reset
		Long timeNow = Long.valueOf(System.currentTimeMillis()/1000);
		// A new window starts at the current time, so an idle spell opens only one new window.
		if((timeNow-periodTime)>PERIOD_DURATION) {
			periodTime = timeNow;
			numberOfRequestsForPeriod = 0;
		} 
		// A count of up to and including 160 is allowed.
		if(numberOfRequestsForPeriod <= TOTAL_REQUESTS_ALLOWED) {
			return true;
		}
		return false;
	}
	
	boolean addRequest(Author request) {
		// Counting comes before the check. Starting at 0, calls 1 to 160 return true, and the
		// 161st returns false and is queued.
		numberOfRequestsForPeriod ++;
		if(canExecuteRequests()) return true;
		addRequestToQueue(request);
		return false;
	}
	
	
	
    
}
