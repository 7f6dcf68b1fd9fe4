/*
 * Reads and writes a tenant's business-hours configuration, which is spread over three tables:
 * messages, settings and schedules. Each table is keyed by tenantId and a profileId that is NULL
 * for the tenant-wide record. Callers pass -1 as the profileId to mean that NULL row, and every
 * query turns it into a boolean flag so one statement can match either the NULL row or a specific
 * profile. get joins messages with settings and then lists the schedules. createUpdate upserts
 * messages and settings and then inserts, updates or deletes each schedule in one transaction, and
 * delete removes the rows of all three tables in one transaction.
 */
package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.renbelio.adminconsole.context.TenantContext;
import com.re.common.ODBCAccess;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods, and each public method gets its own ODBCAccess for the tenant from
 * ODBCAccessFactory, so calls share nothing but the logger.
 */
public class BusinessHoursDetails {
		
	private final static Logger LOGGER = LoggerFactory.getLogger(BusinessHoursDetails.class);

    /**
     * Builds a BusinessHoursDetail for the tenant and profile, or returns null if an SQLException
     * occurs. profileId must not be null, since comparing it with -1 unboxes it. When no joined
     * messages/settings row matches, the detail keeps its default values and still carries the
     * schedule list, which may be empty.
     */
    public static BusinessHoursDetail get(Long tenantId, Long profileId) {
		boolean nullProfileId = (profileId == -1);
		// When profileId is -1 the query targets the tenant-wide row, whose profileId is NULL. SQL
		// '=' never matches NULL, so the flag is bound twice to pick either the IS NULL branch or
		// the equality branch. In the join, a true flag picks the tenant-wide settings row.
		final String SELECT_QUERY = "SELECT bhm.tenantId, bhm.profileId, bhm.weekdayAfterHoursMessage, bhm.weekdayEnableAfterHoursEmail, bhm.specialAfterHoursMessage, bhm.specialEnableAfterHoursEmail, bhs.useGlobalWeekdaySettings, bhs.useGlobalWeekdayMessage, bhs.useGlobalSpecialSettings, bhs.useGlobalSpecialMessage, bhs.allDay, bhs.timeZone FROM businesshoursmessages bhm INNER JOIN businesshourssettings bhs ON bhs.tenantId = bhm.tenantId AND (? AND bhs.profileId IS NULL OR bhs.profileId = bhm.profileId) WHERE bhm.tenantId = ? AND ((? AND bhm.profileId IS NULL) OR (NOT ? AND bhm.profileId = ?))";
		final String SELECT_QUERY_SCHEDULES = "SELECT id, scheduleType, dayOfWeek, fromDate, toDate, fromTime, toTime, timeZone FROM businesshoursschedules WHERE tenantId = ? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";
		BusinessHoursDetail businessHoursDetail = null;
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			businessHoursDetail = new BusinessHoursDetail();
			odbcAccess.CreatePrepareStatement(SELECT_QUERY);
			// Binding example: profileId 7 binds (false, tenantId, false, false, 7), so the WHERE
			// clause reduces to bhm.profileId = 7. profileId -1 binds (true, tenantId, true, true,
			// -1), which reduces it to bhm.profileId IS NULL, and the -1 is never compared.
			odbcAccess.SetField(1, nullProfileId);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, nullProfileId);
			odbcAccess.SetField(4, nullProfileId);
			odbcAccess.SetField(5, profileId);
			ResultSet rs = odbcAccess.Select();
			// Only the first joined row is read, and with no row every field below stays at its
			// default.
			if (rs.next()) {
				businessHoursDetail.setTenantId(rs.getLong("tenantId"));
				Long tempProfileId = rs.getLong("profileId");
				// wasNull has to be checked right after each getter, because getLong and getInt
				// return 0 for SQL NULL; a NULL or non-positive profileId leaves the detail's
				// profileId unset.
				if (!rs.wasNull() && tempProfileId > 0) {
					businessHoursDetail.setProfileId(tempProfileId);
				}
				String tempString = rs.getString("weekdayAfterHoursMessage");
				// An empty string is treated like NULL and leaves the field at its default.
				if (!rs.wasNull() && tempString.length() > 0) {
					businessHoursDetail.setWeekdayAfterHoursMessage(tempString);
				}
				int tempInt = rs.getInt("weekdayEnableAfterHoursEmail");
				// Integer flag columns become true only when positive, so 0 and NULL both leave
				// the boolean at its default.
				if (!rs.wasNull() && tempInt > 0) {
					businessHoursDetail.setWeekdayEnableAfterHoursEmail(true);
				}
				tempString = rs.getString("specialAfterHoursMessage");
				if (!rs.wasNull() && tempString.length() > 0) {
					businessHoursDetail.setSpecialAfterHoursMessage(tempString);
				}
				tempInt = rs.getInt("specialEnableAfterHoursEmail");
				if (!rs.wasNull() && tempInt > 0) {
					businessHoursDetail.setSpecialEnableAfterHoursEmail(true);
				}
				tempInt = rs.getInt("useGlobalWeekdaySettings");
				if (!rs.wasNull() && tempInt > 0) {
					businessHoursDetail.setUseGlobalWeekdaySettings(true);
				}
				tempInt = rs.getInt("useGlobalWeekdayMessage");
				if (!rs.wasNull() && tempInt > 0) {
					businessHoursDetail.setUseGlobalWeekdayMessage(true);
				}
				tempInt = rs.getInt("useGlobalSpecialSettings");
				if (!rs.wasNull() && tempInt > 0) {
					businessHoursDetail.setUseGlobalSpecialSettings(true);
				}
				tempInt = rs.getInt("useGlobalSpecialMessage");
				if (!rs.wasNull() && tempInt > 0) {
					businessHoursDetail.setUseGlobalSpecialMessage(true);
				}
				tempInt = rs.getInt("allDay");
				if (!rs.wasNull() && tempInt > 0) {
					businessHoursDetail.setAllDay(true);
				}
				tempString = rs.getString("timeZone");
				if (!rs.wasNull() && tempString.length() > 0) {
					businessHoursDetail.setTimeZone(tempString);
				}
			}

			// The schedule query reuses the same ODBCAccess with a new prepared statement. Its
			// placeholders start with tenantId, so the flag goes to positions 2 and 3 rather than
			// 1, 3 and 4 as in the joined query.
			odbcAccess.CreatePrepareStatement(SELECT_QUERY_SCHEDULES);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, nullProfileId);
			odbcAccess.SetField(3, nullProfileId);
			odbcAccess.SetField(4, profileId);
			rs = odbcAccess.Select();
			List<BusinessHoursSchedule> listOfBusinessHoursSchedule = new ArrayList<>();
			while (rs.next()) {
				BusinessHoursSchedule businessHoursSchedule = new BusinessHoursSchedule();
				businessHoursSchedule.setId(rs.getLong("id"));
				int tempInt = rs.getInt("scheduleType");
				if (!rs.wasNull() || tempInt > 0) {
					businessHoursSchedule.setScheduleType(tempInt);
				}
				tempInt = rs.getInt("dayOfWeek");
				if (!rs.wasNull() || tempInt > 0) {
					businessHoursSchedule.setDayOfWeek(new Integer(tempInt));
				}
				// Dates and times are set only when non-NULL, so missing values stay null on the
				// schedule, the form that the create and update schedule methods turn back into
				// SQL NULL.
				Date tempDate = rs.getDate("fromDate");
				if (!rs.wasNull()) {
					businessHoursSchedule.setFromDate(tempDate);
				}
				tempDate = rs.getDate("toDate");
				if (!rs.wasNull()) {
					businessHoursSchedule.setToDate(tempDate);
				}
				String tempTimeString = rs.getString("fromTime");
				if (!rs.wasNull()) {
					// Time.valueOf needs hh:mm:ss text; any other text throws
					// IllegalArgumentException, which the SQLException handler below does not
					// catch.
					businessHoursSchedule.setFromTime(Time.valueOf(tempTimeString));
				}
				tempTimeString = rs.getString("toTime");
				if (!rs.wasNull()) {
					businessHoursSchedule.setToTime(Time.valueOf(tempTimeString));
				}
				String tempString = rs.getString("timeZone");
				if (!rs.wasNull() && tempString.length() > 0) {
					businessHoursSchedule.setTimeZone(tempString);
				}
				listOfBusinessHoursSchedule.add(businessHoursSchedule);
			}
			businessHoursDetail.setBusinessHoursSchedules(listOfBusinessHoursSchedule);
		} catch (SQLException e) {
			// A partly filled detail is discarded, so callers get null rather than a half-loaded
			// object.
			businessHoursDetail = null;
			LOGGER.error("EXCEPTION: BusinessHourDetails::get", e);
		}
		return businessHoursDetail;
	}

	/**
	 * Saves a detail as one transaction: auto-commit is switched off, then messages, settings and
	 * each schedule are written in that order. The finally block commits when the final status is
	 * non-negative and rolls back otherwise, and the response carries the matching status. If the
	 * factory call throws, no response is built and null is returned.
	 */
	public static JSONResponse createUpdate(BusinessHoursDetail businessHoursDetail) {
		JSONResponse response = null;
		// Starts negative so that an exception thrown before any write leaves the finally block on
		// the rollback path.
		int status = -1;
		ODBCAccess odbcAccess = null;
		try {
			odbcAccess = ODBCAccessFactory.createSccCustomer(businessHoursDetail.getTenantId());
			odbcAccess.setAutoCommit(false);

			response = new JSONResponse();
			response.setMsgType(JSONResponse.MSG_CREATE_UPDATE_BUSINESS_HOUR_DETAILS);
            status = createUpdateBusinessHoursMessages(odbcAccess, businessHoursDetail);
            // Each step runs only if the previous one returned a non-negative status; a negative
            // result skips the remaining steps and the whole batch is rolled back.
            if(status >= 0) {
                status = createUpdateBusinessHoursSettings(odbcAccess, businessHoursDetail);
            }
            if(status >= 0) {
                long tenantId = businessHoursDetail.getTenantId();
                // The detail's profileId goes to every newly created schedule row, so -1 here
                // makes new schedules tenant-wide.
                long profileId = businessHoursDetail.getProfileId();
                List<BusinessHoursSchedule> businessHoursSchedules = businessHoursDetail.getBusinessHoursSchedules();
                // Schedules are handled in list order, and the loop stops at the first negative
                // status, leaving earlier writes to the rollback. The list must be non-null for
                // the loop to start.
                for (BusinessHoursSchedule businessHoursSchedule : businessHoursSchedules) {
                    // A null entry is skipped, not treated as a failure.
                    if (businessHoursSchedule == null) {
                        continue;
                    }
                    status = createUpdateDeleteBusinessHoursSschedules(odbcAccess, tenantId, profileId,
                            businessHoursSchedule);
                    if (status < 0) {
                        break;
                    }
                }
            }
		}  catch (Exception e) {
			// Catching Exception rather than only SQLException means runtime exceptions from any
			// step also lead to rollback.
			status = -1;
			businessHoursDetail = null;
			LOGGER.error("EXCEPTION: BusinessHoursDetails::createUpdate", e);
		} finally {
			// Close database and dependant objects
			if(odbcAccess != null) {
				if(status >= 0) {
					odbcAccess.commit();
					response.setStatus(JSONResponse.RESULT_SUCCESS);
				} else {
					odbcAccess.rollback();
					response.setStatus(JSONResponse.ERROR_CREATING_UPDATING_BUSINESS_HOUR_DETAILS);
				}
				// Auto-commit is switched back on before close, undoing the setting made at the
				// start.
				odbcAccess.setAutoCommit(true);
                odbcAccess.close();
            }
        }
        return response;
    }

    /**
     * Upserts the messages row: a SELECT with the same tenant/profile predicate decides between
     * UPDATE and INSERT. Both run on the caller's ODBCAccess and so inside its transaction.
     * Example: profileId -1 with no tenant-wide row yet leads to an INSERT whose profileId is
     * NULL.
     */
    private static int createUpdateBusinessHoursMessages(ODBCAccess odbcAccess, BusinessHoursDetail businessHoursDetail) throws SQLException {
        final String SELECT_QUERY = "SELECT tenantId FROM businesshoursmessages WHERE tenantId= ? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";
        int status = 0;
        ResultSet rs;
        
        Long profileId = businessHoursDetail.getProfileId();
        boolean nullProfileId = (profileId == -1L);
        odbcAccess.CreatePrepareStatement(SELECT_QUERY);
        odbcAccess.SetField(1, businessHoursDetail.getTenantId());
        odbcAccess.SetField(2, nullProfileId);
        odbcAccess.SetField(3, nullProfileId);
        odbcAccess.SetField(4, profileId);
    
        rs = odbcAccess.Select();    
        // Only whether a row exists matters; the selected tenantId is never read.
        if(rs.next() == true) {
            status = updateBusinessHoursMessages(odbcAccess, businessHoursDetail);
        } else {
            status = createBusinessHoursMessages(odbcAccess, businessHoursDetail);
        }
        return status;
    }

    private static int createBusinessHoursMessages( ODBCAccess odbcAccess, BusinessHoursDetail businessHoursDetail) {
        final String CREATE_STMT = "INSERT INTO businesshoursmessages (tenantId, profileId, weekdayAfterHoursMessage, weekdayEnableAfterHoursEmail, specialAfterHoursMessage, specialEnableAfterHoursEmail) VALUES (?, ?, ?, ?, ?, ?)";
        odbcAccess.CreatePrepareStatement(CREATE_STMT);
        odbcAccess.SetField(1, businessHoursDetail.getTenantId());

        long profileId = businessHoursDetail.getProfileId();
        // -1 is stored as SQL NULL, the row that the flag-based queries match with IS NULL.
        if (profileId == -1) {
            odbcAccess.SetNull(2);
        } else {
            odbcAccess.SetField(2, businessHoursDetail.getProfileId());
        }
                
        odbcAccess.SetField(3, businessHoursDetail.getWeekdayAfterHoursMessage());
        // Booleans are stored as 1 or 0, which fits get reading any positive value as true.
        odbcAccess.SetField(4, businessHoursDetail.getWeekdayEnableAfterHoursEmail()?1:0);
        odbcAccess.SetField(5, businessHoursDetail.getSpecialAfterHoursMessage());
        odbcAccess.SetField(6, businessHoursDetail.getSpecialEnableAfterHoursEmail()?1:0);
        return odbcAccess.InsertUpdate();   
    }


    private static int updateBusinessHoursMessages( ODBCAccess odbcAccess, BusinessHoursDetail businessHoursDetail) {
        // Only the four message columns change. Placeholders 5 to 8 repeat the tenant/profile
        // predicate that identifies the row.
        final String UPDATE_STMT = "UPDATE businesshoursmessages set weekdayAfterHoursMessage=?, weekdayEnableAfterHoursEmail=?, specialAfterHoursMessage=?, specialEnableAfterHoursEmail=? WHERE tenantId=? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";
        
        long profileId = businessHoursDetail.getProfileId();
        boolean nullProfileId = (profileId == -1);
        odbcAccess.CreatePrepareStatement(UPDATE_STMT);
        odbcAccess.SetField(1, businessHoursDetail.getWeekdayAfterHoursMessage());
        odbcAccess.SetField(2, businessHoursDetail.getWeekdayEnableAfterHoursEmail()?1:0);
        odbcAccess.SetField(3, businessHoursDetail.getSpecialAfterHoursMessage());
        odbcAccess.SetField(4, businessHoursDetail.getSpecialEnableAfterHoursEmail()?1:0);
        odbcAccess.SetField(5, businessHoursDetail.getTenantId());
        odbcAccess.SetField(6, nullProfileId);
        odbcAccess.SetField(7, nullProfileId);
        odbcAccess.SetField(8, profileId);

        return odbcAccess.InsertUpdate();   
    }

    /**
     * Uses the same select-then-insert-or-update pattern as the messages upsert, for the settings
     * row that get joins in.
     */
    private static int createUpdateBusinessHoursSettings(ODBCAccess odbcAccess, BusinessHoursDetail businessHoursDetail) throws SQLException {
        final String SELECT_QUERY = "SELECT tenantId FROM businesshourssettings WHERE tenantId= ? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";
        int status = 0;
        ResultSet rs;
        
        Long profileId = businessHoursDetail.getProfileId();
        boolean nullProfileId = (profileId == -1L);
        odbcAccess.CreatePrepareStatement(SELECT_QUERY);
        odbcAccess.SetField(1, businessHoursDetail.getTenantId());
        odbcAccess.SetField(2, nullProfileId);
        odbcAccess.SetField(3, nullProfileId);
        odbcAccess.SetField(4, profileId);
    
        rs = odbcAccess.Select();    
        if(rs.next() == true) {
            status = updateBusinessHoursSettings(odbcAccess, businessHoursDetail);
        } else {
            status = createBusinessHoursSettings(odbcAccess, businessHoursDetail);
        }
        return status;
    }

    private static int createBusinessHoursSettings(ODBCAccess odbcAccess, BusinessHoursDetail businessHoursDetail) {
        String CREATE_STMT = "INSERT INTO businesshourssettings (tenantId, profileId, useGlobalWeekdaySettings, useGlobalWeekdayMessage, useGlobalSpecialSettings, useGlobalSpecialMessage, allDay, timeZone) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

		odbcAccess.CreatePrepareStatement(CREATE_STMT);
		odbcAccess.SetField(1, businessHoursDetail.getTenantId());

		long profileId = businessHoursDetail.getProfileId();
		// As with messages, -1 becomes a NULL profileId so the tenant-wide settings row matches
		// the IS NULL branch.
		if(profileId == -1) {
			odbcAccess.SetNull(2);
		} else {
			odbcAccess.SetField(2, profileId);
		}
				
		odbcAccess.SetField(3, businessHoursDetail.getUseGlobalWeekdaySettings()?1:0);
		odbcAccess.SetField(4, businessHoursDetail.getUseGlobalWeekdayMessage()?1:0);
		odbcAccess.SetField(5, businessHoursDetail.getUseGlobalSpecialSettings()?1:0);
		odbcAccess.SetField(6, businessHoursDetail.getUseGlobalSpecialMessage()?1:0);
		odbcAccess.SetField(7, businessHoursDetail.getAllDay()?1:0);
		odbcAccess.SetField(8, businessHoursDetail.getTimeZone());
		return odbcAccess.InsertUpdate();   
		}

	/**
	 * Overwrites all six settings columns, timeZone included, with the detail's current values.
	 * The row is matched by tenantId plus the profile flag at positions 7 to 10.
	 */
	private static int updateBusinessHoursSettings(ODBCAccess odbcAccess, BusinessHoursDetail businessHoursDetail) {
		final String UPDATE_STMT = "UPDATE businesshourssettings set useGlobalWeekdaySettings=?, useGlobalWeekdayMessage=?, useGlobalSpecialSettings=?, useGlobalSpecialMessage=?, allDay=?, timeZone=?  " +
				" WHERE tenantId=? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";

		long profileId = businessHoursDetail.getProfileId();
		boolean nullProfileId = (profileId == -1);
		odbcAccess.CreatePrepareStatement(UPDATE_STMT);
		odbcAccess.SetField(1, businessHoursDetail.getUseGlobalWeekdaySettings()?1:0);
		odbcAccess.SetField(2, businessHoursDetail.getUseGlobalWeekdayMessage()?1:0);
		odbcAccess.SetField(3, businessHoursDetail.getUseGlobalSpecialSettings()?1:0);
		odbcAccess.SetField(4, businessHoursDetail.getUseGlobalSpecialMessage()?1:0);
		odbcAccess.SetField(5, businessHoursDetail.getAllDay()?1:0);
		odbcAccess.SetField(6, businessHoursDetail.getTimeZone());
		odbcAccess.SetField(7, businessHoursDetail.getTenantId());
		odbcAccess.SetField(8, nullProfileId);
		odbcAccess.SetField(9, nullProfileId);
		odbcAccess.SetField(10, profileId);


		return odbcAccess.InsertUpdate();
	}

	/**
	 * Chooses the action for one schedule from its id. An id of -1 inserts a new row for the
	 * detail's tenant and profile. Any other id has its row's stored tenant looked up and passed
	 * to the current request's tenant access check before the row is deleted (when isOnlyId holds)
	 * or updated. This needs a current Restlet request, and the delete and update statements match
	 * on id alone, with no tenant in their WHERE clause.
	 */
	private static int createUpdateDeleteBusinessHoursSschedules(ODBCAccess odbcAccess, long tenantId, long profileId,
			BusinessHoursSchedule businessHoursSchedule)  {
		int result;
		if (businessHoursSchedule.getId() == -1) {
			// need to create new record
			result = createBusinessHoursSchedulesRow(odbcAccess, tenantId, profileId, businessHoursSchedule);
		} else {
			// see if deleting or updating existing record
			TenantContext.get(Request.getCurrent()).checkTenantAccess(
					getBusinessHoursSchedulesTenant(businessHoursSchedule.getId(), tenantId));
			if (businessHoursSchedule.isOnlyId()) {
				result = deleteBusinessHoursSchedulesRow(odbcAccess, businessHoursSchedule);
			} else {
				result = updateBusinessHoursSchedulesRow(odbcAccess, businessHoursSchedule);
			}
		}
		return result;
	}

	/**
	 * Inserts a schedule under the tenantId and profileId passed in from createUpdate, with -1 as
	 * profileId becoming NULL. Each optional column is bound as NULL when its value is null.
	 */
	private static int createBusinessHoursSchedulesRow(ODBCAccess odbcAccess, long tenantId, long profileId,
			BusinessHoursSchedule businessHoursSchedule) {
		String UPDATE_STMT = "INSERT INTO businesshoursschedules (tenantId, profileId, scheduleType, dayOfWeek, fromDate, toDate, fromTime, toTime, timeZone) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		odbcAccess.CreatePrepareStatement(UPDATE_STMT);
		odbcAccess.SetField(1, tenantId);
		if (profileId == -1) {
			odbcAccess.SetNull(2);
		} else {
			odbcAccess.SetField(2, profileId);
		}

		odbcAccess.SetField(3, businessHoursSchedule.getScheduleType());
		Integer dayOfWeek = businessHoursSchedule.getDayOfWeek();
		if (dayOfWeek == null) {
			odbcAccess.SetNull(4);
		} else {
			odbcAccess.SetField(4, dayOfWeek);
		}

		Date fromDate = businessHoursSchedule.getFromDate();
		if (fromDate == null) {
			odbcAccess.SetNull(5);
		} else {
			// Dates and times are bound as their toString text, yyyy-mm-dd for java.sql.Date and
			// hh:mm:ss for java.sql.Time.
			odbcAccess.SetField(5, fromDate.toString());
		}

		Date toDate = businessHoursSchedule.getToDate();
		if (toDate == null) {
			odbcAccess.SetNull(6);
		} else {
			odbcAccess.SetField(6, toDate.toString());
		}

		Time fromTime = businessHoursSchedule.getFromTime();
		if (fromTime == null) {
			odbcAccess.SetNull(7);
		} else {
			odbcAccess.SetField(7, fromTime.toString());
		}

		Time toTime = businessHoursSchedule.getToTime();
		if (toTime == null) {
			odbcAccess.SetNull(8);
		} else {
			odbcAccess.SetField(8, toTime.toString());
		}

		odbcAccess.SetField(9, businessHoursSchedule.getTimeZone());

		return odbcAccess.InsertUpdate();
	}

	/**
	 * Removes one schedule by id only; createUpdateDeleteBusinessHoursSschedules has already run
	 * the tenant access check for that id.
	 */
	private static int deleteBusinessHoursSchedulesRow(ODBCAccess odbcAccess,
			BusinessHoursSchedule businessHoursSchedule) {
		String DELETE_STMT = "DELETE FROM businesshoursschedules WHERE id=?";
		odbcAccess.CreatePrepareStatement(DELETE_STMT);
		odbcAccess.SetField(1, businessHoursSchedule.getId());
		return odbcAccess.InsertUpdate();
	}

	private static int updateBusinessHoursSchedulesRow(ODBCAccess odbcAccess,
			BusinessHoursSchedule businessHoursSchedule) {
		// COALESCE keeps the stored value of any optional column bound as NULL, so a partial
		// schedule changes only the fields it carries, while scheduleType and timeZone are always
		// overwritten. Example: id 12 with only toTime 18:00:00 set keeps row 12's dayOfWeek,
		// dates and fromTime and sets its toTime to 18:00:00.
		String UPDATE_STMT = "UPDATE businesshoursschedules set scheduleType=?, dayOfWeek=COALESCE(?, dayOfWeek), fromDate=COALESCE(?, fromDate), toDate=COALESCE(?, toDate), fromTime=COALESCE(?, fromTime), toTime=COALESCE(?, toTime), timeZone=? WHERE id=?";

		odbcAccess.CreatePrepareStatement(UPDATE_STMT);
		// The running index keeps the eight placeholders in statement order; SetNull also advances
		// it, so later positions never shift.
		int index = 1;
		odbcAccess.SetField(index++, businessHoursSchedule.getScheduleType());

		Integer dayOfWeek = businessHoursSchedule.getDayOfWeek();
		if (dayOfWeek != null) {
			odbcAccess.SetField(index++, dayOfWeek);
		} else {
			odbcAccess.SetNull(index++);
		}

		Date fromDate = businessHoursSchedule.getFromDate();
		if (fromDate != null) {
			odbcAccess.SetField(index++, fromDate.toString());
		} else {
			odbcAccess.SetNull(index++);
		}

		Date toDate = businessHoursSchedule.getToDate();
		if (toDate != null) {
			odbcAccess.SetField(index++, toDate.toString());
		} else {
			odbcAccess.SetNull(index++);
		}

		Time fromTime = businessHoursSchedule.getFromTime();
		if (fromTime != null) {
			odbcAccess.SetField(index++, fromTime.toString());
		} else {
			odbcAccess.SetNull(index++);
		}

		Time toTime = businessHoursSchedule.getToTime();
		if (toTime != null) {
			odbcAccess.SetField(index++, toTime.toString());
		} else {
			odbcAccess.SetNull(index++);
		}

		odbcAccess.SetField(index++, businessHoursSchedule.getTimeZone());
		odbcAccess.SetField(index++, businessHoursSchedule.getId());
		return odbcAccess.InsertUpdate();
	}

	/**
	 * Deletes one tenant's and profile's rows from all three tables in a single transaction:
	 * schedules first, then messages, then settings, each step running only after a non-negative
	 * status. Returns 1 when the transaction commits. On rollback, or when the factory call
	 * throws, it returns rc's initial value unchanged.
	 */
	public static int delete(Long tenantId, Long profileId) {
        boolean nullProfileId = (profileId == -1);
        final String DELETE_STMT_BHM = "DELETE FROM businesshoursmessages WHERE tenantId = ? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";
        final String DELETE_STMT_BHSC = "DELETE FROM businesshoursschedules WHERE tenantId = ? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";
        final String DELETE_STMT_BHS = "DELETE FROM businesshourssettings WHERE tenantId = ? AND ((? AND profileId IS NULL) OR (NOT ? AND profileId = ?))";
        
        // rc changes only after a successful commit, while status decides between commit and
        // rollback in the finally block.
        int rc = 56;
        int status = -1;
        ODBCAccess odbcAccess = null;
        
        try {
            odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId);
			odbcAccess.setAutoCommit(false);
            
            odbcAccess.CreatePrepareStatement(DELETE_STMT_BHSC);
            odbcAccess.SetField(1, tenantId);
            odbcAccess.SetField(2, nullProfileId);
            odbcAccess.SetField(3, nullProfileId);
            odbcAccess.SetField(4, profileId);
            status = odbcAccess.InsertUpdate();                      
            if(status >= 0) {
                odbcAccess.CreatePrepareStatement(DELETE_STMT_BHM);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, nullProfileId);
                odbcAccess.SetField(3, nullProfileId);
                odbcAccess.SetField(4, profileId);
                status = odbcAccess.InsertUpdate();                      
            }
            if(status >= 0) {
                odbcAccess.CreatePrepareStatement(DELETE_STMT_BHS);
                odbcAccess.SetField(1, tenantId);
                odbcAccess.SetField(2, nullProfileId);
                odbcAccess.SetField(3, nullProfileId);
                odbcAccess.SetField(4, profileId);
                status = odbcAccess.InsertUpdate();                                            
            }      
        } catch (Exception e) {
            status = -1;
            LOGGER.error("EXCEPTION: BusinessHourDetails::delete", e);
        } finally {
			if(odbcAccess != null) {
				if(status >= 0) {
					odbcAccess.commit();
					rc = 1;
				} else {
					odbcAccess.rollback();
				}
				odbcAccess.setAutoCommit(true);                    
                odbcAccess.close();
			}            
        }
        return rc;
    }


    /**
     * Looks up the tenantId stored on one schedule row through a second ODBCAccess from the
     * factory rather than the caller's. The value comes from Utilities.getObjectOrNull on the
     * tenantId column, and any exception yields null, which is then what the caller passes to the
     * access check.
     */
    private static Long getBusinessHoursSchedulesTenant(long id, long tenantId) {
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			return odbcAccess.Query("SELECT tenantId FROM businesshoursschedules WHERE id = ?",
					rs -> Utilities.getObjectOrNull(rs, "tenantId", Long.class), new Object[] { id });
		} catch (Exception e) {
			LOGGER.error("Unexpected error", e);
			return null;
		}
	}
}
