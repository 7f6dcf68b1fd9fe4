/*
 * Runs one background worker that takes author requests from an in-memory queue and then enriches
 * or links each author, choosing one of two handling paths per tenant. Callers hand work in
 * through putRequest. run polls the queue, parses the tenant id, asks
 * AuthorManagerSCCDataBaseConnection whether the tenant is freedom-licensed, and sends the request
 * to handleRequest90 or handleRequest85. Twitter loads are gated per access token by the shared
 * RateLimits object, which also keeps requests that hit the limit; run feeds a batch of those back
 * through the same dispatch on every eleventh dispatched request. Solr clients are cached per
 * domain id for the life of the thread.
 */
package com.minonix.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.impl.CloudSolrClient;

/***
 * Handles author information extraction
 *
 */
public class AuthorManagerThread extends Thread {
    /**
     * Loop flag that run reads on every pass; it is volatile so that a stopThread call from
     * another thread is seen. Once it turns false, the loop ends after the current poll (up to 30
     * seconds) and the current handling finish.
     */
    private volatile boolean alive;
    /**
     * Lazily created shared instance, guarded by the class lock that the static synchronized
     * getInstance takes.
     */
    private static AuthorManagerThread cInstance = null;

    /**
     * FIFO of pending requests: putRequest fills it and only run drains it.
     */
    private BlockingQueue<Author> listOfRequests = null;
    /**
     * Solr clients keyed by domain id. getSOLRConnection fills it on first use and nothing removes
     * entries.
     */
    private Map<String, CloudSolrClient> mapOfSolrConnection = null;
    /**
     * Twitter limit state per access token, which also holds requests deferred after a limit
     * error.
     */
    private RateLimits rateLimits = null;

    /**
     * Being static and synchronized, the method runs the null check and the creation as one step,
     * so concurrent first callers all get the same object.
     */
    public synchronized static AuthorManagerThread getInstance() {
        if (cInstance == null)
            cInstance = new AuthorManagerThread();
        return cInstance;
    }

    /**
     * The constructor is package-private, so code in this package can still build separate
     * instances outside getInstance, each with its own queue, limits and connection cache.
     */
    AuthorManagerThread() {
        listOfRequests = new LinkedBlockingQueue<Author>();
        rateLimits = new RateLimits();
        mapOfSolrConnection = new ConcurrentHashMap<String, CloudSolrClient>();
        alive = true;
    }


    /**
     * Must be called before start, because Thread.setDaemon throws IllegalThreadStateException on
     * a thread that is already running.
     */
    public void makeMeDaemon(boolean daemon) {
        setDaemon(daemon);
    }

    /**
     * Returns the cached client for a domain id, or creates one from the ZooKeeper host the first
     * time that id is seen; later calls with the same domain id ignore the host argument. A null
     * for either argument yields null, and handleRequest90 then falls back to handleRequest85.
     */
    private CloudSolrClient getSOLRConnection(String lvDomanId, String lvZKHost) {
        if (lvDomanId == null || lvZKHost == null)
            return null;
        CloudSolrClient lvConnection = mapOfSolrConnection.get(lvDomanId);
        if (lvConnection == null) {
            lvConnection = SOLRAuthorRequests.getSOLRConnection(lvZKHost, lvDomanId);
            mapOfSolrConnection.put(lvDomanId, lvConnection);
        }
        return lvConnection;
    }

    /**
     * Only clears the flag and does not interrupt the thread, so a waiting poll still runs to its
     * timeout.
     */
    public void stopThread() {
        alive = false;
    }

    /**
     * Null requests are dropped. The queue was created without a capacity bound, so offer does not
     * block.
     */
    void putRequest(Author cdrMessage) {
        if (cdrMessage == null)
            return;
        listOfRequests.offer(cdrMessage);
    }

    /**
     * Waits up to the given number of seconds and returns null both on timeout and on interrupt;
     * run treats the two cases the same way and re-checks alive.
     */
    private Author getRequest(int timeoutInSeconds) {
        try {
            return listOfRequests.poll(timeoutInSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void run() {
        LoggerI lvLogger = Log4jImp.getInstance();
        lvLogger.debug("AuthorThread Started... v 10.0");
        // Counts dispatched requests since the last drain of the rate-limit backlog. Requests
        // skipped by the continue statements below are not counted.
        int lvInternalRequestcounter = 0;

        while (alive) {
            try {
                Author lvRequest = null;

                //1. If no items on the waiting queue simply continue;
                lvRequest = getRequest(30);
                if (lvRequest == null)
                    continue;

                // Tenant ids arrive as strings. A non-numeric id such as "abc" logs an error and
                // the request is discarded, not requeued.
                long lvTenantId = 0;
                try {
                    lvTenantId = Long.parseLong(lvRequest.getTenantId());
                } catch (Exception e) {
                    lvLogger.error(" ERROR GETTING TENANTID OF THIS REQUEST");
                    continue;
                }

                lvLogger.debug("  tenantid of this request %s", lvTenantId);

                // The license check chooses the handler: licensed tenants take the Solr-based path
                // and all others take the database path.
                boolean isThisTenantFreedomLicensed = AuthorManagerSCCDataBaseConnection.getInstance().checkFreedomTenantByTenantId(lvTenantId);

                if (isThisTenantFreedomLicensed == true) {
                    handleRequest90(lvRequest);
                } else {
                    handleRequest85(lvRequest);
                }

                // Trace: the counter rises from 0 to 10 over the first ten requests, so the
                // eleventh request finds 10, resets the counter and drains the backlog; the cycle
                // then repeats every eleven requests. The backlog is therefore only checked while
                // new requests keep arriving.
                if (lvInternalRequestcounter == 10) {
                    // Check non processed items
                    lvInternalRequestcounter = 0;
                    handleInternalQueuedRequest();
                } else
                    lvInternalRequestcounter++;
            } catch (Exception e) {
                // Catching here stops one failing request from ending the worker; that request is
                // not handled again.
                lvLogger.exception(e, "EXCEPTION: FacebookAuthorThread");
            }
        }

        lvLogger.debug("AuthorThread Ended...");
    }


    /**
     * Handles requests for licensed tenants. If no Solr client is available, it hands the same
     * request to handleRequest85. For Facebook requests, an author already in the account table is
     * reused by pointing the social item at it; otherwise Facebook data is loaded onto the
     * request. Twitter requests go through the per-token limiter. Requests flagged for neither
     * source get no further action here.
     */
    @SuppressWarnings("unused")
    private void handleRequest90(Author cdrMessage) {
        if (cdrMessage == null)
            return;

        LoggerI lvLogger = Log4jImp.getInstance();
        lvLogger.debug("");
        lvLogger.debug("handleRequest:: ******ID[%s]", cdrMessage.getId());
        lvLogger.debug("handleRequest:: ******TENANTID[%s]", cdrMessage.getTenantId());

        lvLogger.debug("");
        lvLogger.debug("FREEDOM TENANT");
        lvLogger.debug("");

        Author lvProcessedAuthor = null;
        Author lvPreviousAuthor = null;

        // --------------------------------------------------------------------------------------------
        // FREEDOM TENANTS
        //
        CloudSolrClient solrConnection =
            getSOLRConnection ( cdrMessage.getFive9DomainId (),
            cdrMessage.getZkHosts() );
        if (solrConnection == null) {
            lvLogger.error("handleRequest:: SORL CONNECTION NOT AVAILABLE FOR TENANT [%s]",  cdrMessage.getTenantId ());
            lvLogger.debug("handleRequest:: Trying to process this item as 85 author");
            handleRequest85(cdrMessage);
            return;
        }
        //------------------------------------------------------------------------------------------
        // Facebook Information GATHERING
        //------------------------------------------------------------------------------------------
        if (cdrMessage.isLoadFacebookAuthor() == true) {

            // Builds the lookup key from the Facebook user id first, then the user name, and
            // otherwise leaves it as the empty default.
            String lvUser = "";
            if (cdrMessage.getFacebookUserId() != null)
                lvUser = cdrMessage.getFacebookUserId();
            else if (cdrMessage.getFacebookUserName() != null)
                lvUser = cdrMessage.getFacebookUserName();


            lvLogger.debug("handleRequest:: LOAD FACEBOOK INFO******ID[%s] userId[%s]", cdrMessage.getId(), lvUser);


            // checkIfAuthorExistInDB matches this key against both the user and the fullname
            // columns.
            lvPreviousAuthor = checkIfAuthorExistInDB(cdrMessage.getTenantId(), lvUser);


            // An existing author takes precedence: only the social item is relinked to it, and no
            // Facebook data is fetched.
            if (lvPreviousAuthor != null) {
                SOLRAuthorRequests.updateSocialItemAuthor(cdrMessage.getTenantId(), lvPreviousAuthor.getId(),
                    cdrMessage.getId());
                return;
            } else {
                // Not found lets add new facebook info to the requested Author data
                SOLRAuthorRequests.loadFacebookInformationToAuthor(cdrMessage);
            }

        } else if (cdrMessage.isLoadTwitterAuthor() == true) {
            //------------------------------------------------------------------------------------------
            // Twitter Information GATHERING
            //------------------------------------------------------------------------------------------
            lvLogger.debug("");
            lvLogger.debug("LOAD TWITTER INFO");
            lvLogger.debug("");

            String lvUserTwitter = cdrMessage.getTwitterUserName();

            // addTwitterRequest returns false when the limiter refuses the request; in that case
            // this method does nothing further with it.
            if (rateLimits.addTwitterRequest(cdrMessage.getTwitterAccessToken(), cdrMessage) == true) {
                // Collect Twitter information
                int lvTwitterResult =
                    SOLRAuthorRequests.loadTwitterInformation(cdrMessage);
                // A result of -2 is the limit signal. The token is marked as limited and the
                // request is stored in that token's internal queue, from which
                // RateLimits.getRequests later returns it to run.
                if (lvTwitterResult == -2) {
                    // Set limit reach error
                    rateLimits.setLimitError(cdrMessage.getTwitterAccessToken(), cdrMessage);

                    //Add this request to Queue for working next time we have chance
                    rateLimits.addTwitterRequestToInternalQueue(cdrMessage.getTwitterAccessToken(), cdrMessage);
                    lvLogger.debug("Twitter Limit Reached:: Adding to internal Queue");
                    return;
                }

                lvLogger.debug("");
                lvLogger.debug("updating solr");
            }

        }

    }

    /**
     * Looks up an account row for the tenant whose user or fullname equals the key, then loads the
     * full author through AuthorManager.getAuthor using that row's id. Returns null when there is
     * no read connection, no row matches, the id is empty, or any step throws. Every path that
     * enters the try disconnects the connection in the finally block.
     */
    private Author checkIfAuthorExistInDB(String tenantId, String lvKey) {
        LoggerI lvLogger = Log4jImp.getInstance();

        ODBCAccess lvODBCAccessToSched =
            TenantAccessManager.getInstance().getODBCAccess(Long.valueOf(tenantId), TenantAccessManager.READ_CONNECTION);
        if (lvODBCAccessToSched == null)
            return null;

        try {
            lvODBCAccessToSched.CreatePrepareStatement("SELECT id FROM authoraccounts WHERE tenantId = ? AND (user = ? OR fullname = ?)");

            // The tenant id is bound as the string it arrived as, and the same key fills both
            // alternatives of the OR.
            lvODBCAccessToSched.SetField(1, tenantId);
            lvODBCAccessToSched.SetField(2, lvKey);
            lvODBCAccessToSched.SetField(3, lvKey);
            ResultSet rs = null;

            rs = lvODBCAccessToSched.Select();

            String lvAccountId = null;

            // If several accounts share the key, only the first returned row is used.
            if (rs.next())
                lvAccountId = rs.getString("id");
            else
                return null;

            if (lvAccountId == null || lvAccountId.isEmpty())
                return null;

            Author lvSelectedAuthor = null;

            lvSelectedAuthor = AuthorManager.getAuthor(Long.parseLong(tenantId), lvAccountId);
            return lvSelectedAuthor;

        } catch (Exception e) {
            lvLogger.exception(e, "EXCEPTION: getContactIdFromAccount");
        } finally {
            lvODBCAccessToSched.Disconnect();
        }

        return null;

    }

    /**
     * Handles requests through the relational store. A first stage (Facebook, Twitter, or plain
     * author data) may find a previous author or return early. A shared tail then links the
     * request to that previous author; failing that, to a contact found from personal data;
     * failing both, it saves a new author with accounts. Any exception is logged and the request
     * is dropped.
     */
    private void handleRequest85(Author cdrMessage) {
        LoggerI lvLogger = Log4jImp.getInstance();
        if (cdrMessage == null)
            return;
        try {
            lvLogger.debug("handleRequest:: ******ID[%s]", cdrMessage.getId());

            lvLogger.debug("");
            lvLogger.debug("85 TENANT");
            lvLogger.debug("");
            lvLogger.debug(" Changing from author 90 to author 85");
            lvLogger.debug("");


            Author lvPreviousAuthor = null;
            String lvPreviousAuthorId = null;

            if (cdrMessage.isLoadFacebookAuthor() == true) {
                //------------------------------------------------------------------------------------------
                // Facebook Information GATHERING
                //------------------------------------------------------------------------------------------

                lvLogger.debug("handleRequest:: Facabook  ******ID[%s]",
                    cdrMessage.getId());

                String lvUser = "";
                if (cdrMessage.getFacebookUserId() != null)
                    lvUser = cdrMessage.getFacebookUserId();
                else if (cdrMessage.getFacebookUserName() != null)
                    lvUser = cdrMessage.getFacebookUserName();

                lvLogger.debug("handleRequest:: LOAD FACEBOOK INFO******ID[%s] userId[%s]",
                    cdrMessage.getId(), lvUser);

                long lvTenantIdAsLong = Long.parseLong(cdrMessage.getTenantId());

                // The lookup runs only for keys longer than 3 characters: "abcd" is searched,
                // while "abc" or the empty default is not and counts as no previous author.
                if (lvUser != null && lvUser.length() > 3)
                    lvPreviousAuthor =
                        AuthorAccount.gotAccountImageURLInDatabase85(lvTenantIdAsLong, lvUser, AuthorAccount.ACCOUNT_FACEBOOK);

                // When the existing author already has a Facebook account, a new Facebook account
                // built from the request is attached to it. Control then continues to the tail,
                // which links the request to that author's id.
                if (lvPreviousAuthor != null &&
                    lvPreviousAuthor.getAccount(AuthorAccount.ACCOUNT_FACEBOOK) != null) {
                    // Facebook Info already exist


                    AuthorAccount lvNewAccount = new AuthorAccount();
                    lvNewAccount.setHandleId(cdrMessage.getFacebookUserId());
                    lvNewAccount.setHandleName(cdrMessage.getFacebookUserName());
                    // The profile URL uses the handle name only when it is longer than 5
                    // characters: "jsmith" (6) gives the name URL, while "joe" falls back to the
                    // handle id.
                    if (lvNewAccount.getHandleName() != null &&  lvNewAccount.getHandleName().length() > 5 )
                        lvNewAccount.setProfileURL("https://www.facebook.com/" + lvNewAccount.getHandleName());
                    else
                        lvNewAccount.setProfileURL("https://www.facebook.com/" + lvNewAccount.getHandleId() );

                    lvNewAccount.setType(AuthorAccount.ACCOUNT_FACEBOOK);
                    cdrMessage.addAccount85(lvNewAccount);

                    lvLogger.debug("handleRequest:: ******ID[%s] NAME[%s] FNAME[%s] Already contains Facebook Data", cdrMessage.getId(), cdrMessage.getName(),
                        cdrMessage.getFname());

                } else {
                    // When no author with a Facebook account was found, Facebook data is loaded.
                    // lvPreviousAuthor can still be non-null here (an author without a Facebook
                    // account), and the tail then links the request to it.
                    cdrMessage.loadFacebookInformation();
                }
            } else if (cdrMessage.isLoadTwitterAuthor() == true) {
                //------------------------------------------------------------------------------------------
                // Twitter Information GATHERING
                //------------------------------------------------------------------------------------------

                lvLogger.debug("handleRequest:: Twitter  ******ID[%s]",
                    cdrMessage.getId());

                // Account DataBase Check
                lvPreviousAuthor =
                    AuthorAccount.gotAccountImageURLInDatabase85(Long.parseLong(cdrMessage.getTenantId()),
                        cdrMessage.getTwitterUserName(),
                        AuthorAccount.ACCOUNT_TWITTER);

                if (lvPreviousAuthor != null &&
                    lvPreviousAuthor.getAccount(AuthorAccount.ACCOUNT_TWITTER) != null) {
                    // Twitter Info already exists

                    AuthorAccount lvNewAccount = new AuthorAccount();
                    lvNewAccount.setHandleId(cdrMessage.getTwitterUserName());
                    lvNewAccount.setHandleName(cdrMessage.getTwitterUserName());
                    // For Twitter the threshold is more than 3 characters; shorter or null names
                    // get the bare site URL.
                    if (lvNewAccount.getHandleName() != null &&  lvNewAccount.getHandleName().length() > 3)
                        lvNewAccount.setProfileURL("https://www.twitter.com/" + lvNewAccount.getHandleName());
                    else
                        lvNewAccount.setProfileURL("https://www.twitter.com/" );

                    cdrMessage.addAccount85(lvNewAccount);
                    lvNewAccount.setType(AuthorAccount.ACCOUNT_TWITTER);
                    lvLogger.debug("handleRequest:: ******ID[%s] NAME[%s] FNAME[%s] Already contains Twitter Data", cdrMessage.getId(), cdrMessage.getName(),
                        cdrMessage.getFname());
                } else {

                    // A limiter refusal returns without saving or linking. A load result of -2
                    // marks the token as limited and defers the request to the rate-limit backlog,
                    // which run later feeds back in.
                    if (rateLimits.addTwitterRequest(cdrMessage.getTwitterAccessToken(), cdrMessage) == true) {
                        // Collect Twitter information
                        int lvTwitterResult = cdrMessage.loadTwitterInformation();

                        if (lvTwitterResult == -2) {
                            // Set limit reach error
                            rateLimits.setLimitError(cdrMessage.getTwitterAccessToken(), cdrMessage);
                            //Add this request to Queue for working next time we have chance
                            rateLimits.addTwitterRequestToInternalQueue(cdrMessage.getTwitterAccessToken(), cdrMessage);
                            lvLogger.debug("Twitter Limit Reached:: Adding to internal Queue");
                            return;
                        }

                    } else {
                        lvLogger.debug("Twitter Limit Reached:: Queueing request");
                        return;
                    }
                }

            } else {
                //------------------------------------------------------------------------------------------
                // Information in RequestAuthor
                //------------------------------------------------------------------------------------------

                lvLogger.debug("handleRequest::  REQUEST WITH AUTHOR DATA******ID[%s]",
                    cdrMessage.getId());
                // Next Check if the AccountId of the Request Author holds an entry in Accounts with this Id
                String lvAccountIdByAuthor = cdrMessage.checkIfAccountsExistsInDatabase();
                // A match means the request's author already has an account. The social item is
                // repointed, the request takes that id, and the stored author is updated without
                // touching the bio, after which processing stops.
                if (lvAccountIdByAuthor != null) {
                    //There is a valid author
                    lvLogger.debug("Account with Request Author In Database previous Id  [%s]", lvAccountIdByAuthor);
                    cdrMessage.updateSocialItemAuthor(lvAccountIdByAuthor);
                    cdrMessage.setId(lvAccountIdByAuthor);
                    cdrMessage.updateAuthorInDatabaseWithNoBIOUpdate();

                    return;
                }
            }

            //....................................
            // Check for Previously Added Author
            //....................................
            if (lvPreviousAuthor != null) { //Author already in database
                lvLogger.debug("handleRequest:: WITH PREVIOUD ID lvPreviousAuthorId ******ID[%s] [%s]",
                    cdrMessage.getId(), lvPreviousAuthor.getId());
                lvPreviousAuthorId = lvPreviousAuthor.getId();
            }

            // Tail step 1: a previous author id updates the accounts and the social item and then
            // returns, so no new author is created.
            if (lvPreviousAuthorId != null) {
                lvLogger.debug("Found Previous AuthorId in Database [%s]", lvPreviousAuthorId);
                lvLogger.debug("Updating item with Previous AuthorId in Database itemId [%s] [%s]", cdrMessage.getItemId(), lvPreviousAuthorId);

                cdrMessage.updateAuthorAccounts(lvPreviousAuthorId);
                cdrMessage.updateSocialItemAuthor(lvPreviousAuthorId);
                return;
            }
                lvLogger.debug("Previous AuthorId NOT FOUND in Database Cheking on Personal data");

            String lvContactId = null;

            // Tail step 2: a contact id found from personal data is used as the author id. The
            // author row is created first only if AuthorManager.getAuthor finds none for it.
            if ((lvContactId = cdrMessage.getContactIdFromPersonalData()) != null) {
                //we have a previous authorId on Database from Person

                if (AuthorManager.getAuthor(Long.parseLong(cdrMessage.getTenantId()), lvContactId) == null) {
                    cdrMessage.saveNewAuthorInDatabase();
                }

                cdrMessage.updateAuthorAccounts(lvContactId);
                cdrMessage.updateSocialItemAuthor(lvContactId);

                return;
            }

            lvLogger.debug("handleRequest:: Saving new Author lvPreviousAuthorId ******ID[%s]",
                cdrMessage.getId());
            //......................................................................................
            // If you got to this point you need to crate a new Author Entry in the DB
            //......................................................................................
            // Save it in the DB
            cdrMessage.saveNewAuthorInDatabase();
            cdrMessage.saveAuthorAccounts(lvContactId);

        } catch (Exception e) {
            lvLogger.exception(e, "handleRequest:: Twitter  ******ID[%s] EXCEPTION", cdrMessage.getId());
        }
    }

    /**
     * Pulls the current batch of deferred Twitter requests from RateLimits and dispatches each one
     * through the same tenant check that run uses. Returns true if the batch was non-empty. A
     * request that hits the limit again is put back into the backlog by its handler.
     */
    private boolean handleInternalQueuedRequest() {
        LoggerI lvLogger = Log4jImp.getInstance();
        //1. Check if we have free words on the Queue
        // call GetRequests () on RatesLimit
        // and process with handleRequest
        //
        List<Author> lvListOfInternlaRequests = rateLimits.getRequests();
        if (lvListOfInternlaRequests != null && lvListOfInternlaRequests.size() > 0) {
            Iterator<Author> lvIt = lvListOfInternlaRequests.iterator();

            while (lvIt.hasNext()) {
                Author lvRequest = lvIt.next();

                long lvTenantId = 0;
                try {
                    // A bad tenant id skips only that request; the rest of the batch is still
                    // processed.
                    lvTenantId = Long.parseLong(lvRequest.getTenantId());
                } catch (Exception e) {
                    lvLogger.error(" ERROR GETTING TENANTID OF THIS REQUEST");
                    continue;
                }

                lvLogger.debug("  tenantid of this request %s", lvTenantId);

                boolean isThisTenantFreedomLicensed = AuthorManagerSCCDataBaseConnection.getInstance().checkFreedomTenantByTenantId(lvTenantId);

                if (isThisTenantFreedomLicensed == true) {
                    handleRequest90(lvRequest);
                } else {
                    handleRequest85(lvRequest);
                }
            }
            return true;
        }
        return false;
    }
}
