/*
 * Sets up the reports web service: when Restlet asks for the inbound root it wires up the database
 * connections, the authenticated routes and the automated-report settings. Both database pools are
 * bound to JNDI data sources and handed to ODBCAccessFactory together with credentials read from
 * the context parameters. Every route passes through its own ChallengeAuthenticator, and all of
 * them share one ReportsGuard verifier. Paths and URLs for AutomatedReports are pushed into its
 * singleton. The router is then wrapped in a Filter that copies CORS headers onto each response
 * after the resource has run.
 */
package com.renbelio.HFNReports;

import com.syratec.db.DataSourceContextUtil;
import com.syratec.db.ODBCAccessFactory;
import com.syratec.scc.security.DecryptionSupport;
import com.google.common.base.Splitter;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCContext;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.logging.log4j.util.Strings;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

public class Reports extends Application {
	/**
	 * Set from createInboundRoot, so they stay null until Restlet builds the inbound root. Each
	 * one pairs a primary JNDI name with a secondary one.
	 */
	static public ODBCContext mODBCContext;
	static public ODBCContext vccDBContext;


	private String getParamValue(String inName) {
		return getContext().getParameters().getFirstValue(inName);
	}

	/**
	 * Prefers s1 and falls back to s2 only when s1 is null or "". For example, a decrypt result of
	 * "" with a plain password "p" yields "p".
	 */
	private static final String firstNonEmpty(final String s1, final String s2) {
		return s1 != null && !s1.isEmpty() ? s1 : s2;
	}

	private DatabaseAccess createVccCustomDatabaseAccess(final String user, final String password) {
		// Uses the same numeric pool settings as the SCC access below; only the user and password
		// come from the caller.
		return new DatabaseAccess(user, password, 10, 5, 2, 30000, 1, 3600);
	}

	private DatabaseAccess createSccCustomDatabaseAccess() {
		final String dbUser = getParamValue("five9.custsccdb.user");
		// Tries the decrypted form of the encrypted parameter first and uses the plain password
		// parameter only when decryption gives null or "".
		final String dbPassword = firstNonEmpty(
			DecryptionSupport.decrypt(getParamValue("five9.custsccdb.encrypted_password")),
			getParamValue("five9.custsccdb.password"));
		return new DatabaseAccess(dbUser, dbPassword, 10, 5, 2, 30000, 1, 3600);
	}

	private Long getDataCenterId() {
		final String dataCenterIdString = getParamValue("five9.custsccdb.data_center_id");
		// A missing parameter becomes Long.MIN_VALUE. A value that is present but not numeric
		// throws NumberFormatException out of createInboundRoot.
		if (dataCenterIdString == null) {
			return Long.MIN_VALUE;
		}
		return Long.parseLong(dataCenterIdString);
	}

	private Collection<Long> getSccMainClusters() {
		final String sccMainClustersString = getParamValue("five9.custsccdb.main_clusters");
		// Both null and "" give an empty set.
		if (Strings.isEmpty(sccMainClustersString)) {
			return Collections.emptySet();
		}
		// Splits on commas with no trimming, so "1,2,2" becomes {1,2}, but "1, 2" throws
		// NumberFormatException on " 2".
		return Splitter.on(',')
		.splitToStream(sccMainClustersString)
		.map(Long::parseLong)
		.collect(Collectors.toSet());
	}

	public synchronized Restlet createInboundRoot() {
		String lvFive9User 	= null;
		String lvFive9Pass 	= null;
		LoggerI log = Log4jImp.getInstance();
		
		log.debug("", new Object[0]);
		log.debug("Starting Restlet Listener For Reports Server   ", new Object[0]);
		log.debug("", new Object[0]);
		log.debug("  V10.0 on %s ", new Object[] { Utilities.getDateDisplay(System.currentTimeMillis() / 1000L, "America/Los_Angeles") });
		log.debug("", new Object[0]);
		log.debug("Initialize DataBase Connections  java:comp/env/jdbc/HFReportsPrimary", new Object[0]);
		log.debug("", new Object[0]);
		log.debug("", new Object[0]);
		// Looks up each data source directly for the factory; the ODBCContext objects below keep
		// only the JNDI names, along with their secondary fallbacks.
		DataSource sccMainDataSource = DataSourceContextUtil.lookup("java:comp/env/jdbc/HFReportsPrimary");
		DataSource vccMainDataSource = DataSourceContextUtil.lookup("java:comp/env/jdbc/Five9MainDBPrimary");
		mODBCContext = new ODBCContext("java:comp/env/jdbc/HFReportsPrimary", "java:comp/env/jdbc/HFReportsSecondary");
		vccDBContext = new ODBCContext("java:comp/env/jdbc/Five9MainDBPrimary", "java:comp/env/jdbc/Five9MainDBSecondary");
		
		
		  // If reading or decrypting fails, the error is logged and the null user and password are
		  // still passed to the VCC database access below.
		  try {
			  	lvFive9User 	= getParamValue("five9.custdb.user");
			    lvFive9Pass 	= firstNonEmpty(
						DecryptionSupport.decrypt(getParamValue("five9.custdb.encrypted_password")),
						getParamValue("five9.custdb.password"));
		    
		  }
		  catch (Exception ex) {
		    log.exception(ex, "EXCEPTION getting five9.maindb.user  five9.maindb.password", new Object[0]);
		  }
		  
		  // Must run before any request is routed, because ReportsGuard and the resources open
		  // connections through ODBCAccessFactory.
		  ODBCAccessFactory.initializeScc(
					sccMainDataSource,
					createSccCustomDatabaseAccess(),
					getDataCenterId(),
					getSccMainClusters());
			ODBCAccessFactory.initializeVcc(
					vccMainDataSource,
					createVccCustomDatabaseAccess(lvFive9User, lvFive9Pass));

		Router router = new Router(getContext());
		// Each template gets a separate authenticator. "/SCIMReports" and
		// "/SCIMReports/{tenantId}" are different templates, so a bare path and a path with a
		// tenant segment reach different resources.
		defineSecureApi(router, "/SCIMReports", SCIMReports.class);
		defineSecureApi(router, "/SCIMReports/{tenantId}", SCIMDashboardReports.class);
		defineSecureApi(router, "/SCIMAdminReports/{tenantId}", SCIMAdminDashboardReports.class);
		defineSecureApi(router, "/SCIMAdminReports/{tenantName}/adminReports", AdminReportsResource.class);
		defineSecureApi(router, "/SCIMAdminReports/{tenantName}/groups", GroupsResource.class);
		defineSecureApi(router, "/SCIMAdminReports/{tenantName}/attributes", AdminAttributesResource.class);
		defineSecureApi(router, "/SCIMAdminReports/{tenantName}/clusters", ClustersResource.class);
		defineSecureApi(router, "/SCIMAdminReports/{tenantName}/dispositions", DispositionsResource.class);
		defineSecureApi(router, "/SCIMAdminReports/{tenantName}/profiles", ProfilesResource.class);
		// Each setting below starts from "", but a missing parameter makes getParamValue return
		// null, and that null reaches the AutomatedReports setter. The "" default survives only
		// when the lookup throws.
		String lvAutomatedReportsPath = "";
		try
	        {
				String lvAutomatedName = "automated.reports.path";
	        	lvAutomatedReportsPath = getParamValue(lvAutomatedName);
	        }
	        catch (Exception ex)
	        {
	          log.exception(ex, "EXCEPTION getting automated.reports.path", new Object[0]);
	        }
		AutomatedReports.getInstance().setAutomatedReportsPath(lvAutomatedReportsPath);
		String lvFTPPath = "";
		try
	        {
	        	lvFTPPath = getParamValue("ftp.path");
	        }
	        catch (Exception ex)
	        {
	          log.exception(ex, "EXCEPTION getting ftp.path", new Object[0]);
	        }
		AutomatedReports.getInstance().setFtp_path(lvFTPPath);
		String lvSystemURL = "";
		try
	        {
	        	lvSystemURL = getParamValue("system.url");
	        }
	        catch (Exception ex)
	        {
	          log.exception(ex, "EXCEPTION getting system.url", new Object[0]);
	        }
		AutomatedReports.getInstance().setSystem_url(lvSystemURL);
		String lvSOLRPURL = "";
		try
	        {
	        	lvSOLRPURL = getParamValue("solrp.url");
	        }
	        catch (Exception ex)
	        {
	          log.exception(ex, "EXCEPTION getting solrp.url", new Object[0]);
	        }
		AutomatedReports.getInstance().setSOLRP_url(lvSOLRPURL);
		String serverId="1000";
		log.debug("", new Object[0]);
		try
	        {
			  // The "1000" default is kept only if the lookup throws. A missing parameter leaves
			  // serverId null and skips the log line.
			  serverId = getParamValue("automated.reports.id");
			  if (serverId!=null)	log.debug("Reports Server Id %s", new Object[] { serverId});
	        }
	        catch (Exception ex)
	        {
	          log.exception(ex, "EXCEPTION getting serverId, setting 1000 by default", new Object[0]);
	        }
		log.debug("", new Object[0]);
		log.debug("", new Object[0]);
		log.debug("", new Object[0]);
		log.debug("Restlet Router Created Automated Reports Path[%s]", new Object[] { lvAutomatedReportsPath });

		// the CORS headers that resources put in the raw header list reach the response as its properties
		return new Filter(getContext(), router) {
			@Override
			protected void afterHandle(Request request, Response response) {
				com.renbelio.adminconsole.Utilities.moveCORSHeaders(response);
			}
		};
	}

	/**
	 * One instance serves every route, so its login-data cache is shared across all the APIs.
	 */
	private final Verifier reportsGuard = new ReportsGuard();

	private void defineSecureApi(final Router router, final String pathTemplate, final Class<? extends ServerResource> resourceClass) {
		// The authenticator is built with a null context. Overriding challenge means a rejected
		// request gets only a 401 status, with no challenge request added to the response.
		final ChallengeAuthenticator guard = new ChallengeAuthenticator(null, ChallengeScheme.HTTP_BASIC, "RenbeLioRealm") {
			@Override
			public void challenge(Response response, boolean stale) {
				response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
			}
		};
		guard.setVerifier(reportsGuard);
		// Passing the class makes Restlet create a new resource instance for each request that
		// gets past the verifier.
		guard.setNext(resourceClass);

		router.attach(pathTemplate, guard);
	}
}
