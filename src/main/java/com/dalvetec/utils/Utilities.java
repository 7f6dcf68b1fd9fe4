/*
 * Static helpers that format the current local time and convert loosely typed values, including
 * JSON fields, into primitives or strings with null defaults.
 */
package com.dalvetec.utils;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utilities {

  private static final Logger LOGGER = LogManager.getLogger(Utilities.class);

  /**
   * Pads month, day, hour and minute to two digits from the default-zone calendar. Month 3, day 7
   * at 9:05 gives "03/07/<year> 09:05" in 24-hour form.
   */
  public static String getDateDisplay() {
    Calendar calendar = Calendar.getInstance();
    Long timeToSet = System.currentTimeMillis();

    calendar.setTimeInMillis(timeToSet);

    int month = calendar.get(Calendar.MONTH) + 1; // Calendar.MONTH is zero-based
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int year = calendar.get(Calendar.YEAR);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    String dateTimeStr = ((month < 10) ? "0" : "") + month
            + "/"
            + ((day < 10) ? "0" : "") + day
            + "/"
            + ((year < 10) ? "0" : "") + year
            + " "
            + ((hour < 10) ? "0" : "") + hour
            + ":"
            + ((minute < 10) ? "0" : "") + minute;

    return dateTimeStr;
  }

  /**
   * Null gives 0. Any other value must be a numeric String: a non-String throws
   * ClassCastException, and bad text throws NumberFormatException.
   */
  public static int intVal(Object value) {
    if (value == null) {
      return 0;
    } else {
      return Integer.valueOf((String) value);
    }
  }

  public static long longVal(Long value) {
    if (value == null) {
      return 0L;
    } else {
      return value;
    }

  }

  /**
   * Follows the same contract as intVal, parsed as a long.
   */
  public static long longVal(Object value) {
    if (value == null) {
      return 0;
    } else {
      return Long.valueOf((String) value);
    }
  }

  public static String stringVal(String value) {
    if (value == null) {
      return "";
    } else {
      return value;
    }
  }

  /**
   * A non-null value must be a String; any other type throws ClassCastException rather than being
   * converted.
   */
  public static String stringVal(Object value) {
    if (value == null) {
      return "";
    } else {
      return String.valueOf((String) value);
    }
  }

  /**
   * Returns null when the object is null, the key is absent or get fails. A present non-string
   * value throws ClassCastException, which is not caught.
   */
  public static String getStringFromJSONObject(JSONObject jsonObject, String key) {
    String jsonString = null;
    if (jsonObject != null) {
      if (jsonObject.has(key)) {
        try {
          jsonString = (String) jsonObject.get(key);
        } catch (JSONException ex) {
          LOGGER.error("Exception in retrieving this JSONObject String field[{}]", key, ex);
          jsonString = null;
        }
      }
    }
    return jsonString;
  }

  /**
   * Follows the same rules for nested objects; a present value that is not a JSONObject throws
   * ClassCastException.
   */
  public static JSONObject getJSONObjectFromJSONObject(JSONObject jsonObject, String key) {
    JSONObject jObj = null;
    if (jsonObject != null) {
      if (jsonObject.has(key)) {
        try {
          jObj = (JSONObject) jsonObject.get(key);
        } catch (JSONException ex) {
          LOGGER.error("Exception in retrieving this JSONObject field[{}]", key, ex);
          return (null);
        }
      }

    }
    return jObj;
  }
}
