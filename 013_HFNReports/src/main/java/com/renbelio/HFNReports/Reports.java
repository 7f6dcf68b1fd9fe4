/*
 * Builds the Restlet routing tree for the reports server and loads its startup settings.
 * createInboundRoot opens two database contexts and sets the customer database URL template. It
 * then attaches each REST path behind its own HTTP Basic authenticator, and all of them share one
 * ReportsGuard verifier. Finally it copies context parameters into the AutomatedReports and
 * Five9Users singletons, which Five9TenantData later reads for its pool credentials. Each
 * parameter read is guarded on its own, so one failure only logs and leaves that setting at its
 * fallback.
 */
package com.renbelio.HFNReports;

import com.syratec.scc.security.DecryptionSupport;
import com.re.common.Five9CustDBUrlBuilder;
import com.re.common.ODBCContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class Reports extends Application {
 /**
  * Returns s1 unless it is null or empty, else s2 even when s2 is null; e.g. ("", "x") gives "x"
  * and (null, null) gives null.
  */
 private static final String firstNonEmpty(String s1, String s2) {
     return s1 != null && !s1 .isEmpty() ? s1 : s2;
 }

             /**
              * Static and public so request handlers can reach the reports database context;
              * reassigned on every createInboundRoot call.
              */
             static public ODBCContext mODBCContext;
     /**
      * Context for the main database, paired from its own primary and secondary JNDI names.
      */
     static public ODBCContext vccDBContext;
 /**
  * Synchronized on this Application instance, so two calls on the same instance run one after the
  * other.
  */
 synchronized 	public Restlet createInboundRoot()	{
   
        LoggerI log = Log4jImp.getInstance();
        log.debug("");
        log.debug("Starting Restlet Listener For Reports Server   "  );
        log.debug("");

         log.debug("  V10.0 on %s ", Utilities.getDateDisplay(System.currentTimeMillis()/1000, "America/Los_Angeles"));
        log.debug("");
        log.debug("Initialize DataBase Connections  java:comp/env/jdbc/HFReportsPrimary and java:comp/env/jdbc/HFReportsSecondary");
                 log.debug("");
                 log.debug("");
         
         // Both names are JNDI lookups under java:comp/env, given in primary then secondary order.
         mODBCContext = new ODBCContext("java:comp/env/jdbc/HFReportsPrimary", "java:comp/env/jdbc/HFReportsSecondary");
         vccDBContext = new ODBCContext("java:comp/env/jdbc/Five9MainDBPrimary","java:comp/env/jdbc/Five9MainDBSecondary");

         // Set at startup, before any request can construct a Five9TenantData, which builds its
         // connection URLs with this class.
         Five9CustDBUrlBuilder.initializeTemplate("java:comp/env/vccCustURLTemplate");
                 Router router = new Router(getContext());		
                 // One verifier instance checks credentials for every route below, so any state it
                 // keeps is shared across all of them.
                 ReportsGuard usersVerifier = new ReportsGuard();
                 
                 //Get all scim reports for a user 
                 ChallengeAuthenticator scimReports = new ChallengeAuthenticator(
                                 null,               // Guard context
                                 ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                 "RenbeLioRealm");   // Realm name
                 // Each route gets its own ChallengeAuthenticator; a request that fails Basic
                 // authentication in the realm gets a 401 challenge and never reaches the resource
                 // set with setNext.
                 scimReports.setVerifier(usersVerifier);
                 router.attach("/SCIMReports", scimReports);	
                 // Passing a class makes Restlet create a new SCIMReports resource for each
                 // request that passes authentication.
                 scimReports.setNext(SCIMReports.class);
                 
                 //get/delete all SCIM reports or create a single Report for tenant
                 ChallengeAuthenticator scimReportsT = new ChallengeAuthenticator(
                                 null,               // Guard context
                                 ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                 "RenbeLioRealm");   // Realm name
                 scimReportsT.setVerifier(usersVerifier);
                 // The {tenantId} segment becomes a request attribute the resource can read; this
                 // route and the one above differ only by that segment and by their target class.
                 router.attach("/SCIMReports/{tenantId}",scimReportsT);		
                 scimReportsT.setNext(SCIMDashboardReports.class);
                 
           
                ChallengeAuthenticator scimReportsD = new ChallengeAuthenticator(
                                 null,               // Guard context
                                 ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                 "RenbeLioRealm");   // Realm name
                 scimReportsD.setVerifier(usersVerifier);
                 router.attach("/SCIMAdminReports/{tenantId}",	scimReportsD);		
                 scimReportsD.setNext(SCIMAdminDashboardReports.class);
                 
               
                ChallengeAuthenticator adminReports = new ChallengeAuthenticator(
                                 null,               // Guard context
                                 ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                 "RenbeLioRealm");   // Realm name
                adminReports.setVerifier(usersVerifier);
                // From here on the routes use {tenantName} instead; ProfilesResource, for one,
                // reads and URL-decodes that attribute.
                router.attach("/SCIMAdminReports/{tenantName}/adminReports", adminReports);            
                adminReports.setNext(AdminReportsResource.class);
                
                ChallengeAuthenticator groups = new ChallengeAuthenticator(
                                null,               // Guard context
                                ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                "RenbeLioRealm");   // Realm name
                groups.setVerifier(usersVerifier);
                router.attach("/SCIMAdminReports/{tenantName}/groups", groups);             
                groups.setNext(GroupsResource.class);
                
                ChallengeAuthenticator attributes = new ChallengeAuthenticator(
                                null,               // Guard context
                                ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                "RenbeLioRealm");   // Realm name
                attributes.setVerifier(usersVerifier);
                router.attach("/SCIMAdminReports/{tenantName}/attributes", attributes);             
                attributes.setNext(AdminAttributesResource.class);
                
                ChallengeAuthenticator clusters = new ChallengeAuthenticator(
                                null,               // Guard context
                                ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                "RenbeLioRealm");   // Realm name
                clusters.setVerifier(usersVerifier);
                router.attach("/SCIMAdminReports/{tenantName}/clusters", clusters);             
                clusters.setNext(ClustersResource.class);
                
                ChallengeAuthenticator dispositions = new ChallengeAuthenticator(
                                null,               // Guard context
                                ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                "RenbeLioRealm");   // Realm name
                dispositions.setVerifier(usersVerifier);
                router.attach("/SCIMAdminReports/{tenantName}/dispositions", dispositions);             
                dispositions.setNext(DispositionsResource.class);
                
                ChallengeAuthenticator profiles = new ChallengeAuthenticator(
                                null,               // Guard context
                                ChallengeScheme.HTTP_BASIC, // Challenge scheme
                                "RenbeLioRealm");   // Realm name
                profiles.setVerifier(usersVerifier);
                router.attach("/SCIMAdminReports/{tenantName}/profiles", profiles);             
                profiles.setNext(ProfilesResource.class);
                
                
                 String lvAutomatedReportsPath = "";
                 try {
                          // getFirstValue returns null when the parameter is absent, so the ""
                          // fallback holds only when the lookup throws; a missing setting is
                          // passed on as null.
                          lvAutomatedReportsPath = getContext().getParameters().getFirstValue("automated.reports.path");
                        }
                    catch (Exception e) {
                       log.exception (e, "EXCEPTION getting automated.reports.path");
                    }
                 // The setter is called unconditionally, so the singleton gets a value even after
                 // a logged failure.
                 AutomatedReports.getInstance().setAutomatedReportsPath(lvAutomatedReportsPath);
                 
                 // The FTP path, system URL and SOLRP URL below follow the same pattern: read
                 // once, log on exception, then set on AutomatedReports.
                 String lvFTPPath = "";
                 try {
                          lvFTPPath = getContext().getParameters().getFirstValue("ftp.path");
                    }
                    catch (Exception e) {
                       log.exception (e, "EXCEPTION getting ftp.path");
                    }
                 AutomatedReports.getInstance().setFtp_path(lvFTPPath);
                 
                 String lvSystemURL = "";
                 try {
                          lvSystemURL = getContext().getParameters().getFirstValue("system.url");
                    }
                    catch (Exception e) {
                       log.exception (e, "EXCEPTION getting system.url");
                    }
                 AutomatedReports.getInstance().setSystem_url(lvSystemURL);
                 
                    String lvSOLRPURL = "";
                    try {
                        lvSOLRPURL = getContext().getParameters().getFirstValue("solrp.url");
                    }
                    catch (Exception e) {
                        log.exception (e, "EXCEPTION getting solrp.url");
                    }
                 AutomatedReports.getInstance().setSOLRP_url(lvSOLRPURL);
                 
                 
                 try {
                      String lvFive9User = getContext().getParameters().getFirstValue("five9.custdb.user");
                      // The username is stored before the password is worked out, so if decryption
                      // throws, the username is kept and the password setter is skipped.
                      Five9Users.createInstance().setMainDBUsername(lvFive9User);

                         // The decrypted five9.custdb.encrypted_password wins when it is
                         // non-empty; otherwise the plain five9.custdb.password is used, e.g. an
                         // empty decrypted value falls back to the plain one.
                         String lvFive9Pass =  firstNonEmpty(DecryptionSupport.decrypt(getContext().getParameters().getFirstValue("five9.custdb.encrypted_password")),
                                 getContext().getParameters().getFirstValue("five9.custdb.password"));
                      Five9Users.createInstance().setMainDBPassword(lvFive9Pass);
                    }
                    catch (Exception e) {
                       log.exception (e, "EXCEPTION getting five9.maindb.user  five9.maindb.password");
                    }
                 
                 // Starts as "1000", but a missing parameter replaces it with null, so the default
                 // survives only when the lookup throws; here the value is only logged.
                 String serverId = "1000";
                     log.debug(""); 
                        try {
                             serverId  = getContext().getParameters().getFirstValue("automated.reports.id");
                        if (serverId != null)
                        {
                             log.debug("Reports Server Id %s", serverId); 
                        }
                            }
                            catch (Exception e) {
                               log.exception (e, "EXCEPTION getting serverId, setting 1000 by default");
                            }
                 
         
                     log.debug(""); 
                         log.debug("");
                 log.debug(""); 
                         log.debug("Restlet Router Created Automated Reports Path[%s]", lvAutomatedReportsPath);
                         
                         // Restlet uses the returned router as the application's inbound root, so
                         // every route has to be attached before this point.
                         return router;
 }
 

}
