/*
 * Serves one tenant-scoped profile over REST: a GET returns the profile as JSON, a POST rewrites
 * its settings, and a DELETE removes it. Each handler takes the tenant and profile names from the
 * request path attributes and URL-decodes them. Each then passes the tenant name to
 * TenantContext.checkTenantAccess before calling the Profiles helpers. The POST reads one or more
 * JSON objects from the form body into a large set of local defaults. It then writes them in
 * order: the core profile, user assists, dispositions, rules, chat settings, survey, and email
 * account. All three handlers answer HTTP 200 and put the real outcome in a JSONResponse status
 * code.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
import com.renbelio.adminconsole.utils.LogUtils;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

/**
 * Restlet server resource whose handlers keep no state between calls; every request value lives in
 * method locals, so the only shared member is the constant sentinel.
 */
public class  ProfileResource extends ServerResource {
    // sentinel for "incomingTokenId"/"outgoingTokenId" JSON params that were not
    // supplied by the caller; lets the update path distinguish "absent" from a real token id
    private static final long NULL_TOKEN_ID = Long.MIN_VALUE;

    /**
     * Looks up a single profile by tenant and profile name and returns it as a one-element JSON
     * array. RESULT_EMPTY is used when the lookup returns null.
     */
    @Get
    public void handleGet() {
        LoggerI log = Log4jImp.getInstance();
        String lvTenantName = null;
        String lvProfileName = null;
        try {
            // The path attributes arrive URL-encoded, so a tenant such as "My%20Tenant" becomes
            // "My Tenant" before any lookup or access check uses it.
            lvTenantName = (String) this.getRequest().getAttributes().get("tenantName");
            // UTF-8 is a charset every Java platform must support, so the empty catch below is not
            // expected to run; if it did, the names would keep whatever value was last assigned.
            lvTenantName = URLDecoder.decode(lvTenantName, "UTF-8");
            lvProfileName = (String) this.getRequest().getAttributes().get("name");
            lvProfileName = URLDecoder.decode(lvProfileName, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        log.debug("Profile:  HandleGet get profile tenant[%s] profile [%s]", lvTenantName,
                lvProfileName);

        // The message type is set up front so every outcome, found or empty, carries
        // MSG_GET_PROFILE.
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_GET_PROFILE);

        // Verify that we are part of an active tenant
        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);

        // Runs only after the access check above has returned, so the lookup is reached only for a
        // tenant the caller passed the check for.
        Profile lvProfile = Profiles.getProfile(lvTenantName, lvProfileName);

        if (lvProfile != null) {
            JSONArray lvArrayOfProfiles = new JSONArray();

            // The array holds at most one element here, the matching profile's own JSON form,
            // which keeps the reply shape the same as the POST success reply.
            JSONObject jsonObject = lvProfile.toJSON();
            lvArrayOfProfiles.put(jsonObject);

            lvResponse.setmJSArray(lvArrayOfProfiles);
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        } else {
            // A missing profile is not an HTTP error; the client must read RESULT_EMPTY from the
            // body, because the HTTP status below is 200 in both branches.
            lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
        }

        this.getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        this.getResponse().setEntity(rep);
    }

    /**
     * Updates a profile from a form body and returns the resulting JSONResponse. Every field
     * starts from a hard-coded default and is overwritten only when the body supplies a readable
     * value. The core profile is written first, and the dependent tables are written only if that
     * succeeds. The freshly stored profile is read back for the reply.
     */
    @Post
    public Representation accept(Representation entity) {
        LoggerI log = Log4jImp.getInstance();
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_UPDATE_PROFILE);
        // Any Exception thrown in this block, including from the access checks or any Profiles
        // call, is caught at the end and turned into ERROR_UPDATING_PROFILE with HTTP 200. The
        // reply built on the success path is returned from inside the block.
        try {
            String lvTenantName = null;
            String lvProfileName = null;
            try {
                lvTenantName = (String) this.getRequest().getAttributes().get("tenantName");
                lvTenantName = URLDecoder.decode(lvTenantName, "UTF-8");
                lvProfileName = (String) this.getRequest().getAttributes().get("name");
                lvProfileName = URLDecoder.decode(lvProfileName, "UTF-8");

            } catch (UnsupportedEncodingException e1) {
            }

            log.debug("");
            log.debug(" PROFILES_RESOURCE:  HandlePOST update for Tenant [%s] Profile [%s]",
                    lvTenantName, lvProfileName);
            log.debug("");

            // Restlet parses the entity into name/value parameters; further down, each parameter's
            // name is treated as the text of a JSON object rather than as a field name.
            Form lvPostForm = new Form(entity);
            // Stays -1 when no parameter supplies "id"; that value then reaches getProfileTenant,
            // updateProfile and every later write, and is also baked into each ProfileActiveMedia
            // built before an id is read.
            Long profileId = -1L;
            String name = "";
            // Defaults used when the body omits a key. A key that is present but cannot be read as
            // the requested type also keeps the default, because every read below swallows its
            // exception.
            int period = 30;
            JSONArray lvListOfAssist = null;
            JSONArray dispositions = null;
            long groupId = -1l;
            // Unlike the scalar fields, this list is never reset, so media entries from every form
            // parameter are appended together.
            List<ProfileActiveMedia> mediaTypes = new LinkedList<ProfileActiveMedia>();
            JSONArray listOfAttributesJSON = null;
            JSONArray listOfRulesJSON = null;
            String externalId = "";
            String avatarName = "";
            String avatarUrl = "";
            int emailStarvation = 0;
            int chatStarvation = 0;
            int socialStarvation = 0;
            int chatAutoAccept = 0;
            int emailAutoAccept = 0;
            int socialAutoAccept = 0;
            int chatTimeToAccept = 0;
            int emailTimeToAccept = 0;
            int socialTimeToAccept = 0;
            int enableEW4Email = 0;
            int enableEW4Chat = 0;
            int enableEW4Case = 0;
            int vccDispositionOnly = 0;
            String profileConsolesBaseURL = "";
            String welcomeMessage = "";
            String waitMessage = "Please hold while we locate an Agent";
            String goodbyeMessage = "Thank you and Goodbye";
            String chatbotTimeoutMessage = "The session with the virtual agent has timed out. To continue the conversation, start another session.";
            String transferMessage = "";
            String dynamicWaitMessage = "";
            String noServiceMessage = "";
            int enableSurvey = 0;
            String surveyQuestion = "";
            int surveyTemplate = -1;
            String surveyThankYouMessage = "Thank you";
            int enableEmail = 0;
            int enableSaveProcessedEmail = 0;
            int enableComfortMessage = 0;
            String comfortMessage = "I am still researching your question. Thank you for your patience.";
            int comfortMessageTimeOut = 120;
            int enableAutoPushback = 0;
            int autoPushback4LoggedinUsers = 0;
            int autoPushbackInterval = 30;
            String emailAddress = "";
            int emailAccountType = -1;
            int smtpOutbound = 0;
            int enableReplyToHeader = 0;
            String emailAddressOutbound = "";
            String emailUsername = "";
            String emailPassword = "";
            String smtpHost = "";
            int smtpPort = 25;
            String smtpUsername = "";
            String smtpPassword = "";
            String inHost = "";
            int inPort = 110;
            // Both token ids start at the sentinel so that, at save time, an absent token can be
            // told apart from a real id and sent on as null.
            long emailIncomingTokenId = NULL_TOKEN_ID;
            long emailOutgoingTokenId = NULL_TOKEN_ID;
            int ASenable = 0;
            int ASbackToQueueTimeInMinutesForChat = 1;
            // 1440 * 7 = 10080 minutes, seven days' worth, used unless the body gives
            // ASbackToQueueTimeInMinutesForSocial.
            int ASbackToQueueTimeInMinutesForSocial = 1440*7;
            int ASbackToQueueTimeInMinutesForEmail = 60;
            int AShistoricalAgeForAgentMatchInDays = 30;
            int enableProactiveChat = 0;
            int consecutivePagesOnly = 0;
            String chatOfferCondition = "Amount_of_time_spent";
            String proactiveChatQuestion = "";
            int proactiveChatTimeSpent = 10;
            int proactiveChatHoverDuration = 10;
            int proactiveChatNumberOfPages = 1;
            int proactiveChatOfferTimeout = 10;
            int proactiveChatNumberOfOffer = 1;
            int proactiveEstimatedWaitTime = 1;
            int enablePreviewChat = 0;
            int previewContactEditAllowed = 0;
            int previewAutoAccept = 0;
            int previewAutoEngage = 0;
            String autoEngageMessage = "";
            int enableChatRequeue = 0;
            int chatRequeueIdleTime = 120;
            int sendChatToCustomer = 0;
            int enableCustomerRequestChatTranscript = 0;
            String sendChatEmailAddresses = "";
            int enableAutoClose = 0;
            int customerIdleTimeout = 180;
            String autoCloseWarnMessage = "I have not heard from you in a while, are you still there?";
            String autoCloseMessage = "Chat closed due to customer inactivity.";
            int enableChatBot = 0;
            int smsEnabled =0;
            String smsOptoutInstruction = "Reply STOP to stop receiving messages";
            String smsOptoutKeyword = "STOP";
            int smsOptoutFrequency = 0;
            int enableRNChat = 0;
            String rn_chat_endpoint = "";
            String rn_appId = "";
            String rn_chat_username = "";
            String rn_chat_password = "";
            int emailRequired = 0;

            if (lvPostForm != null) {
                // Parameters are handled in order, and each JSON object overwrites only the keys
                // it contains. For example, a first object with name "A" and period 10 followed by
                // a second with only period 20 ends with name "A" and period 20.
                for (Parameter parameter : lvPostForm) {
                    try {
                        // If the parameter name is not valid JSON this throws, the outer catch for
                        // this parameter logs it, and the loop moves on to the next parameter,
                        // leaving all values read so far in place.
                        JSONObject lvProfileData = new JSONObject(parameter.getName().toString());

                        // The parsed object goes through LogUtils.maskSensitiveParameters before
                        // it is logged, because it can hold account passwords and chat
                        // credentials.
                        log.debug("Input Data: %s", LogUtils.maskSensitiveParameters(lvProfileData));
                        try {
                            // getLong throws when "id" is missing or not numeric, so profileId
                            // keeps its previous value, which is -1 or an id from an earlier
                            // parameter.
                            profileId = lvProfileData.getLong("id");
                        } catch (Exception e) {
                        }

                        try {
                            name = lvProfileData.getString("name");
                        } catch (Exception e) {
                        }

                        try {
                            // The period is capped into range: 45 becomes 30 and -5 becomes 1,
                            // while 0 passes both tests and stays 0.
                            period = lvProfileData.getInt("period");
                            if (period > 30) {
                                period = 30;
                            }
                            if (period < 0) {
                                period = 1;
                            }
                        } catch (Exception e) {
                        }

                        try {
                            groupId = lvProfileData.getLong("groupId");
                        } catch (Exception e) {
                        }

                        try {
                            // Kept as the raw JSON array; it is handed to UserAssistanceManager
                            // only after the core update succeeds, and stays null if never
                            // supplied.
                            lvListOfAssist = lvProfileData.getJSONArray("userassist");
                        } catch (Exception e) {
                        }

                        try {
                            dispositions = lvProfileData.getJSONArray("dispositions");
                        } catch (Exception e) {
                        }

                        try {
                            listOfAttributesJSON = lvProfileData.getJSONArray("attributes");
                        } catch (Exception e) {
                        }

                        try {
                            listOfRulesJSON = lvProfileData.getJSONArray("userrules");
                        } catch (Exception e) {
                        }

                        try {
                            // Each listener's media entries become ProfileActiveMedia rows. For id
                            // 7 and listeners [{id:3,
                            // mediaTypes:[{id:1,isActive:1},{id:2,isActive:0}]}], two entries are
                            // added: (7,3,1,1) and (7,3,2,0).
                            JSONArray lvListenersArray = lvProfileData.getJSONArray("listeners");
                            for (int i = 0; i < lvListenersArray.length(); i++) {
                                JSONObject lvListenerObject = lvListenersArray.getJSONObject(i);

                                JSONArray lvMediaTypesArray = lvListenerObject
                                        .getJSONArray("mediaTypes");
                                for (int j = 0; j < lvMediaTypesArray.length(); j++) {
                                    JSONObject lvMediaTypeObject = lvMediaTypesArray
                                            .getJSONObject(j);

                                    // profileId here is whatever has been read so far. Because
                                    // "id" is read earlier from the same object, it is that
                                    // object's id when present. Otherwise it is a value from an
                                    // earlier parameter, or -1.
                                    ProfileActiveMedia lvProfileMedia = new ProfileActiveMedia(
                                            profileId, lvListenerObject.getInt("id"),
                                            lvMediaTypeObject.getInt("id"),
                                            lvMediaTypeObject.getInt("isActive"));
                                    mediaTypes.add(lvProfileMedia);
                                }
                            }
                        } catch (Exception e) {
                            // A missing key anywhere in the listeners array stops the loops at
                            // that point; entries added before the failure stay in mediaTypes and
                            // are still saved.
                            log.debug("EXCEPTION: listeners not found");
                        }

                        try {
                            externalId = lvProfileData.getString("externalId");
                        } catch (Exception e) {
                        }
                        try {
                            avatarUrl = lvProfileData.getString("avatarURL");
                        } catch (Exception e) {
                        }

                        try {
                            avatarName = lvProfileData.getString("avatarName");
                        } catch (Exception e) {
                        }

                        try {
                            emailStarvation = lvProfileData.getInt("emailStarvation");
                        } catch (Exception e) {
                        }
                        try {
                            chatStarvation = lvProfileData.getInt("chatStarvation");
                        } catch (Exception e) {
                        }
                        try {
                            socialStarvation = lvProfileData.getInt("socialStarvation");
                        } catch (Exception e) {
                        }
                        try {
                            chatAutoAccept = lvProfileData.getInt("chatAutoAccept");
                        } catch (Exception e) {
                        }
                        try {
                            emailAutoAccept = lvProfileData.getInt("emailAutoAccept");
                        } catch (Exception e) {
                        }
                        try {
                            socialAutoAccept = lvProfileData.getInt("socialAutoAccept");
                        } catch (Exception e) {
                        }
                        try {
                            chatTimeToAccept = lvProfileData.getInt("chatTimeToAccept");
                        } catch (Exception e) {
                        }
                        try {
                            emailTimeToAccept = lvProfileData.getInt("emailTimeToAccept");
                        } catch (Exception e) {
                        }
                        try {
                            socialTimeToAccept = lvProfileData.getInt("socialTimeToAccept");
                        } catch (Exception e) {
                        }
                        try {
                            profileConsolesBaseURL = lvProfileData
                                    .getString("profileConsolesBaseURL");
                        } catch (Exception e) {
                        }
                        try {
                            enableEW4Email = lvProfileData.getInt("enableEW4Email");
                        } catch (Exception e) {
                        }
                        try {
                            enableEW4Chat = lvProfileData.getInt("enableEW4Chat");
                        } catch (Exception e) {
                        }
                        try {
                            enableEW4Case = lvProfileData.getInt("enableEW4Case");
                        } catch (Exception e) {
                        }
                        try {
                            vccDispositionOnly = lvProfileData.getInt("vccDispositionOnly");
                        } catch (Exception e) {
                        }
                        try {
                            welcomeMessage = lvProfileData.getString("welcomeMessage");
                        } catch (Exception e) {
                        }
                        try {
                            waitMessage = lvProfileData.getString("waitMessage");
                        } catch (Exception e) {
                        }
                        try {
                            goodbyeMessage = lvProfileData.getString("goodbyeMessage");
                        } catch (Exception e) {
                        }
                        try {
                            chatbotTimeoutMessage = lvProfileData.getString("chatbotTimeoutMessage");
                        } catch (Exception e) {
                        }
                        try {
                            transferMessage = lvProfileData.getString("transferMessage");
                        } catch (Exception e) {
                        }
                        try {
                            dynamicWaitMessage = lvProfileData.getString("dynamicWaitMessage");
                        } catch (Exception e) {
                        }
                        try {
                            noServiceMessage = lvProfileData.getString("noServiceMessage");
                        } catch (Exception e) {
                        }
                        try {
                            enableSurvey = lvProfileData.getInt("enableSurvey");
                        } catch (Exception e) {
                        }
                        try {
                            surveyQuestion = lvProfileData.getString("surveyQuestion");
                        } catch (Exception e) {
                        }

                        try {
                            surveyTemplate = lvProfileData.getInt("surveyTemplate");
                        } catch (Exception e) {
                        }
                        try {
                            surveyThankYouMessage = lvProfileData
                                    .getString("surveyThankYouMessage");
                        } catch (Exception e) {
                        }
                        try {
                            enableEmail = lvProfileData.getInt("enableEmail");
                        } catch (Exception e) {
                        }
                        try {
                            enableSaveProcessedEmail = (lvProfileData.getInt("enableSaveProcessedEmail"));
                        } catch (Exception e) {
                        }
                        try {
                            enableComfortMessage = (lvProfileData.getInt("enableComfortMessage"));
                        } catch (Exception e) {
                        }
                        try {
                            comfortMessage = (lvProfileData.getString("comfortMessage"));
                        } catch (Exception e) {
                        }
                        try {
                            comfortMessageTimeOut = (lvProfileData.getInt("comfortMessageTimeOut"));
                        } catch (Exception e) {
                        }
                        try {
                            enableAutoPushback = (lvProfileData.getInt("enableAutoPushback"));
                        } catch (Exception e) {
                        }
                        try {
                            autoPushback4LoggedinUsers = (lvProfileData
                                    .getInt("autoPushback4LoggedinUsers"));
                        } catch (Exception e) {
                        }
                        try {
                            autoPushbackInterval = (lvProfileData.getInt("autoPushbackInterval"));
                        } catch (Exception e) {
                        }
                        try {
                            emailAddress = (lvProfileData.getString("emailAddress"));
                        } catch (Exception e) {
                        }
                        try {
                            emailAccountType = (lvProfileData.getInt("emailAccountType"));
                        } catch (Exception e) {
                        }
                        try {
                            smtpOutbound = (lvProfileData.getInt("smtpOutbound"));
                        } catch (Exception e) {
                        }
                        try {
                            enableReplyToHeader = (lvProfileData.getInt("enableReplyToHeader"));
                        } catch (Exception e) {
                        }
                        try {
                            emailAddressOutbound = (lvProfileData.getString("emailAddressOutbound"));
                        } catch (Exception e) {
                        }
                        try {
                            // The JSON keys for the inbound mailbox are "incomingUsername" and
                            // "incomingPassword", although the locals are named emailUsername and
                            // emailPassword.
                            emailUsername = (lvProfileData.getString("incomingUsername"));
                        } catch (Exception e) {
                        }
                        try {
                            emailPassword = (lvProfileData.getString("incomingPassword"));
                        } catch (Exception e) {
                        }
                        // optLong has no try/catch and runs for every parameter, so a later
                        // parameter without "incomingTokenId" resets the id to the sentinel. This
                        // differs from the getX reads, which keep earlier values.
                        emailIncomingTokenId = lvProfileData.optLong(
                                "incomingTokenId", NULL_TOKEN_ID);
                        try {
                            smtpHost = (lvProfileData.getString("outgoingHost"));
                        } catch (Exception e) {
                        }
                        try {
                            smtpPort = (lvProfileData.getInt("outgoingPort"));
                        } catch (Exception e) {
                        }
                        try {
                            smtpUsername = (lvProfileData.getString("outgoingUsername"));
                        } catch (Exception e) {
                        }
                        try {
                            smtpPassword = (lvProfileData.getString("outgoingPassword"));
                        } catch (Exception e) {
                        }
                        // Same reset behaviour as the incoming token: an absent or non-numeric
                        // "outgoingTokenId" in the current parameter sets the id back to
                        // NULL_TOKEN_ID.
                        emailOutgoingTokenId = lvProfileData.optLong(
                                "outgoingTokenId", NULL_TOKEN_ID);
                        try {
                            inPort = (lvProfileData.getInt("incomingPort"));
                        } catch (Exception e) {
                        }
                        try {
                            inHost = (lvProfileData.getString("incomingHost"));
                        } catch (Exception e) {
                        }
                        try {
                            ASenable = lvProfileData.getInt("ASenable");
                        } catch (Exception e) {
                        }
                        try {
                            ASbackToQueueTimeInMinutesForChat = lvProfileData
                                    .getInt("ASbackToQueueTimeInMinutesForChat");
                        } catch (Exception e) {
                        }
                        try {
                            ASbackToQueueTimeInMinutesForEmail = lvProfileData
                                    .getInt("ASbackToQueueTimeInMinutesForEmail");
                        } catch (Exception e) {
                        }
                        try {
                            ASbackToQueueTimeInMinutesForSocial = lvProfileData
                                    .getInt("ASbackToQueueTimeInMinutesForSocial");
                        } catch (Exception e) {
                        }
                        try {
                            AShistoricalAgeForAgentMatchInDays = lvProfileData
                                    .getInt("AShistoricalAgeForAgentMatchInDays");
                        } catch (Exception e) {
                        }

                        try {
                            enableRNChat = (lvProfileData.getInt("enableRNChat"));
                        } catch (Exception e) {
                        }
                        try {
                            rn_chat_endpoint = (lvProfileData.getString("rn_chat_endpoint"));
                        } catch (Exception e) {
                        }
                        try {
                            rn_appId = (lvProfileData.getString("rn_appId"));
                        } catch (Exception e) {
                        }
                        try {
                            rn_chat_username = (lvProfileData.getString("rn_chat_username"));
                        } catch (Exception e) {
                        }
                        try {
                            rn_chat_password = (lvProfileData.getString("rn_chat_password"));
                        } catch (Exception e) {
                        }

                        try {
                            enableProactiveChat = (lvProfileData.getInt("enableProactiveChat"));
                        } catch (Exception e) {
                        }
                        try {
                            enablePreviewChat = (lvProfileData.getInt("enablePreviewChat"));
                        } catch (Exception e) {
                        }
                        try {
                            previewContactEditAllowed = (lvProfileData
                                    .getInt("previewContactEditAllowed"));
                        } catch (Exception e) {
                        }
                        try {
                            previewAutoAccept = (lvProfileData.getInt("previewAutoAccept"));
                        } catch (Exception e) {
                        }
                        try {
                            previewAutoEngage = (lvProfileData.getInt("previewAutoEngage"));
                        } catch (Exception e) {
                        }
                        try {
                            autoEngageMessage = (lvProfileData.getString("autoEngageMessage"));
                        } catch (Exception e) {
                        }
                        try {
                            consecutivePagesOnly = (lvProfileData.getInt("consecutivePagesOnly"));
                        } catch (Exception e) {
                        }
                        try {
                            proactiveChatQuestion = (lvProfileData
                                    .getString("proactiveChatQuestion"));
                        } catch (Exception e) {
                        }
                        try {
                            chatOfferCondition = (lvProfileData.getString("chatOfferCondition"));
                        } catch (Exception e) {
                        }
                        try {
                            proactiveChatTimeSpent = lvProfileData.getInt("proactiveChatTimeSpent");
                        } catch (Exception e) {
                        }
                        try {
                            proactiveChatHoverDuration = lvProfileData
                                    .getInt("proactiveChatHoverDuration");
                        } catch (Exception e) {
                        }
                        try {
                            proactiveChatNumberOfPages = lvProfileData
                                    .getInt("proactiveChatNumberOfPages");
                        } catch (Exception e) {
                        }
                        try {
                            proactiveChatOfferTimeout = lvProfileData
                                    .getInt("proactiveChatOfferTimeout");
                        } catch (Exception e) {
                        }
                        try {
                            proactiveChatNumberOfOffer = lvProfileData
                                    .getInt("proactiveChatNumberOfOffer");
                        } catch (Exception e) {
                        }
                        try {
                            proactiveEstimatedWaitTime = lvProfileData
                                    .getInt("proactiveEstimatedWaitTime");
                        } catch (Exception e) {
                        }
                        try {
                            enableChatRequeue = (lvProfileData.getInt("enableChatRequeue"));
                        } catch (Exception e) {
                        }

                        try {
                            chatRequeueIdleTime = (lvProfileData.getInt("chatRequeueIdleTime"));
                        } catch (Exception e) {
                        }

                        try {
                            sendChatToCustomer = (lvProfileData.getInt("sendChatToCustomer"));
                        } catch (Exception e) {
                        }

                        try {
                            enableCustomerRequestChatTranscript = (lvProfileData
                                    .getInt("enableCustomerRequestChatTranscript"));
                        } catch (Exception e) {
                        }

                        try {
                            sendChatEmailAddresses = (lvProfileData
                                    .getString("sendChatEmailAddresses"));
                        } catch (Exception e) {
                        }
                        try {
                            emailRequired = (lvProfileData.getInt("emailRequired"));
                        } catch (Exception e) {
                        }
                        try {
                            enableAutoClose = (lvProfileData.getInt("enableAutoClose"));
                        } catch (Exception e) {
                        }
                        try {
                            customerIdleTimeout = (lvProfileData.getInt("customerIdleTimeout"));
                        } catch (Exception e) {
                        }
                        try {
                            autoCloseWarnMessage = (lvProfileData.getString("autoCloseWarnMessage"));
                        } catch (Exception e) {
                        }
                        try {
                            autoCloseMessage = (lvProfileData.getString("autoCloseMessage"));
                        } catch (Exception e) {
                        }
                        try {
                            enableChatBot = (lvProfileData.getInt("enableChatBot"));
                        } catch (Exception e) {
                        }

                        try {
                            smsEnabled = lvProfileData.getInt("smsEnabled");
                        } catch (Exception e) {
                        }
                        try {
                            smsOptoutInstruction = lvProfileData.getString("smsOptoutInstruction");
                        } catch (Exception e) {
                        }
                        try {
                            smsOptoutKeyword = lvProfileData.getString("smsOptoutKeyword");
                        } catch (Exception e) {
                        }
                        try {
                            smsOptoutFrequency = lvProfileData.getInt("smsOptoutFrequency");
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        // Per-parameter catch: reached mainly when the parameter name is not a
                        // JSON object, since each field read has its own empty catch.
                        log.exception(e, "EXCEPTION:");
                    }
                }
            }

            log.debug(" Handle Profile GOT PARAMETERS ");

            // Stays false unless updateProfile reports success, and that result alone decides
            // whether the dependent tables below are written.
            boolean lvProfileUpdated = false;
            // Copy of enableEmail passed to updateProfile; enableEmail itself still goes to the
            // email account object further down.
            int outEmail = enableEmail;

            // Access is checked against both the tenant in the URL and the tenant that owns the
            // profileId taken from the request body. The checks must stay before updateProfile so
            // that an id belonging to another tenant is rejected before anything is written.
            TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
            // profileId may still be -1 here when the body gave no id, and that value is what
            // getProfileTenant receives for this check.
            TenantContext
                    .get(getRequest())
                    .checkTenantAccess(
                            Profiles.getProfileTenant(profileId));
            // Writes the core profile and its media, attributes and rules arguments in one call.
            // Three positional arguments are passed as null, so a change to the parameter list
            // must keep the order exactly, since most neighbours share the int or String type.
            lvProfileUpdated = Profiles.updateProfile(lvTenantName, profileId, name, period, groupId,
                    mediaTypes, listOfAttributesJSON, listOfRulesJSON, externalId, avatarName,
                    avatarUrl, null, null, null, ASenable, ASbackToQueueTimeInMinutesForChat,
                    ASbackToQueueTimeInMinutesForSocial, ASbackToQueueTimeInMinutesForEmail,
                    AShistoricalAgeForAgentMatchInDays, enableRNChat, rn_chat_endpoint, rn_appId,
                    rn_chat_username, rn_chat_password, outEmail, emailStarvation,
                    chatStarvation, socialStarvation, profileConsolesBaseURL, chatAutoAccept,
                    emailAutoAccept, socialAutoAccept, chatTimeToAccept, emailTimeToAccept,
                    socialTimeToAccept, enableEW4Email, enableEW4Chat, enableEW4Case,
                    vccDispositionOnly);

            // On failure none of the dependent writes below run, so assists, dispositions, chat,
            // survey and email settings keep their stored values.
            if (!lvProfileUpdated) {
                lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
            } else {
                log.debug("CONTINUE");

                // Assists are replaced by delete-then-add under the tenant that owns profileId. If
                // lvListOfAssist was not sent, it is null when passed to addUserAssists.
                UserAssistanceManager.deleteUserAssists(Profiles.getProfileTenant(profileId), profileId);
                UserAssistanceManager.addUserAssists(Profiles.getProfileTenant(profileId), profileId, lvListOfAssist);

                // Dispositions are replaced the same way, keyed only by profile id; a null array
                // is passed on unchanged when the body had no "dispositions".
                Profiles.deleteProfileDispositions(profileId);
                Profiles.addProfileDispositions(profileId, dispositions);

                // This tenant id comes from the URL tenant name, not from getProfileTenant, and it
                // is used for rules, chat, survey and email writes.
                long tenantId = Tenants.getTenantId(lvTenantName);
                // Rules are added with no preceding delete in this method, and the same
                // listOfRulesJSON was already passed to updateProfile above.
                Profiles.addProfileRules(tenantId, profileId, listOfRulesJSON);

                // Chat, proactive-chat, preview, auto-close and SMS settings are written in one
                // positional call; values not sent in the body go in as the defaults set at the
                // top of this method.
                Profiles.updateProfileChat(
                        profileId, tenantId, waitMessage, welcomeMessage, goodbyeMessage, chatbotTimeoutMessage,
                        transferMessage, dynamicWaitMessage, noServiceMessage, enableProactiveChat,
                        consecutivePagesOnly, chatOfferCondition, proactiveChatQuestion,
                        proactiveChatTimeSpent, proactiveChatHoverDuration, proactiveChatNumberOfPages,
                        proactiveChatOfferTimeout, proactiveChatNumberOfOffer, proactiveEstimatedWaitTime,
                        enableChatRequeue, chatRequeueIdleTime, sendChatToCustomer,
                        enableCustomerRequestChatTranscript, sendChatEmailAddresses,
                        enablePreviewChat, previewContactEditAllowed, previewAutoAccept,
                        previewAutoEngage, autoEngageMessage, emailRequired, enableComfortMessage,
                        comfortMessage, comfortMessageTimeOut, enableAutoClose,
                        customerIdleTimeout, autoCloseWarnMessage, autoCloseMessage,
                        enableChatBot, smsEnabled, smsOptoutInstruction, smsOptoutKeyword, smsOptoutFrequency);

                // The survey row combines the URL-derived tenant id with the template, question,
                // thank-you text and enable flag read from the body.
                ProfileSurvey profileSurvey = new ProfileSurvey(tenantId, profileId,
                        surveyTemplate, surveyQuestion, surveyThankYouMessage,
                        enableSurvey);
                Profiles.updateProfileSurvey(profileSurvey);

                // A new random UUID is created on every POST for the account id; this account's
                // inbound host and port, outbound SMTP settings and flags are taken from the body
                // or the defaults above.
                ProfileEmailAccount emailAccount = new ProfileEmailAccount(UUID.randomUUID().toString(), profileId, tenantId,
                        emailAccountType, inHost, inPort, emailUsername,
                        emailPassword, smtpHost, smtpPort, smtpUsername, smtpPassword,
                        emailAddress, enableEmail, enableSaveProcessedEmail, enableAutoPushback,
                        autoPushback4LoggedinUsers, autoPushbackInterval,smtpOutbound, enableReplyToHeader,emailAddressOutbound);
                // Converts the sentinel back to a null Long, so an omitted token id is stored as
                // null rather than as Long.MIN_VALUE; any supplied id is boxed as is.
                emailAccount.setIncomingTokenId(emailIncomingTokenId != NULL_TOKEN_ID
                        ? emailIncomingTokenId : null);
                emailAccount.setOutgoingTokenId(emailOutgoingTokenId != NULL_TOKEN_ID
                        ? emailOutgoingTokenId : null);
                // The save result is kept and combined with the read-back below, so a failed email
                // save turns the reply into an error even though earlier writes have already
                // happened.
                boolean status = ProfileEmailAccountManager.saveEmailAccount(emailAccount);
                // The profile is read back by the name from the body, not the URL, so a renamed
                // profile is found under its new name; if no "name" was sent, the empty-string
                // default is what is looked up.
                Profile lvProfile = Profiles.getProfile(lvTenantName, name);

                // Success needs both a non-null read-back and a successful email save; the reply
                // then carries the stored profile's JSON, not the submitted values.
                if (lvProfile != null && status) {
                    JSONArray lvArrayOfProfiles = new JSONArray();

                    JSONObject jsonObject = lvProfile.toJSON();
                    lvArrayOfProfiles.put(jsonObject);

                    lvResponse.setmJSArray(lvArrayOfProfiles);
                    lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
                } else {
                    // Earlier writes in this branch are not undone here; the error status only
                    // reports that the save or the read-back failed.
                    lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
                }
            }

            // HTTP status is 200 whether the update succeeded or not; clients must inspect the
            // JSONResponse status to learn the outcome.
            this.getResponse().setStatus(Status.SUCCESS_OK);
            Representation rep = new JsonRepresentation(lvResponse.toJSON());
            this.getResponse().setEntity(rep);

            log.debug("");
            log.debug("");
            log.debug("UPDATE PROFILE[%s] SUCCESS SENT", lvProfileName);
            log.debug("");

            // Returns from inside the try; the code after the catch runs only when an Exception
            // was thrown somewhere in this block.
            return rep;
        } catch (Exception e) {
            // The error is logged with its stack, and lvResponse still holds MSG_UPDATE_PROFILE
            // plus any array set before the failure.
            log.exception(e, "EXCEPTION: UPDATE PROFILE");
            lvResponse.setStatus(JSONResponse.ERROR_UPDATING_PROFILE);
        }

        // Builds the error reply the same way as the success path, again with HTTP 200.
        this.getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        this.getResponse().setEntity(rep);

        return rep;
    }

    /**
     * Deletes a profile found by its name within the tenant named in the path and reports the
     * outcome as MSG_DELETE_PROFILE. The profile name is echoed back in the reply.
     */
    @Delete
    public void handleDelete() {
        LoggerI log = Log4jImp.getInstance();
        String lvName = null;
        String lvProfileName = null;
        try {
            lvName = (String) this.getRequest().getAttributes().get("tenantName");
            // Same decoding as the other handlers; UTF-8 is always available, so the empty catch
            // is not expected to run.
            lvName = URLDecoder.decode(lvName, "UTF-8");
            lvProfileName = (String) this.getRequest().getAttributes().get("name");
            lvProfileName = URLDecoder.decode(lvProfileName, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        log.debug("");
        log.debug("PROFILE:  HandleDELETE tenant [%s] name[%s]", lvName, lvProfileName);
        log.debug("");

        // Holds the result of Profiles.deleteProfile, which is the only input that chooses between
        // success and ERROR_DELETING_PROFILE.
        boolean lvGroupDeleted = false;

        // Verify that we are part of an active tenant
        TenantContext.get(getRequest()).checkTenantAccess(
                lvName);

        // The tenant id and then the profile id are resolved from names in this order, because the
        // profile name is unique only within its tenant.
        Long lvTenantId = Tenants.getTenantId(lvName);
        Long lvProfileId = Profiles.getProfileId(lvProfileName, lvTenantId);

        // Both ids are passed as returned from the lookups above, without a null check here.
        lvGroupDeleted = Profiles.deleteProfile(lvTenantId,
                lvProfileId);

        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_DELETE_PROFILE);
        // The decoded profile name is echoed back so the client can match the reply to its
        // request.
        lvResponse.setName(lvProfileName);

        // A false return from deleteProfile maps to ERROR_DELETING_PROFILE; any Exception thrown
        // during lookup or deletion is not caught in this method.
        if (!lvGroupDeleted) {
            lvResponse.setStatus(JSONResponse.ERROR_DELETING_PROFILE);
        } else {
            lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
        }

        // As in GET and POST, the HTTP status is 200 and the outcome lives only in the JSON body.
        this.getResponse().setStatus(Status.SUCCESS_OK);
        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        this.getResponse().setEntity(rep);
    }
}
