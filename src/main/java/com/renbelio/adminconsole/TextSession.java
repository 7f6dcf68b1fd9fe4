/*
 * Holds one text session's identity, tenant, profile, group, display settings and optional survey
 * settings, and turns them into a JSON message. The constructor always leaves the survey empty;
 * only loadSurveyData fills it, by resolving the tenant name and profile name through Tenants and
 * Profiles. toJSON includes the survey fields only after that call has succeeded. Otherwise it
 * reports the survey as disabled.
 */
package com.renbelio.adminconsole;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextSession {
	private final static Logger LOGGER = LoggerFactory.getLogger(TextSession.class);

	
	/**
	 * The three values are the codes stored in sessionType. Callers pass them as the sessionType
	 * constructor argument.
	 */
	public static int		 	CHAT_SESSION	 =1;
	public static int			EMAIL_SESSION	 =2;
	public static int			SURVEY_SESSION = 3;

	private Long				sessionId;	
	private int				sessionType; // 1 = Chat, 2 = EMAIL, 3 = Survey
	/**
	 * The TextSessionManager callers pass whole seconds since the epoch, computed as
	 * System.currentTimeMillis() / 1000.
	 */
	private Long				creationTime; // EPOCH timestamp
	private String				parameters;
	
	private String				tenant;
	private String				profileName;
	private Long				tenantId;
    private Long                groupId;
    /**
     * This stays null until loadSurveyData finds both the tenant and the profile. It also stays
     * null if Profiles.getProfileSurvey returns null.
     */
    ProfileSurvey               survey;
    private String              theme;
    private String              css;
    /**
     * This is sent as msgType in every toJSON result.
     */
    private static int MSG_GET_SESSION_INFORMATION=19000;
    private boolean visual;

    public TextSession(Long sessionId, Long creationDate, String parameters, String tenant, String profileName, Long tenantId, int sessionType, String theme, String css,Long groupId,boolean visual){
		this.sessionId 		= sessionId;
		this.sessionType 	= sessionType;
		this.creationTime	= creationDate;
		this.parameters 	= parameters;
		this.tenant 		= tenant;
		this.profileName 	= profileName;
		this.tenantId 		= tenantId;
        this.css = css;
        this.theme = theme;
        this.survey = null;
        this.groupId = groupId;
        this.visual = visual;
    }

    /**
     * Builds the session message from the fields. It leaves out creationTime, theme and css. The
     * tenantId key comes only from the survey, not from this.tenantId. Any exception while
     * building gives null instead of a partial object, so callers must handle null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonobj = new JSONObject();

            jsonobj.put("tenant", this.tenant);
            jsonobj.put("profileName", this.profileName);
            jsonobj.put("sessionId", this.sessionId);
            jsonobj.put("sessionType", this.sessionType);
            jsonobj.put("parameters", this.parameters);
            jsonobj.put("groupId", this.groupId);
            jsonobj.put("visual",this.visual);

            // The profileId, templateId and question keys appear only when loadSurveyData has set
            // survey. Without a survey, enableSurvey is sent as 0 so the key is always present.
            if (this.survey != null) {
                jsonobj.put("profileId", this.survey.getProfileId());
                jsonobj.put("tenantId", this.survey.getTenantId());
                jsonobj.put("templateId", this.survey.getTemplateId());
                jsonobj.put("templateThankyouMessage", this.survey.getTemplateThankyouMessage());
                jsonobj.put("templateQuestion", this.survey.getTemplateQuestion());
                jsonobj.put("enableSurvey", this.survey.getEnableSurvey());
            } else {
                jsonobj.put("enableSurvey", 0);
            }

            jsonobj.put("msgType", MSG_GET_SESSION_INFORMATION);

            return jsonobj;
        }catch(Exception e){
            return null;
        }
    }
    public Long getGroupId() { return this.groupId; }
    public String getTheme() { return this.theme; }
	public String getCss() { return this.css; }

    public Long getTenantId() { return this.tenantId; }
    public int getSessionType() { return this.sessionType; }
    
    public void setTenantId(Long tenantId){ this.tenantId=tenantId; }
	public String getTenant(){ return this.tenant; }
	public void	  setTenant(String tenant) { this.tenant=tenant; }
	public boolean getVisual() { return this.visual; }
	public void setVisual(boolean visual){this.visual=visual;}


	public String getProfileName(){ return this.profileName; }
	public void setProfileName(String profileName){ this.profileName=profileName; }
	
	public Long		getSessionId(){ return this.sessionId; }
	public void     setSessionId(Long sessionId) { this.sessionId = sessionId; }

	public Long		getCreationTime(){ return this.creationTime; }
	public void	    setCreationTime(Long creationTime) { this.creationTime=creationTime;	}
	
	public String	getParameters(){ return this.parameters; }
	public void		setParameters(String parameters) { this.parameters=parameters; }

    /**
     * Resolves the ids again from the tenant and profileName strings and ignores the stored
     * tenantId. An unknown tenant or profile, or any exception, is logged and leaves survey as it
     * was.
     */
    public void loadSurveyData() {
	    try {
            Long tenantId = Tenants.getTenantId(tenant);
            // The lookups report "not found" as either null or -1, so both are checked.
            if (tenantId == null || tenantId == -1L) {
                TextSession.LOGGER.error("Unknown Tenant name [{}]", tenant);
                return;
            }
            Long profileId = Profiles.getProfileId(profileName, tenantId);
            if (profileId == null || profileId == -1L) {
                TextSession.LOGGER.error("Unknown Profile name [{}]", profileName);
                return;
            }

            LOGGER.debug("tenantId[{}], profileId[{}]", tenantId, profileId);

            this.survey = Profiles.getProfileSurvey(tenantId, profileId);
        }catch(Exception e){
	        TextSession.LOGGER.error("Unexpected exception", e);
        }
    }

}
