/*
 * Command-line entry point that sets up basic log4j console output, opens a Solr client for one
 * fixed tenant, and runs three author lookups through SOLRAuthorRequests, logging the id of each
 * author found.
 */
package com.minonix.authorManager;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.syratec.foundation.env.Environment;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.solr.client.solrj.impl.CloudSolrClient;

public class Main {

    /**
     * Manual test: connects to one Solr cluster (ZooKeeper address: the setting AUTHOR_SOLR_ZK_HOST, a system
     * property or else an environment variable) and logs lookups for a fixed tenant.
     */
    public static void main(String[] args) {
        String lvTenant = "104356";
        // BasicConfigurator attaches a console appender so that the debug calls below produce
        // output.
        BasicConfigurator.configure();
        // The second argument is the fallback used when the setting is absent.
        String lvZkHost = Environment.getInstance().getProperty("AUTHOR_SOLR_ZK_HOST", "10.10.161.116:2181");
        CloudSolrClient lvSolrConnection =
            SOLRAuthorRequests.getSOLRConnection ( lvZkHost, lvTenant );

        LoggerI lvLogger = Log4jImp.getInstance ();

        lvLogger.debug ( "Starting Test" );

        // Looks up an author by a social handle; a null result is skipped without logging.
        Author lvNewAuthor = SOLRAuthorRequests.getAuthorBySocialAccount
            ( lvSolrConnection, lvTenant, "test_handle_id");
        if ( lvNewAuthor != null ) {
            lvLogger.debug ( "found [%s]", lvNewAuthor.getId() );
        }

        List<String> lvListTest = new LinkedList<String>();
        lvListTest.add ( "a882448d-2de8-4bb6-8386-8c4e214e98df" );
        lvListTest.add ( "190" );
        lvListTest.add ( "qwerwqer-5463456345" );

        String lvTestStringAuthorId = "";

        // Looks up a contact by its id in the same tenant.
        lvNewAuthor = SOLRAuthorRequests.getContact( lvSolrConnection,
            lvTenant, "a882448d-2de8-4bb6-8386-8c4e214e98df");

        if ( lvNewAuthor != null ) {
            lvLogger.debug ( "found [%s]", lvNewAuthor.getId() );
        }

        // Repeats the social-handle lookup, this time with lvTestStringAuthorId as the handle.
        lvNewAuthor = SOLRAuthorRequests.getAuthorBySocialAccount (
            lvSolrConnection, lvTenant, lvTestStringAuthorId );

        if ( lvNewAuthor != null ) {
            lvLogger.debug ( "found [%s]", lvNewAuthor.getId() );
        }

        lvLogger.debug ( "end Test" );
    }
}
