/*
 * Mutable holder pairing a tenant and profile with a survey template's id, question text,
 * thank-you message and an int enable value; the constructor fills every field, and each getter
 * and setter pair reads or replaces one field with no checks.
 */
package com.renbelio.adminconsole;

public class ProfileSurvey
{	
	private long tenantId;
	private long profileId;
	private int templateId;
    private String templateQuestion;
    private String templateThankyouMessage;
    /**
     * Any int is accepted, since nothing here limits its range.
     */
    private int enableSurvey;

	/**
	 * Strings are stored as given, null included, and zero or negative ids are accepted because no
	 * argument is validated.
	 */
	public ProfileSurvey(final long tenantId,final long profileId,int templateId,final String templateQuestion, final String templateThankyouMessage, int enableSurvey) 
	{
		this.tenantId = tenantId;
		this.profileId = profileId;
		this.templateId = templateId;
		this.templateQuestion = templateQuestion;
		this.templateThankyouMessage = templateThankyouMessage;
		this.enableSurvey = enableSurvey;
	}
	
	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public String getTemplateQuestion() {
		return templateQuestion;
	}

	public void setTemplateQuestion(String templateQuestion) {
		this.templateQuestion = templateQuestion;
	}

	public String getTemplateThankyouMessage() {
		return templateThankyouMessage;
	}

	public void setTemplateThankyouMessage(String templateThankyouMessage) {
		this.templateThankyouMessage = templateThankyouMessage;
	}

	public int getEnableSurvey() {
		return enableSurvey;
	}

	/**
	 * Replaces the value as is, with no range check.
	 */
	public void setEnableSurvey(int enableSurvey) {
		this.enableSurvey = enableSurvey;
	}
}
