/*
 * Holds one named word cloud for a tenant. It parses a pipe-separated list of text:weight pairs
 * into ConversationTopicWord items and turns them into JSON with id, tenantId, name and a cloud
 * array.
 */
package com.renbelio.adminconsole;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationCloud
{
	private static final Logger			LOGGER			= LoggerFactory
																.getLogger ( ConversationCloud.class ) ;

	String								name ;
	Long								id ;
	Long								tenantId ;
	List<ConversationTopicWord>	listOfWords		= new LinkedList<ConversationTopicWord> () ;

	/**
	 * For example, "price:0.8|delay:0.3" adds two words. An item without exactly one colon is
	 * skipped, and a bad weight throws; that exception is caught and stops the parse, keeping only
	 * words added before it. Words are appended, so repeated calls add to the existing list.
	 */
	public void createCloud ( String pCluster )
	{

		if ( pCluster == null )
			return ;

		try
		{
			String[] lvWords = pCluster.split ( "\\|" ) ;

			for ( String lvWord : lvWords )
			{
				String[] lvClusterItem = lvWord.split ( ":" ) ;
				if ( lvClusterItem != null && lvClusterItem.length == 2 )
				{
					ConversationTopicWord lvCloudWord = new ConversationTopicWord () ;
					lvCloudWord.setText ( lvClusterItem [ 0 ] ) ;

					lvCloudWord.setWeight ( Float.parseFloat ( lvClusterItem [ 1 ] ) ) ;

					listOfWords.add ( lvCloudWord ) ;
				}
			}
		}
		catch ( Exception ex )
		{
			LOGGER.error ( "EXCEPTION: createCloud", ex ) ;
		}
	}

	public String getName ()
	{
		return name ;
	}

	public void setName ( String name )
	{
		this.name = name ;
	}

	public Long getId ()
	{
		return id ;
	}

	public void setId ( Long id )
	{
		this.id = id ;
	}

	public Long getTenantId ()
	{
		return tenantId ;
	}

	public void setTenantId ( Long tenantId )
	{
		this.tenantId = tenantId ;
	}

	/**
	 * Returns null after logging if building fails. Under org.json, putting a null id, tenantId or
	 * name leaves that key out of the result.
	 */
	public JSONObject toJSON ()
	{
		try
		{
			JSONArray lvCloud = new JSONArray () ;

			for ( ConversationTopicWord lvElement : listOfWords )
			{
				lvCloud.put ( lvElement.toJSON () ) ;
			}

			JSONObject lvJSON = new JSONObject () ;
			lvJSON.put ( "id", id ) ;
			lvJSON.put ( "tenantId", tenantId ) ;
			lvJSON.put ( "name", name ) ;
			lvJSON.put ( "cloud", lvCloud ) ;

			return lvJSON ;
		}
		catch ( Exception lvE )
		{
			LOGGER.error ( "Exception toJSON", lvE ) ;
			return null ;
		}
	}
}
