/*
 * Serves the profiles of one tenant over REST, with the tenant named by the URL attribute
 * "tenantName", URL-decoded as UTF-8. A GET checks access to that tenant, reads its profiles
 * through Profiles and wraps them in a JSONResponse. A POST reads a form whose parameter names
 * each hold a JSON object of profile settings and copies known keys into local variables that
 * start at defaults. It then checks tenant access, creates the profile, and saves its chat
 * settings, survey and email account in that order. Last, it reloads the profile by tenant name
 * and profile name and attaches user assists and dispositions before answering.
 */
package com.renbelio.adminconsole;

import com.renbelio.adminconsole.context.TenantContext;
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
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

/**
 * Resource for listing and creating the profiles of a tenant.
 */
public class ProfilesResource extends ServerResource
{
    /**
     * Marker for "no token id given" in a POST body. optLong returns it when incomingTokenId or
     * outgoingTokenId is absent or not a number, and it is turned into null just before the email
     * account is saved.
     */
    private static final long NULL_TOKEN_ID = Long.MIN_VALUE;

    /**
     * Method read name of Tenant from the request (url address)
     * Method to retrieve the JSON formatted list of Profiles for the tenant.
     * The JSON List of Profiles for the tenant in the URL is set as the response entity.
     */
    @Get
    public void handleGet()
    {
        // The logger is fetched on each call and is used both for the debug trace and for logging
        // exceptions in the catch below.
        LoggerI log = Log4jImp.getInstance();
        try
        {
            // Starts as null and always gets a value from one of the two branches below.
            String lvTenantName = null;
            try
            {
                // Decoding turns percent escapes and '+' into text, so an attribute such as
                // "Acme%20Support" becomes "Acme Support" before it is used for the access check
                // and the lookup.
                lvTenantName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
            }
            catch (UnsupportedEncodingException lvEx)
            {
                // Every Java platform must support UTF-8, so this fallback to the raw,
                // still-encoded attribute is only a guard required by the checked exception.
                lvTenantName = (String)getRequest().getAttributes().get("tenantName");
            }
            log.debug("PROFILES:  HandleGet Returning all profiles for a tenant [%s]", lvTenantName);
            // Access is checked before any profiles are read. If the check throws, the catch below
            // answers its status (403) with no entity.
            TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
            JSONArray lvArrayOfProfiles = null;
            // The array is used as returned; a null result is treated as "no profiles" below
            // rather than as an error.
            lvArrayOfProfiles = Profiles.getTenantsProfiles(lvTenantName);
            JSONResponse lvResponse = new JSONResponse();
            lvResponse.setMsgType(JSONResponse.MSG_GET_PROFILES);
            // A null array gives RESULT_EMPTY with no array attached, while any non-null array,
            // even an empty one, gives RESULT_SUCCESS with the array as the payload.
            if (lvArrayOfProfiles == null)
            {
                lvResponse.setStatus(JSONResponse.RESULT_EMPTY);
            }
            else
            {
                lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
                lvResponse.setmJSArray(lvArrayOfProfiles);
            }
            // HTTP 200 is sent for both the empty and the success case; the client tells them
            // apart by the status inside the JSONResponse body.
            getResponse().setStatus(Status.SUCCESS_OK);
            // The JSONResponse is serialized with toJSON and wrapped as the JSON entity of the
            // response.
            Representation rep = new JsonRepresentation(lvResponse.toJSON());
            getResponse().setEntity(rep);
        }
        catch (Exception lvException)
        {
            // Any failure ends here with no entity: a denied tenant answers the refusal's own
            // status (403), anything else a server error.
            log.exception(lvException, "EXCEPTION handleGet profiles");
            getResponse().setStatus(lvException instanceof ResourceException ? ((ResourceException) lvException).getStatus() : Status.SERVER_ERROR_INTERNAL);
        }
    }

    /**
     * Method to create a Profiles.  The variable pairs are all scanned.
     * If the method cannot create the profiles JSONResponse.ERROR_CREATING_PROFILE is returned.
     */
    @Post
    public Representation accept(Representation entity)
    {
        LoggerI log = Log4jImp.getInstance();

        //Read variables from the url address
        String lvTenantName = null;

        try
        {
            // Same decoding as in handleGet. Here the decoded name is used for the final tenant
            // access check and for reloading the created profile by name.
            lvTenantName = URLDecoder.decode((String)getRequest().getAttributes().get("tenantName"), "UTF-8");
        }
        catch (UnsupportedEncodingException lvEx)
        {
            // UTF-8 is always available in Java, so this raw fallback only satisfies the checked
            // exception.
            lvTenantName = (String)getRequest().getAttributes().get("tenantName");
        }
        // An empty debug line separates this request from earlier entries in the log.
        log.debug("");
        log.debug("PROFILES_RESOURCE:  HandlePOST create a profile for tenant [%s]",lvTenantName);
        // The entity is parsed as a form. The loop below reads each parameter's name, not its
        // value, as JSON, so the profile settings travel as the field name with an empty value.
        Form lvPostForm = new Form(entity);
        // Every setting below starts at a default. A key that is absent or of the wrong type in
        // every parameter leaves that default in place, and that value goes to the save calls.
        String name = "";
        // A tenantId of -1 remains when no parameter carries one. That -1 is what the tenant
        // access check further down receives.
        long tenantId = -1;
        // Default period of 30 days is also the upper bound that the clamp in the loop enforces.
        int period = 30;

        // Stays null when no parameter has a "userassist" array; it is only used after the profile
        // has been created and reloaded.
        JSONArray lvListOfAssist = null;
        JSONArray dispositions = null;

        long groupId = -1;

        // Unlike the scalar settings, which a later parameter overwrites, this list keeps growing:
        // media entries from the "listeners" of every parameter are appended.
        List<ProfileActiveMedia> mediaTypes = new LinkedList<ProfileActiveMedia>();
        JSONArray listOfAttributesJSON = null;

        String externalId = "";

        String avatarName = "";
        String avatarUrl = "";
        int emailStarvation = 0;
        int chatStarvation = 0;
        int socialStarvation = 0;
        int chatAutoAccept = 0;
        int emailAutoAccept = 0;
        int socialAutoAccept = 0;
        int chatTimeToAccept = 30;
        int emailTimeToAccept = 30;
        int socialTimeToAccept = 30;
        int enableEW4Email = 0;
        int enableEW4Chat = 0;
        int enableEW4Case = 0;
        String profileConsolesBaseURL = "";
        String welcomeMessage = "";
        // Default chat texts are saved as they stand when the body leaves the matching keys out.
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
        // Account type -1 and the ports 25 and 110 are the values the email account is built with
        // when the body omits them.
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

        // Both token ids stay at the marker unless a body carries the key. The marker is mapped to
        // a null token id on the saved email account.
        long emailIncomingTokenId = NULL_TOKEN_ID;
        long emailOutgoingTokenId = NULL_TOKEN_ID;

        //Auto Starvation
        int ASenable = 0;
        // Auto-starvation defaults, in the units their names give, go to createProfile together
        // with ASenable.
        int ASbackToQueueTimeInMinutesForChat = 1;
        int ASbackToQueueTimeInMinutesForSocial = 10080;
        int ASbackToQueueTimeInMinutesForEmail = 60;
        int AShistoricalAgeForAgentMatchInDays = 30;

        //proactive chat
        int enableProactiveChat = 0;
        // Proactive chat defaults go to saveProfileChat only after the profile itself has been
        // created.
        int consecutivePagesOnly = 0;
        String chatOfferCondition = "Amount_of_time_spent";
        String proactiveChatQuestion = "";
        int proactiveChatTimeSpent = 10;
        int proactiveChatHoverDuration = 10;
        int proactiveChatNumberOfPages = 1;
        int proactiveChatOfferTimeout = 10;
        int proactiveChatNumberOfOffer = 1;
        int proactiveEstimatedWaitTime = 1;

        //chat requeue and transcript
        int enableChatRequeue = 0;
        // Chat requeue and transcript settings are stored with the chat settings, not with the
        // profile row.
        int chatRequeueIdleTime = 120;
        int sendChatToCustomer = 0;
        int enableCustomerRequestChatTranscript = 0;
        String sendChatEmailAddresses = "";

        //Chatbot Settings
        int enableChatBot = 0;

        // mobile msg
        int smsEnabled = 0;
        // SMS opt-out defaults are saved with the chat settings when the body leaves them out.
        String smsOptoutInstruction = "Reply STOP to stop receiving messages";
        String smsOptoutKeyword = "STOP";
        int smsOptoutFrequency = 0;

        // preview chat
        int enablePreviewChat = 0;
        // Preview chat flags are plain ints read with getInt, so a JSON boolean leaves the default
        // in place.
        int previewContactEditAllowed = 0;
        int previewAutoAccept = 0;
        int previewAutoEngage = 0;
        String autoEngageMessage = "";

        // RightNow
        int enableRNChat = 0;
        // The rn_ values default to empty strings and are passed to createProfile next to
        // enableRNChat.
        String rn_chat_endpoint = "";
        String rn_appId = "";
        String rn_chat_username = "";
        String rn_chat_password = "";

        //Email Required
        int emailRequired = 0;

        //auto close
        int enableAutoClose = 0;
        // Auto-close defaults are used when the body gives no customerIdleTimeout or auto-close
        // messages.
        int customerIdleTimeout = 180;
        String autoCloseWarnMessage = "I have not heard from you in a while, are you still there?";
        String autoCloseMessage = "Chat closed due to customer inactivity.";

        if (lvPostForm != null)
        {
            // Parameters are handled in form order. For scalar keys the last parameter that
            // carries a key decides its value, because each read simply overwrites the variable.
            for (Parameter parameter : lvPostForm)
            {
                if (parameter == null)
                {
                    // A null entry is skipped without affecting the parameters that follow it.
                    continue;
                }
                try
                {
                    // If a parameter's name is not a JSON object, this constructor throws. The
                    // outer catch at the end of the loop body logs it, and the loop goes on with
                    // the next parameter.
                    JSONObject lvProfileData = new JSONObject(parameter.getName().toString());
                    // Each key is read in its own try block, so a missing or mistyped key keeps
                    // the current value and does not stop the reading of later keys.
                    try
                    {
                        tenantId = lvProfileData.getLong("tenantId");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        name = lvProfileData.getString("name");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        // getInt also accepts numeric strings, so "12" and 12 both set the period.
                        period = lvProfileData.getInt("period");

                        // Clamp: 45 becomes 30 and -5 becomes 1, while 0 is below neither bound
                        // and is kept as 0.
                        if (period > 30)
                            period = 30;

                        if (period < 0)
                            period = 1;
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        // The group id is stored as given, and -1 remains when the key is absent.
                        groupId = lvProfileData.getLong("groupId");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        // The user-assist array is kept as raw JSON and passed to
                        // UserAssistanceManager only after a successful save and reload.
                        lvListOfAssist = lvProfileData.getJSONArray("userassist");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        // Dispositions are handled the same way: they are stored after the reload
                        // and then read back for the response.
                        dispositions = lvProfileData.getJSONArray("dispositions");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        // Attributes go to createProfile as a JSON array, or as null when no
                        // parameter had a usable "attributes" key.
                        listOfAttributesJSON = lvProfileData.getJSONArray("attributes");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        externalId = lvProfileData.getString("externalId");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        // The starvation, auto-accept and time-to-accept values for each channel
                        // are all passed to createProfile unchanged, with no range check.
                        emailStarvation = lvProfileData.getInt("emailStarvation");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        chatStarvation = lvProfileData.getInt("chatStarvation");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        socialStarvation = lvProfileData.getInt("socialStarvation");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        chatAutoAccept = lvProfileData.getInt("chatAutoAccept");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        emailAutoAccept = lvProfileData.getInt("emailAutoAccept");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        socialAutoAccept = lvProfileData.getInt("socialAutoAccept");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        chatTimeToAccept = lvProfileData.getInt("chatTimeToAccept");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        emailTimeToAccept = lvProfileData.getInt("emailTimeToAccept");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        socialTimeToAccept = lvProfileData.getInt("socialTimeToAccept");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        // The body key is "avatarURL" in capitals, while the local variable is
                        // avatarUrl.
                        avatarUrl = lvProfileData.getString("avatarURL");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        avatarName = lvProfileData.getString("avatarName");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        profileConsolesBaseURL = lvProfileData.getString("profileConsolesBaseURL");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        // The three enableEW4 flags are read as ints and passed to createProfile
                        // as its last three arguments.
                        enableEW4Email = lvProfileData.getInt("enableEW4Email");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        enableEW4Chat = lvProfileData.getInt("enableEW4Chat");
                    }
                    catch (Exception lvEx)
                    {
                    }
                    try
                    {
                        enableEW4Case = lvProfileData.getInt("enableEW4Case");
                    }
                    catch (Exception lvEx)
                    {
                    }

                    try
                    {
                        // The expected shape is listeners: [{id, mediaTypes: [{id, isActive}]}].
                        // One ProfileActiveMedia is built for each listener and media type pair,
                        // with -1L as its first argument. Two listeners with two and one media
                        // types give three entries.
                        JSONArray lvListenersArray = lvProfileData.getJSONArray("listeners");

                        for (int i = 0; i < lvListenersArray.length(); i++)
                        {
                            JSONObject lvListenerObject = lvListenersArray.getJSONObject(i);
                            JSONArray lvMediaTypesArray = lvListenerObject.getJSONArray("mediaTypes");

                            for (int j = 0; j < lvMediaTypesArray.length(); j++)
                            {
                                JSONObject lvMediaTypeObject = lvMediaTypesArray.getJSONObject(j);
                                // getInt throws when a listener or media type lacks "id" or
                                // "isActive". Entries added before that point stay in the list,
                                // and the rest of this "listeners" array is skipped.
                                ProfileActiveMedia lvProfileMedia = new ProfileActiveMedia(-1L, lvListenerObject.getInt("id"), lvMediaTypeObject.getInt("id"),
                                        lvMediaTypeObject.getInt("isActive"));
                                mediaTypes.add(lvProfileMedia);
                            }
                        }

                    }
                    catch (Exception lvEx)
                    {
                        // This message is logged for any failure in the block above, including a
                        // malformed entry, and not only when the key is absent.
                        log.debug("EXCEPTION: no listeners");
                    }

                    try
                    {
                        // The message texts overwrite their defaults only when the key holds a
                        // value getString accepts.
                        welcomeMessage = lvProfileData.getString("welcomeMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        waitMessage = lvProfileData.getString("waitMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        goodbyeMessage = lvProfileData.getString("goodbyeMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        chatbotTimeoutMessage = lvProfileData.getString("chatbotTimeoutMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        transferMessage = lvProfileData.getString("transferMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        dynamicWaitMessage = lvProfileData.getString("dynamicWaitMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        noServiceMessage = lvProfileData.getString("noServiceMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // The survey flag, question, template and thank-you text are gathered here
                        // and saved later as one ProfileSurvey for the new profile.
                        enableSurvey = lvProfileData.getInt("enableSurvey");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        surveyQuestion = lvProfileData.getString("surveyQuestion");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        surveyTemplate = lvProfileData.getInt("surveyTemplate");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        surveyThankYouMessage = lvProfileData.getString("surveyThankYouMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // enableEmail is passed twice: as outEmail to createProfile and again as
                        // the enable flag of the email account.
                        enableEmail = lvProfileData.getInt("enableEmail");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        enableSaveProcessedEmail = lvProfileData.getInt("enableSaveProcessedEmail");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        // The comfort message settings are saved with the chat settings, not with
                        // the email account.
                        enableComfortMessage = lvProfileData.getInt("enableComfortMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        comfortMessage = lvProfileData.getString("comfortMessage");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        comfortMessageTimeOut = lvProfileData.getInt("comfortMessageTimeOut");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // The auto-pushback values belong to the email account and are passed to
                        // its constructor.
                        enableAutoPushback = lvProfileData.getInt("enableAutoPushback");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        autoPushback4LoggedinUsers = lvProfileData.getInt("autoPushback4LoggedinUsers");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        autoPushbackInterval = lvProfileData.getInt("autoPushbackInterval");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // The email fields below map body keys to differently named variables:
                        // incoming* keys become the email username, password, host and port, and
                        // outgoing* keys become the SMTP ones.
                        emailAddress = lvProfileData.getString("emailAddress");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        emailAccountType = lvProfileData.getInt("emailAccountType");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        smtpOutbound = lvProfileData.getInt("smtpOutbound");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        enableReplyToHeader = lvProfileData.getInt("enableReplyToHeader");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        emailAddressOutbound = lvProfileData.getString("emailAddressOutbound");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        // The key "incomingUsername" fills emailUsername, and "incomingPassword"
                        // fills emailPassword on the next read.
                        emailUsername = lvProfileData.getString("incomingUsername");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        emailPassword = lvProfileData.getString("incomingPassword");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    // optLong never throws, and it returns the marker when the key is missing. So
                    // a later parameter without "incomingTokenId" resets a token id set by an
                    // earlier one, unlike the getter-based reads.
                    emailIncomingTokenId = lvProfileData.optLong("incomingTokenId", NULL_TOKEN_ID);

                    try
                    {
                        // The key "outgoingHost" fills smtpHost, and "outgoingPort" fills
                        // smtpPort, which defaults to 25.
                        smtpHost = lvProfileData.getString("outgoingHost");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        smtpPort = lvProfileData.getInt("outgoingPort");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        smtpUsername = lvProfileData.getString("outgoingUsername");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        smtpPassword = lvProfileData.getString("outgoingPassword");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    // Same reset behaviour as the incoming token: each parameter without
                    // "outgoingTokenId" puts the marker back.
                    emailOutgoingTokenId = lvProfileData.optLong("outgoingTokenId", NULL_TOKEN_ID);

                    try
                    {
                        // The key "incomingPort" fills inPort, which keeps its default of 110 when
                        // the key is absent.
                        inPort = lvProfileData.getInt("incomingPort");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        inHost = lvProfileData.getString("incomingHost");

                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // The auto-starvation values are read without range checks and go to
                        // createProfile as read.
                        ASenable = lvProfileData.getInt("ASenable");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        ASbackToQueueTimeInMinutesForChat = lvProfileData.getInt("ASbackToQueueTimeInMinutesForChat");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        ASbackToQueueTimeInMinutesForEmail = lvProfileData.getInt("ASbackToQueueTimeInMinutesForEmail");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        ASbackToQueueTimeInMinutesForSocial = lvProfileData.getInt("ASbackToQueueTimeInMinutesForSocial");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        AShistoricalAgeForAgentMatchInDays = lvProfileData.getInt("AShistoricalAgeForAgentMatchInDays");
                    }

                    catch (Exception lvEx)
                    {

                    }

                    /*
                     * Right Now Chat
                     */
                    try
                    {
                        // The rn_ chat settings are plain strings and an int flag, all passed to
                        // createProfile.
                        enableRNChat = lvProfileData.getInt("enableRNChat");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        rn_chat_endpoint = lvProfileData.getString("rn_chat_endpoint");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        rn_appId = lvProfileData.getString("rn_appId");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        rn_chat_username = lvProfileData.getString("rn_chat_username");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        rn_chat_password = lvProfileData.getString("rn_chat_password");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    /*
                     * Proactive Chat
                     */
                    try
                    {
                        // The proactive and preview chat settings below are read as individual
                        // keys, and each keeps its default on failure.
                        enableProactiveChat = lvProfileData.getInt("enableProactiveChat");
                    }

                    catch (Exception lvEx)
                    {

                    }
                    /*
                     * preview chat
                     */
                    try
                    {
                        enablePreviewChat = lvProfileData.getInt("enablePreviewChat");
                    }

                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        previewContactEditAllowed = lvProfileData.getInt("previewContactEditAllowed");
                    }

                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        previewAutoAccept = lvProfileData.getInt("previewAutoAccept");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        previewAutoEngage = lvProfileData.getInt("previewAutoEngage");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        autoEngageMessage = lvProfileData.getString("autoEngageMessage");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        consecutivePagesOnly = lvProfileData.getInt("consecutivePagesOnly");
                    }

                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        proactiveChatQuestion = lvProfileData.getString("proactiveChatQuestion");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // chatOfferCondition is stored as free text, and any string the body sends
                        // replaces the default.
                        chatOfferCondition = lvProfileData.getString("chatOfferCondition");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        proactiveChatTimeSpent = lvProfileData.getInt("proactiveChatTimeSpent");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        proactiveChatHoverDuration = lvProfileData.getInt("proactiveChatHoverDuration");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        proactiveChatNumberOfPages = lvProfileData.getInt("proactiveChatNumberOfPages");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        proactiveChatOfferTimeout = lvProfileData.getInt("proactiveChatOfferTimeout");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        proactiveChatNumberOfOffer = lvProfileData.getInt("proactiveChatNumberOfOffer");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        proactiveEstimatedWaitTime = lvProfileData.getInt("proactiveEstimatedWaitTime");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        // The requeue and transcript settings go to saveProfileChat in the order
                        // they are read here.
                        enableChatRequeue = lvProfileData.getInt("enableChatRequeue");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        chatRequeueIdleTime = lvProfileData.getInt("chatRequeueIdleTime");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        sendChatToCustomer = lvProfileData.getInt("sendChatToCustomer");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    /*
                     * Customer requested chat transcript
                     */
                    try
                    {
                        enableCustomerRequestChatTranscript = lvProfileData.getInt("enableCustomerRequestChatTranscript");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        sendChatEmailAddresses = lvProfileData.getString("sendChatEmailAddresses");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // emailRequired is a chat setting and is saved with saveProfileChat, not
                        // with the email account.
                        emailRequired = lvProfileData.getInt("emailRequired");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // The auto-close flag, idle timeout and both auto-close texts are saved
                        // together with the chat settings.
                        enableAutoClose = lvProfileData.getInt("enableAutoClose");
                    }

                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        customerIdleTimeout = lvProfileData.getInt("customerIdleTimeout");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        autoCloseWarnMessage = lvProfileData.getString("autoCloseWarnMessage");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        autoCloseMessage = lvProfileData.getString("autoCloseMessage");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    try
                    {
                        // The chatbot flag is passed to saveProfileChat just before the SMS
                        // settings.
                        enableChatBot = lvProfileData.getInt("enableChatBot");
                    }
                    catch (Exception lvEx)
                    {

                    }

                    // Mobile messages
                    try
                    {
                        // The SMS settings are the last keys read, and they are the last arguments
                        // of saveProfileChat.
                        smsEnabled = lvProfileData.getInt("smsEnabled");
                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        smsOptoutInstruction = lvProfileData.getString("smsOptoutInstruction");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        smsOptoutKeyword = lvProfileData.getString("smsOptoutKeyword");

                    }
                    catch (Exception lvEx)
                    {

                    }
                    try
                    {
                        smsOptoutFrequency = lvProfileData.getInt("smsOptoutFrequency");

                    }
                    catch (Exception lvEx)
                    {

                    }

                }
                catch (Exception lvEx)
                {
                    // Reached when the parameter name is not a JSON object, because every key read
                    // above has its own catch. The values gathered from earlier parameters are
                    // kept.
                    log.exception(lvEx, " EXCEPTION:");
                }
            }
        }
        // The JSONResponse carries the outcome; the HTTP status set at the end is 200 on every
        // path that gets that far.
        JSONResponse lvResponse = new JSONResponse();
        lvResponse.setMsgType(JSONResponse.MSG_CREATE_PROFILES);
        // outEmail is a copy of enableEmail taken after the loop, so it holds the value given by
        // the last parameter that carried the key.
        int outEmail = enableEmail;
        // Tenant access is checked against the tenantId from the body and the tenant name in the
        // URL. If the body has no tenantId, -1 is checked. An exception here is not caught in this
        // method, so nothing is created.
        TenantContext.get(getRequest()).checkTenantAccess(Long.valueOf(tenantId));
        TenantContext.get(getRequest()).checkTenantAccess(lvTenantName);
        Long profileId;
        // createProfile gets the profile-level settings and returns the new id, with -1 meaning it
        // could not create the profile.
        profileId = Profiles.createProfile(name, tenantId, period, groupId, mediaTypes, listOfAttributesJSON, externalId, avatarName, avatarUrl, ASenable,
                ASbackToQueueTimeInMinutesForChat, ASbackToQueueTimeInMinutesForSocial, ASbackToQueueTimeInMinutesForEmail, AShistoricalAgeForAgentMatchInDays,
                enableRNChat, rn_chat_endpoint, rn_appId, rn_chat_username, rn_chat_password, outEmail, emailStarvation, chatStarvation, socialStarvation,
                profileConsolesBaseURL, chatAutoAccept, emailAutoAccept, socialAutoAccept, chatTimeToAccept, emailTimeToAccept, socialTimeToAccept, enableEW4Email,
                enableEW4Chat, enableEW4Case);

        // On -1 nothing else is saved: no chat settings, survey, email account, user assists or
        // dispositions.
        if (profileId == -1L)
        {
            lvResponse.setStatus(JSONResponse.ERROR_CREATING_PROFILE);
        }
        else
        {
            // Chat settings are keyed by the new profileId and the tenantId from the body. The
            // response status depends only on createProfile, the email account save and the reload
            // below.
            Profiles.saveProfileChat(profileId, tenantId, waitMessage, welcomeMessage, goodbyeMessage, chatbotTimeoutMessage, transferMessage, dynamicWaitMessage,
                    noServiceMessage, enableProactiveChat, consecutivePagesOnly, chatOfferCondition, proactiveChatQuestion, proactiveChatTimeSpent,
                    proactiveChatHoverDuration, proactiveChatNumberOfPages, proactiveChatOfferTimeout, proactiveChatNumberOfOffer, proactiveEstimatedWaitTime,
                    enableChatRequeue, chatRequeueIdleTime, sendChatToCustomer, enableCustomerRequestChatTranscript, sendChatEmailAddresses, enablePreviewChat,
                    previewContactEditAllowed, previewAutoAccept, previewAutoEngage, autoEngageMessage, emailRequired, enableComfortMessage, comfortMessage,
                    comfortMessageTimeOut, enableAutoClose, customerIdleTimeout, autoCloseWarnMessage, autoCloseMessage, enableChatBot, smsEnabled,
                    smsOptoutInstruction, smsOptoutKeyword, smsOptoutFrequency);

            // The survey is saved for the new profile and tenant, with the template left at -1
            // when the body gave none.
            ProfileSurvey profileSurvey = new ProfileSurvey(tenantId, profileId, surveyTemplate, surveyQuestion, surveyThankYouMessage, enableSurvey);
            Profiles.saveProfileSurvey(profileSurvey);

            // Each email account gets a fresh random UUID string as its first argument, and the
            // tenantId is passed boxed as a Long.
            ProfileEmailAccount emailAccount = new ProfileEmailAccount(UUID.randomUUID().toString(), profileId, Long.valueOf(tenantId), emailAccountType, inHost,
                    inPort, emailUsername, emailPassword, smtpHost, smtpPort, smtpUsername, smtpPassword, emailAddress, enableEmail, enableSaveProcessedEmail,
                    enableAutoPushback, autoPushback4LoggedinUsers, autoPushbackInterval, smtpOutbound, enableReplyToHeader, emailAddressOutbound);
            // The marker becomes null, so a body without the token key saves no token id, while
            // any other number is stored as given.
            emailAccount.setIncomingTokenId(emailIncomingTokenId != NULL_TOKEN_ID ? Long.valueOf(emailIncomingTokenId) : null);
            emailAccount.setOutgoingTokenId(emailOutgoingTokenId != NULL_TOKEN_ID ? Long.valueOf(emailOutgoingTokenId) : null);
            // The boolean result of the account save is one of the two conditions for a success
            // response below.
            boolean status = ProfileEmailAccountManager.saveEmailAccount(emailAccount);

            // The profile is reloaded by the decoded URL tenant name and the profile name from the
            // body, not by profileId. If that pair does not find the new profile, the answer is
            // ERROR_CREATING_PROFILE even though the profile, chat settings, survey and account
            // were already saved.
            Profile lvProfile = Profiles.getProfile(lvTenantName, name);
            if (lvProfile != null && status)
            {
                // User assists and dispositions are written first and then read back, so the
                // returned profile shows what was stored rather than what was sent.
                UserAssistanceManager.addUserAssists(tenantId, lvProfile.getId(), lvListOfAssist);
                lvProfile.setListOfProfiles(UserAssistanceManager.getUserAssists(tenantId, lvProfile.getId()));
                Profiles.addProfileDispositions(lvProfile.getId(), dispositions);
                lvProfile.setDispositions(Profiles.getProfileDispositions(lvProfile.getId()));

                // On success the payload is an array with exactly one element, the reloaded
                // profile as JSON.
                JSONArray lvArrayOfProfiles = new JSONArray();
                lvArrayOfProfiles.put(lvProfile.toJSON());
                lvResponse.setmJSArray(lvArrayOfProfiles);
                lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
            }
            else
            {
                // Reached when the reload found nothing or the email account save returned false.
                lvResponse.setStatus(JSONResponse.ERROR_CREATING_PROFILE);
            }
        }
        // HTTP 200 is sent whether or not creation succeeded; clients must read the status inside
        // the JSONResponse. A failed tenant access check never gets here, because its exception
        // leaves the method.
        getResponse().setStatus(Status.SUCCESS_OK);

        Representation rep = new JsonRepresentation(lvResponse.toJSON());
        getResponse().setEntity(rep);
        // The same representation is both set as the response entity and returned, so Restlet
        // sends this one body.
        return rep;
    }
}
