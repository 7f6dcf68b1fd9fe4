/*
 * Serves, for the tenant named in the request, every chat profile with proactive chat enabled, as
 * a JSONResponse array of ProfileChat JSON objects. handleGet resolves the tenant and checks
 * access, then getProfileChats runs one joined query over profiles, chatprofiles and the optional
 * per-profile SMS opt-out options. A missing opt-out value falls back, field by field, to a global
 * cached set of options fetched once per call before the rows are read.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.model.ChatSmsOptoutOptions;
import com.syratec.foundation.util.GlobalChatSmsOptOutOptionsCache;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;

import org.json.JSONArray;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProactiveChat extends ServerResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProactiveChat.class);
    /**
     * Column labels of the opt-out fields from the left-joined table. They are read with
     * getObjectOrNull so that a missing value can be detected and replaced by the global fallback.
     */
    private static final String OPTOUT_KEYWORD = "sms_optout_keyword";
    private static final String OPTOUT_INSTRUCTION = "sms_optout_instruction";
    private static final String OPTOUT_FREQUENCY = "sms_optout_instruction_frequency";

    @Get
    public void handleGet() {
        // Any failure, including a denied tenant access check, is logged and answered with an
        // error status instead of the JSON entity set below.
        try {

            String lvTenantName = Utilities.getRequestAttributeValueWithFallback(getRequest(), "tenantName");
            Long lvTenantId = Tenants.getTenantId(lvTenantName);
            TenantContext.get(getRequest()).checkTenantAccess(lvTenantId);
            LOGGER.debug("ProactiveChat:  HandleGet Returning all offers for a tenant [{}:{}]", lvTenantName, lvTenantId);

            JSONArray lvArrayOfOffers = getProfileChats(lvTenantId);

            JSONResponse lvResponse = new JSONResponse();
            lvResponse.setMsgType(JSONResponse.MSG_GET_PROFILES);

            // getProfileChats returns null on error, giving status 2; no matching profile gives
            // status 1 with an empty array.
            if (lvArrayOfOffers == null) {
                lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
            } else {
                lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
                lvResponse.setmJSArray(lvArrayOfOffers);
            }

            this.getResponse().setStatus(Status.SUCCESS_OK);
            Representation rep = new JsonRepresentation(lvResponse.toJSON());
            this.getResponse().setEntity(rep);

        } catch (Exception e) {
            LOGGER.error("EXCEPTION handleGet ProactiveChat", e);
            // A ResourceException keeps its own status, for example one raised by the access
            // check; any other exception becomes a 500.
            this.getResponse().setStatus(e instanceof ResourceException ? ((ResourceException) e).getStatus() : Status.SERVER_ERROR_INTERNAL);
        }
    }

    private static JSONArray getProfileChats(Long lvTenantId) {
        JSONArray lvArrayOfOffers = new JSONArray();
        // The connection is per tenant and closed by try-with-resources, including when the read
        // fails.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(lvTenantId)) {
            // The inner join returns only profiles that have a chatprofiles row with the same id
            // and tenant. The left join keeps profiles that have no opt-out row, and their sms
            // columns come back null, which triggers the fallbacks below.
            odbcAccess.CreatePrepareStatement("SELECT p.name, c.waitMessage,c.welcomeMessage,c.terminateMessage,c.chatbotTimeoutMessage, " +
                    "c.transferMessage,c.dynamicWaitMessage,c.noServiceMessage, c.enableProactiveChat," +
                    "c.consecutivePagesOnly,c.chatOfferCondition, c.proactiveChatQuestion,c.proactiveChatTimeSpent," +
                    "c.proactiveChatHoverDuration, c.proactiveChatNumberOfPages,c.proactiveChatOfferTimeout," +
                    "c.proactiveChatNumberOfOffer, c.proactiveEstimatedWaitTime," +
                    "c.enableChatRequeue,c.chatRequeueIdleTime," +
                    "c.enableRoutingAfterBusinessHours,c.autoAbandonTimeout, c.sendChatToCustomer," +
                    "c.enableCustomerRequestChatTranscript,c.sendChatEmailAddresses, " +
                    " enablePreviewChat, previewContactEditAllowed, previewAutoAccept, previewAutoEngage, autoEngageMessage, emailRequired, " +
                    " c.enableComfortMessage, c.comfortMessage, c.comfortMessageTimeOut, " +
                    " c.enableAutoClose, c.customerIdleTimeout, c.autoCloseWarnMessage, " +
                    " c.autoCloseMessage, c.enableChatBot, " +
                    " c.enable_sms, sms.sms_optout_instruction, sms.sms_optout_keyword, sms.sms_optout_instruction_frequency, " +
                    " c.enableRoutingWhenNoAgentsAreLoggedIn, c.asynchronousMessagesAutoAbandonTimeout, c.enableRoutingABHAsyncMessages, c.enableRoutingNoAgentsAsyncMessages " +
                    " FROM profiles p inner join chatprofiles c on p.id = c.id and c.tenantId = p.tenantId " +
                    " LEFT JOIN chatsmsoptoutoptions sms on sms.profile_id = p.id and sms.tenant_id = p.tenantId " +
                    " WHERE c.tenantId = ? AND c.enableProactiveChat = 1");
            odbcAccess.SetField(1, lvTenantId);


            ResultSet r = odbcAccess.Select();
            String optoutKeyword;
            String optoutInstruction;
            Integer optoutFrequency;
            // Fetched once before the loop and possibly null, in which case missing opt-out values
            // stay null.
            ChatSmsOptoutOptions fallbackOptions = GlobalChatSmsOptOutOptionsCache.getInstance().getChatSmsOptOutOptions();

            while (r.next()) {
                // Each field falls back on its own. A profile with its own keyword but no
                // instruction keeps its keyword and takes the global instruction.
                optoutKeyword = Utilities.getObjectOrNull(r, OPTOUT_KEYWORD, String.class);
                if (optoutKeyword == null && fallbackOptions != null) {
                    optoutKeyword = fallbackOptions.getOptOutKeyword();
                }
                optoutInstruction = Utilities.getObjectOrNull(r, OPTOUT_INSTRUCTION, String.class);
                if (optoutInstruction == null && fallbackOptions != null) {
                    optoutInstruction = fallbackOptions.getOptOutInstruction();
                }
                // Read as an Integer so a NULL can be told apart from 0; getInt would return 0 for
                // both.
                optoutFrequency = Utilities.getObjectOrNull(r, OPTOUT_FREQUENCY, Integer.class);
                if (optoutFrequency == null && fallbackOptions != null) {
                    optoutFrequency = fallbackOptions.getOptOutFrequency();
                }
                LOGGER.debug("ProactiveChat:  HandleGet Retrieve Offer for profilr [{}]", r.getString("name"));
                // Arguments are positional, so their order must match the ProfileChat constructor.
                // The numeric columns read with getInt turn NULL into 0, and an opt-out frequency
                // still null after the fallback is also passed as 0.
                ProfileChat profileChat = new ProfileChat(r.getString("welcomeMessage"),
                        r.getString("waitMessage"), r.getString("terminateMessage"),
                        r.getString("chatbotTimeoutMessage"),
                        r.getString("transferMessage"), r.getString("dynamicWaitMessage"),
                        r.getString("noServiceMessage"), r.getInt("enableProactiveChat"),
                        r.getInt("consecutivePagesOnly"), r.getString("chatOfferCondition"),
                        r.getString("proactiveChatQuestion"), r.getInt("proactiveChatTimeSpent"),
                        r.getInt("proactiveChatHoverDuration"), r.getInt("proactiveChatNumberOfPages"),
                        r.getInt("proactiveChatOfferTimeout"), r.getInt("proactiveChatNumberOfOffer"),
                        r.getInt("proactiveEstimatedWaitTime"), r.getInt("enableChatRequeue"),
                        r.getInt("chatRequeueIdleTime"), r.getInt("enableRoutingAfterBusinessHours"),
                        r.getInt("autoAbandonTimeout"), r.getInt("sendChatToCustomer"),
                        r.getInt("enableCustomerRequestChatTranscript"), r.getString("sendChatEmailAddresses"),
                        r.getInt("enablePreviewChat"), r.getInt("previewContactEditAllowed"),
                        r.getInt("previewAutoAccept"), r.getInt("previewAutoEngage"),
                        r.getString("autoEngageMessage"), r.getInt("emailRequired"),
                        r.getInt("enableComfortMessage"), r.getString("comfortMessage"),
                        r.getInt("comfortMessageTimeOut"),
                        r.getInt("enableAutoClose"), r.getInt("customerIdleTimeout"),
                        r.getString("autoCloseWarnMessage"), r.getString("autoCloseMessage"),
                        r.getInt("enableChatBot"), r.getInt("enable_sms"),
                        optoutInstruction, optoutKeyword, optoutFrequency != null ? optoutFrequency : 0,
                        r.getInt("enableRoutingWhenNoAgentsAreLoggedIn"), r.getInt("asynchronousMessagesAutoAbandonTimeout"),
                        r.getInt("enableRoutingABHAsyncMessages"), r.getInt("enableRoutingNoAgentsAsyncMessages")
                );
                // The profile name is not a constructor argument and is set separately before the
                // object is converted to JSON.
                profileChat.setName(r.getString("name"));
                lvArrayOfOffers.put(profileChat.toJSON());
            }
        } catch (Exception e) {
            // Errors stop reading and discard the profiles already added.
            LOGGER.error("ProactiveChat: reading chat profiles", e);
            return null;
        }
        return lvArrayOfOffers;
    }
}
