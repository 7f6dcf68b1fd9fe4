/*
 * Persists and reads per-tenant user notifications in the usernotifications table through static
 * methods that each open a tenant connection, bind parameters by position, run one statement and
 * disconnect in a finally block. Deletion is soft: deletionTime gets epoch seconds, and both
 * readers return only rows whose deletionTime is 0. Expiry is a 0/1 flag that UpdateNotification
 * resets to 0 and getListOfExpiredNotification sets to 1, through MarkNotificationsAsExpired, for
 * each due row it returns.
 */
package com.minonix.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class UserNotificationManager
{
	/**
	 * Returns false on a null notification, no connection, an exception or a non-positive
	 * InsertUpdate count; the debug line dereferences the due date, so it must be non-null.
	 */
	public static boolean AddNotification(Long tenantId,  UserNotification notification)
	{

		if (notification == null)
			return false;

		LoggerI logger = Log4jImp.getInstance();
		// ------------------------
		logger.debug("AddNotification::  id[%s] itemId[%s] due date[%s]", notification.getId(),notification.getItemId(), notification.getDueDate().toString());

		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbManager == null)
		{
			return false;
		}

		try
		{
			// The eight placeholders are bound in column order, with tenantId taken from the
			// parameter rather than the notification.
			dbManager.CreatePrepareStatement("INSERT into usernotifications (id,subject,itemId,dueDate,creationTime,userId,expired,tenantId)" + " VALUES (?,?,?,?,?,?,?,?)");
			dbManager.SetField(1, notification.getId());
			dbManager.SetField(2, notification.getSubject());
			dbManager.SetField(3, notification.getItemId());
			dbManager.SetField(4, notification.getDueDate());
			dbManager.SetField(5, notification.getCreationTime());
			dbManager.SetField(6, notification.getUserId());
			dbManager.SetField(7, notification.getExpired());
			dbManager.SetField(8, tenantId);

			// A count of zero or less means no row was written and is reported as false; the
			// finally block still disconnects.
			int result = dbManager.InsertUpdate();

			logger.debug("AddNotification:: added notification [%s] result[%d] ", notification.getId(), result);

			if (result <= 0)
			{
				return false;
			}
		} catch (Exception e)
		{
			logger.exception(e, "AddNotification:: EXCEPTION INSERT");
			return false;
		} finally
		{
			dbManager.Disconnect();
		}

		return true;
	}
	/**
	 * Matches by id alone, changes only subject and dueDate, and forces expired back to 0 so the
	 * new due date can be reported again; other columns keep their stored values.
	 */
	public static boolean UpdateNotification(Long tenantId,  UserNotification notification)
	{

		if (notification == null)
			return false;

		LoggerI logger = Log4jImp.getInstance();
		// ------------------------
		logger.debug("UpdateNotification::  id[%s] itemId[%s] due date[%s]", notification.getId(),notification.getItemId(), notification.getDueDate().toString());

		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbManager == null)
		{
			return false;
		}

		try
		{
			dbManager.CreatePrepareStatement(" UPDATE usernotifications SET "
					+ " subject = ?,dueDate =?, expired = 0 "
					+ " WHERE id = ? ");
			
			dbManager.SetField(1, notification.getSubject());
			dbManager.SetField(2, notification.getDueDate());
			dbManager.SetField(3, notification.getId());

			int result = dbManager.InsertUpdate();

			logger.debug("UpdateNotification::  notification [%s] result[%d] ", notification.getId(), result);

			if (result <= 0)
			{
				return false;
			}
		} catch (Exception e)
		{
			logger.exception(e, "UpdateNotification:: EXCEPTION UPDATE");
			return false;
		} finally
		{
			dbManager.Disconnect();
		}

		return true;
	}
	/**
	 * Sets expired to 1 for one id; it returns nothing, so an exception is only logged and the row
	 * count is ignored.
	 */
	public static void MarkNotificationsAsExpired(Long tenantId,  String notificationId)
	{

		if (notificationId == null)
			return ;

		LoggerI logger = Log4jImp.getInstance();
		// ------------------------
		logger.debug("MarkNotificationsAsExpired::  notification [%s]", notificationId);

		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbManager == null)
		{
			return ;
		}

		try
		{
			dbManager.CreatePrepareStatement(" UPDATE usernotifications SET "
					+ " expired = 1  "
					+ " WHERE id = ? ");
			
			dbManager.SetField(1, notificationId);

			dbManager.InsertUpdate();

		} catch (Exception e)
		{
			logger.exception(e, "MarkNotificationsAsExpired:: EXCEPTION UPDATE");
			return ;
		} finally
		{
			dbManager.Disconnect();
		}

	}
	
	/**
	 * Soft-deletes by stamping deletionTime rather than removing the row, so the readers stop
	 * returning it.
	 */
	public static boolean DeleteNotification(Long tenantId, String id)
	{

		if (id == null)
			return false;

		LoggerI logger = Log4jImp.getInstance();
		// ------------------------
		logger.debug("DeleteNotification::  id[%s] ", id);

		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (dbManager == null)
		{
			return false;
		}

		try
		{
			dbManager.CreatePrepareStatement("UPDATE usernotifications SET deletionTime = ? WHERE id = ? ");
						
			// Integer division truncates milliseconds to seconds, e.g. 5,999 ms becomes 5.
			dbManager.SetField(1, System.currentTimeMillis()/1000);
			dbManager.SetField(2, id);

			int result = dbManager.InsertUpdate();

			logger.debug("DeleteNotification::  notification [%s] result[%d] ", id, result);

			if (result <= 0)
			{
				return false;
			}
		} catch (Exception e)
		{
			logger.exception(e, "DeleteNotification:: EXCEPTION INSERT");
			return false;
		} finally
		{
			dbManager.Disconnect();
		}

		return true;
	}

	/**
	 * Returns up to 50 undeleted notifications oldest first, expired or not; null means a null
	 * user, no connection or a query failure, while an empty list means no rows.
	 */
	public static List<UserNotification> getUserNotifications(Long tenantId, Long i_userId)
	{
		if (i_userId == null)
		{
			return null;
		}

		LoggerI logger = Log4jImp.getInstance();
		// -----------------------------------
		logger.debug("getUserNotifications::  userId[%s]", i_userId.toString());

		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (dbManager == null)
		{
			return null;
		}

		try
		{
			// the query returns at most 50 notifications
			dbManager.CreatePrepareStatement("  SELECT id,subject,itemId,dueDate,creationTime,expired" 
					+ "   FROM usernotifications"
					+ "   WHERE tenantId = ? AND userId = ? AND deletionTime = 0"
					+ "   ORDER by creationTime LIMIT 50");
			
			dbManager.SetField(1, tenantId);
			dbManager.SetField(2, i_userId);

			ResultSet results = dbManager.Select();
			UserNotification note = null;
			List<UserNotification> list = new LinkedList<UserNotification>();
			while (results.next())
			{
				// userId is not selected, so each note gets the i_userId argument, and its item
				// stays unset.
				note = new UserNotification(results.getString("id"),i_userId, results.getString("subject"),results.getString("itemId"),results.getLong("dueDate"),results.getLong("creationTime"),results.getInt("expired"));
				
				list.add(note);

			}

			logger.debug("getUserNotifications:: for [%s] total[%d] ", i_userId, list.size());

			return list;

		} catch (Exception e)
		{
			logger.exception(e, "getUserNotifications:: EXCEPTION INSERT");
			return null;
		} finally
		{
			dbManager.Disconnect();
		}
	}

	
	
	/**
	 * Finds the user's undeleted notifications whose dueDate in epoch seconds has passed and whose
	 * expired flag is still 0, up to 200 oldest first.
	 */
	public static JSONArray getListOfExpiredNotification(Long tenantId, Long i_userId)
	{
		if (tenantId == null || i_userId == null)
			return null;

		LoggerI logger = Log4jImp.getInstance();
		// -----------------------------------
		logger.debug("getListOfExpiredNotification::  tenantId[%s] userId [%s]", tenantId.toString(), i_userId.toString());

		ODBCAccess dbManager = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (dbManager == null)
			return null;

		try
		{
			dbManager.CreatePrepareStatement("  SELECT id,subject,itemId,dueDate,creationTime,expired,userId" 
					+ "   FROM usernotifications"
					+ "   WHERE tenantId = ? AND userId = ? AND deletionTime = 0"
					+ "   AND expired = 0 AND dueDate < ?"
					+ "   ORDER by creationTime LIMIT 200");
			
			dbManager.SetField(1, tenantId);
			dbManager.SetField(2, i_userId);
			// The strict comparison means a due date equal to the current second is not yet
			// returned.
			dbManager.SetField(3, System.currentTimeMillis()/1000);

			ResultSet results = dbManager.Select();
			UserNotification note = null;
			JSONArray list = new JSONArray();
			while (results.next())
			{
				// Built with expired 1 so the JSON already shows the flag that is set just after.
				note = new UserNotification(results.getString("id"),results.getLong("userId"), results.getString("subject"),results.getString("itemId"),results.getLong("dueDate"),results.getLong("creationTime"),1);
				
				// Each row is flagged through a separate write connection while this result set is
				// still open; if flagging fails it is only logged, so that row can be returned
				// again on a later call.
				list.put( note.toJSON());
				
				// mark each fetched notification as expired so it is not returned again
				MarkNotificationsAsExpired(tenantId,note.getId());
			}

			logger.debug("getListOfExpiredNotification:: tenantId [%s] total[%d] ", tenantId.toString(), list.length());

			return list;

		} catch (Exception e)
		{
			logger.exception(e, "getListOfExpiredNotification:: EXCEPTION SELECT");
			return null;
		} finally
		{
			dbManager.Disconnect();
		}
	}
}
