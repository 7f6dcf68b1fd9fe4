/*
 * Lists, on a GET, the mail servers a tenant may use, both its own and those with no tenant, with
 * each server's protocols and the authentication options of each protocol. The query returns one
 * flat row per server and protocol, and getMailServers folds those rows into MailServer objects
 * keyed by server id. Every listed protocol gets a BASIC option, carrying the current deprecation
 * message if one is active, plus an OAUTH2 option when the protocol references a client profile.
 * The response is always HTTP 200, with success or failure in the JSON status field.
 */
package com.renbelio.adminconsole.oauth2;

import com.renbelio.adminconsole.BaseProfileResource;
import com.renbelio.adminconsole.JSONResponse;
import com.renbelio.adminconsole.Utilities;
import com.renbelio.adminconsole.context.TenantContext;
import com.renbelio.adminconsole.oauth2.response.AuthenticationType;
import com.renbelio.adminconsole.oauth2.response.DeprecationMessage;
import com.renbelio.adminconsole.oauth2.response.MailAuthenticationConfiguration;
import com.renbelio.adminconsole.oauth2.response.MailProtocolType;
import com.renbelio.adminconsole.oauth2.response.MailServer;
import com.renbelio.adminconsole.oauth2.response.MailServerProtocol;
import com.renbelio.adminconsole.oauth2.response.MessageSeverityType;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.Get;

public class TenantMailServersResource extends BaseProfileResource {

    private static final LoggerI log = Log4jImp.getInstance();

    /**
     * The derived table keeps, per protocol, the message with the given authentication_type that
     * is active now (active_from < NOW() <= active_to) and has no active rival that starts later,
     * or starts at the same time with a higher id; the LEFT JOIN leaves the message columns null
     * when none qualifies.
     */
    private static final String SELECT_EMAIL_SERVERS_AND_PROTOCOLS_QUERY = "SELECT "
            + "\tms.id as server_id, \tms.name as server_name, \tms.host as server_host, "
            + "\tmsp.protocol_type as protocol_type, \tmsp.oauth_client_profile_id as protocol_client_profile_id, "
            + "\tmspm.message as message_text, \tmspm.severity as message_severity "
            + "FROM "
            + "\tmail_servers ms "
            + "\tJOIN "
            + "\tmail_servers_protocols msp ON msp.server_id = ms.id "
            + "\tLEFT JOIN "
            + "\t(SELECT mspm1.* FROM mail_servers_protocols_messages mspm1 LEFT JOIN mail_servers_protocols_messages mspm2 ON "
            + "\t\tmspm1.mail_servers_protocols_id = mspm2.mail_servers_protocols_id "
            + "\t\tAND "
            + "\t\tmspm1.authentication_type = mspm2.authentication_type "
            + "\t\tAND "
            + "\t\t(mspm1.active_from < mspm2.active_from "
            + "\t\tOR "
            + "\t\t((mspm1.active_from = mspm2.active_from) AND mspm1.id < mspm2.id) "
            + "\t\t) "
            + "\t\tAND mspm1.active_from < NOW() AND mspm2.active_from < NOW() "
            + "\t\tAND NOW() <= mspm1.active_to "
            + "\t\tAND NOW() <= mspm2.active_to "
            + "\tWHERE mspm2.id IS NULL AND mspm1.authentication_type = 1 AND mspm1.active_from < NOW() AND NOW() <= mspm1.active_to) "
            + "as mspm ON mspm.mail_servers_protocols_id=msp.id WHERE "
            + "\tms.tenant_id IS NULL OR ms.tenant_id = ?";

    /**
     * A null result makes getMailServers skip that row's protocol.
     */
    private MailProtocolType convertToMailProtocolType(Integer protocolTypeValue) {
        MailProtocolType result = MailProtocolType.fromTypeCode(protocolTypeValue);
        if (result == null) {
            log.error("Unsupported mail protocol type: %s", protocolTypeValue);
        }
        return result;
    }

    /**
     * The result is never null, so a row with a message always gets a severity.
     */
    private MessageSeverityType convertToMessageSeverity(Integer messageSeverityValue) {
        MessageSeverityType result = MessageSeverityType.fromTypeCode(messageSeverityValue);
        if (result == null) {
            // Fall back to ERROR for an unknown value
            log.error("Unuspported message severity: %s", messageSeverityValue);
            result = MessageSeverityType.ERROR;
        }

        return result;
    }

    /**
     * Rows of the same server land in one MailServer through the map, and the HashMap gives the
     * returned servers no defined order; the callback's null returns carry no data.
     */
    private Collection<MailServer> getMailServers(long tenantId) throws Exception {
        Map<Long, MailServer> mailServersMap = new HashMap<>();

        Utilities.dbQuery(SELECT_EMAIL_SERVERS_AND_PROTOCOLS_QUERY, rs -> {
            long serverId = rs.getLong("server_id");
            String serverHost = rs.getString("server_host");
            String serverName = rs.getString("server_name");

            // The server is added before the protocol type is checked, so a server whose protocols
            // are all unknown is still listed, with no protocols.
            MailServer mailServer = mailServersMap.computeIfAbsent(serverId,
                    ke -> new MailServer(serverHost, serverName));

            MailProtocolType mailProtocolType = convertToMailProtocolType(
                    Utilities.getObjectOrNull(rs, "protocol_type", Integer.class));

            if (mailProtocolType == null) {
                // Skip protocols of an unknown type
                return null;
            }

            MailServerProtocol mailServerProtocol = new MailServerProtocol(mailProtocolType);

            // Basic authentication always exists
            MailAuthenticationConfiguration basicAuthenticationConfiguration
                    = new MailAuthenticationConfiguration(AuthenticationType.BASIC);

            // Null text means the LEFT JOIN found no active message for this protocol.
            String deprecationMessageText = rs.getString("message_text");
            if (deprecationMessageText != null) {
                Integer messageSeverityCode = Utilities.getObjectOrNull(rs, "message_severity", Integer.class);
                DeprecationMessage deprecationMessage = new DeprecationMessage(deprecationMessageText,
                            convertToMessageSeverity(messageSeverityCode));

                basicAuthenticationConfiguration.setDeprecationMessage(deprecationMessage);
            }

            mailServerProtocol.addAuthenticationConfiguration(basicAuthenticationConfiguration);

            // OAuth2 authentication is optional
            Long clientProfileId = Utilities.getObjectOrNull(rs, "protocol_client_profile_id", Long.class);
            if (clientProfileId != null) {
                MailAuthenticationConfiguration oauth2AuthenticationConfiguration
                        = new MailAuthenticationConfiguration(AuthenticationType.OAUTH2);
                oauth2AuthenticationConfiguration.setClientProfileId(clientProfileId);

                mailServerProtocol.addAuthenticationConfiguration(oauth2AuthenticationConfiguration);
            }

            mailServer.addProtocol(mailServerProtocol);

            return null;
        }, tenantId);

        return mailServersMap.values();
    }

    /**
     * Retrieves the list of supported mail servers and supported
     * mail protocols with necessary metadata.
     */
    @Get
    public void listMailServers() {
        JSONResponse response = new JSONResponse();
        response.setMsgType(JSONResponse.MSG_LIST_OAUTH2_MAIL_SERVERS);

        try {
            long tenantId = getTenantId();
            // A refused tenant raises a runtime ResourceException, which the catch below turns
            // into ERROR_GENERIC.
            TenantContext.get(getRequest()).checkTenantAccess(tenantId);

            Collection<MailServer> mailServers = getMailServers(tenantId);

            response.setStatus(JSONResponse.RESULT_SUCCESS);
            response.setmJSArray(Utilities.iterableToJSONArray(mailServers));
        } catch (Exception e) {
            log.exception(e, e.getMessage());

            response.setStatus(JSONResponse.ERROR_GENERIC);
        }

        getResponse().setEntity(new JsonRepresentation(response.toJSON()));
        getResponse().setStatus(Status.SUCCESS_OK);
    }

}
