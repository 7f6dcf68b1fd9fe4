/*
 * Holds the console base URLs and survey settings for one tenant and profile name, read on demand
 * from the database. Init reads consolesBaseURL and minonixConsoles from the tenant row in the
 * main database, then profileConsolesBaseURL from the tenant's own database for the matching live
 * profile. LoadSurveyParameters separately fills the survey template fields from that profile's
 * survey row. Neither load needs the other, and a query that fails or finds no row leaves the
 * constructor's sentinel values in place. getBaseUrl turns whatever Init loaded into one URL.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolesURL
{
	private static final Logger	LOGGER								= LoggerFactory.getLogger( ConsolesURL.class);

	private String				tenantName ;
	private String				profileName ;
	private String				consolesBaseURL ;
	private String				profileConsolesBaseURL ;
	/**
	 * Read from the tenants row by Init; stays 0 if that row is missing or the query fails.
	 */
	private int					minonixConsoles ;

	private Long				tenantId ;
	private Long				profileId ;
	/**
	 * Set only by LoadSurveyParameters; stays -1 until a live survey row is found.
	 */
	private Long				five9ProfileId ;
	private int					templateId ;
	private String				templateQuestion ;
	private String				templateThankyouMessage ;


	
	/**
	 * Dumps every field; the trace logs at the end of Init and LoadSurveyParameters use it to show
	 * the loaded state.
	 */
	@Override
	public String toString ()
	{
		final StringBuilder	builder	= new StringBuilder () ;

		builder.append ( "ConsolesURL [tenantName=" ).append ( tenantName ) ;
		builder.append ( ", profileName=" ).append ( profileName ) ;
		builder.append ( ", consolesBaseURL=" ).append ( consolesBaseURL ) ;
		builder.append ( ", profileConsolesBaseURL=" ).append ( profileConsolesBaseURL ) ;
		builder.append ( ", minonixConsoles=" ).append ( minonixConsoles ) ;
		builder.append ( ", tenantId=" ).append ( tenantId ) ;
		builder.append ( ", profileId=" ).append ( profileId ) ;
		builder.append ( ", five9ProfileId=" ).append ( five9ProfileId ) ;
		builder.append ( ", templateId=" ).append ( templateId ) ;
		builder.append ( ", templateQuestion=" ).append ( templateQuestion ) ;
		builder.append ( ", templateThankyouMessage=" ).append ( templateThankyouMessage ) ;
		builder.append ( "]" ) ;

		return builder.toString () ;
	}



	/**
	 * Every other field starts at a sentinel: 0 for minonixConsoles, empty strings for URLs and
	 * texts, -1 for ids and templateId, so callers can tell "not loaded" from a loaded row.
	 */
	public ConsolesURL( String pTenant, String pProfile, Long pId )
	{
		this.tenantName = pTenant ;
		this.profileName = pProfile ;
		this.tenantId = pId ;
		
		this.minonixConsoles = 0 ;
		this.consolesBaseURL = "" ;
		this.profileConsolesBaseURL = "" ;

		this.profileId = -1L ;
		this.five9ProfileId = -1L ;
		this.templateId = -1 ;
		this.templateQuestion = "" ;
		this.templateThankyouMessage = "" ;
	}

		

	/**
	 * Runs two separate reads, each with its own connection and catch, so a failure in the first
	 * still lets the second run. Only tenantId and profileName need to be set beforehand.
	 */
	public void Init()
	{
		LOGGER.trace ( "ConsolesURL:Init() From Database tenant[{}:{}] profileName[{}]"
						,tenantName
						,tenantId
						,profileName ) ;		

		ODBCAccess odbc ;
		try
		{
			// The tenants table is read from the main database; the finally block closes this
			// connection even when the query throws.
			odbc = ODBCAccessFactory.createSccMain () ;
			try
			{
					
			String lvSQLStatement = "SELECT tenants.consolesBaseURL, tenants.minonixConsoles FROM tenants WHERE tenants.id = ?" ;
			odbc.CreatePrepareStatement ( lvSQLStatement ) ;
			odbc.SetField ( 1, this.tenantId ) ;
			ResultSet	rc = odbc.Select () ;
			// With no tenant row, consolesBaseURL stays "" and getBaseUrl falls back to the
			// built-in default.
			if ( rc.next () )
			{
				// getString returns null for a SQL NULL column, which is why getBaseUrl checks for
				// null as well as for empty.
				this.consolesBaseURL = rc.getString ( "consolesBaseURL" ) ;
				this.minonixConsoles = rc.getInt ( "minonixConsoles" ) ;
			}}
			finally { if ( odbc != null ) odbc.close () ; }
		}
		catch ( SQLException e ) 
		{
			LOGGER.error( "EXCEPTION: ConsolesURL:Init", e ) ;
		}
		
		try
		{
			
			// Profiles live in the tenant's own database, so that connection is chosen by
			// tenantId.
			odbc = ODBCAccessFactory.createSccCustomer (this.tenantId) ;
			try
			{
			
			// deletionTime = 0 limits the match to profiles that have not been deleted.
			String lvSQLStatement = "SELECT profiles.profileConsolesBaseURL FROM profiles WHERE profiles.tenantId = ? AND (profiles.name=?) AND (profiles.deletionTime = 0)" ;
			odbc.CreatePrepareStatement ( lvSQLStatement ) ;
			odbc.SetField ( 1, this.tenantId ) ;
			odbc.SetField ( 2, this.profileName ) ;
			ResultSet	rc = odbc.Select () ;
			// If several live profiles share the name, only the first row returned is used.
			if ( rc.next () )
			{
				this.profileConsolesBaseURL = rc.getString ( "profileConsolesBaseURL") ;
			}	}
			finally { if ( odbc != null ) odbc.close () ; }
		}
		catch ( SQLException e ) 
		{
			LOGGER.error( "EXCEPTION: ConsolesURL:Init", e ) ;
		}
		
		LOGGER.trace ( "Init() instance:  {}"
						,this ) ;		
 	}
	
	
	
	
	/**
	 * Independent of Init: it uses only tenantId and profileName and touches only the survey
	 * fields.
	 */
	public void LoadSurveyParameters()
	{
		LOGGER.trace ( "tenantName[{}], tenantId[{}], profileName[{}]"
						,tenantName
						,tenantId
						,profileName ) ;
		
		
		ODBCAccess odbc ;
		try
		{
			odbc = ODBCAccessFactory.createSccCustomer (this.tenantId) ;
			try
			{
			
			// Check if the profile already has a survey design associated.
			// If it does, assign the relevant parameters
			
			String lvSQLStatement = "SELECT profileId, templateId, templateQuestion, templateThankyouMessage, five9ProfileId"
									+ " FROM profilesurvey"
									+ " JOIN profiles ON profilesurvey.profileId = profiles.id"
									+ " WHERE profiles.tenantId=? AND profiles.name=? AND profilesurvey.deletionTime=0" ;
			odbc.CreatePrepareStatement ( lvSQLStatement ) ;
			odbc.SetField ( 1, this.tenantId ) ;
			odbc.SetField ( 2, this.profileName ) ;

			ResultSet	rc = odbc.Select () ;
			// With no live survey row, profileId and five9ProfileId stay -1, templateId stays -1
			// and both texts stay "".
			if ( rc.next () )
			{
				this.profileId = rc.getLong ( "profileId" ) ;
				this.five9ProfileId = rc.getLong ( "five9ProfileId" ) ;
				// getInt returns 0 for a SQL NULL, so a loaded row with no template gives 0 rather
				// than the -1 sentinel.
				this.templateId = rc.getInt ( "templateId" ) ;
				this.templateQuestion = rc.getString ( "templateQuestion" ) ;
				this.templateThankyouMessage = rc.getString ( "templateThankyouMessage") ;
			}}
			finally { if ( odbc != null ) odbc.close () ; }
		}
		catch ( SQLException e ) 
		{
			LOGGER.error( "EXCEPTION: ConsolesURL:LoadSurveyParamestes", e ) ;
		}		
		
		LOGGER.trace ( "ConsolesURL instance:  {}"
						,this ) ;		
	}
	


	/**
	 * Used only when neither the tenant URL nor the profile URL holds text.
	 */
	private	String	defaultConsolesBaseURL	=	"https://app.consoles.example" ;
	/**
	 * Applies the precedence profile URL, then tenant URL, then default. For example, tenant "a"
	 * with profile "" gives "a", tenant "a" with profile "b" gives "b", and both null or "" gives
	 * the default.
	 */
	public String getBaseUrl()
	{
		String lvBaseUrl = defaultConsolesBaseURL ;
		if ( consolesBaseURL != null && consolesBaseURL.length() > 0 )
			lvBaseUrl = consolesBaseURL ;
		if ( profileConsolesBaseURL != null && profileConsolesBaseURL.length() > 0 )
			lvBaseUrl = profileConsolesBaseURL ;
		
		return lvBaseUrl ;
	}



	public String getTenantName() {
		return tenantName;
	}



	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}



	public String getProfileName() {
		return profileName;
	}



	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}



	public String getConsolesBaseURL() {
		return consolesBaseURL;
	}



	public void setConsolesBaseURL(String consolesBaseURL) {
		this.consolesBaseURL = consolesBaseURL;
	}



	public String getProfileConsolesBaseURL() {
		return profileConsolesBaseURL;
	}



	public void setProfileConsolesBaseURL(String profileConsolesBaseURL) {
		this.profileConsolesBaseURL = profileConsolesBaseURL;
	}



	public int getMinonixConsoles() {
		return minonixConsoles;
	}



	public void setMinonixConsoles(int minonixConsoles) {
		this.minonixConsoles = minonixConsoles;
	}



	public Long getProfileId() {
		return profileId;
	}



	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}



	public Long getFive9ProfileId() {
		return five9ProfileId;
	}



	public void setFive9ProfileId(Long five9ProfileId) {
		this.five9ProfileId = five9ProfileId;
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



	
}
