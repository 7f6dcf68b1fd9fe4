/*
 * Times database operations and logs, at debug level, those that take at least a profiler
 * threshold. Callers take a start stamp from startTimer and later pass it to one of three log
 * methods, which skip logging when profiling is off. The profiler settings object is fetched once
 * when the class loads and is shared by all calls.
 */
package com.re.common;

import com.syratec.db.profiling.DbProfilerInfo;
import com.syratec.db.profiling.DbProfilerSvc;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbLogUtil {
  private static final Logger LOGGER = LogManager.getLogger(DbLogUtil.class);
  private static DbProfilerInfo dbProfilerInfo = DbProfilerSvc.getInstance().getProfilerInfo();

  public static long startTimer() {
    return System.currentTimeMillis();
  }

  private static long elapsedTime(long start) {
    return System.currentTimeMillis() - start;
  }

  //formats ts
  private static String formatTime(long ts) {
    // Pads the number on the right to the configured width, so with a count of 6 the value 42
    // becomes "42    " and columns line up across log lines.
    return String.format("%-" + dbProfilerInfo.getETFormatSpaceCount() + "d", ts);
  }

  //with tenantId & query
  protected static void logQryElapsedTime(String uniqueKey, Long tenantId, String query,
                                          long ts) {
    if (dbProfilerInfo.isProfileEnable()) {
      long et = elapsedTime(ts);
      // Times below the threshold are dropped: with a threshold of 100, 99 ms is skipped and 100
      // ms is logged.
      if (et < dbProfilerInfo.getPrintProfileMillis()) return;

      StringBuilder sb = new StringBuilder();
      // A null tenant or query is left out, so the last placeholder may be filled with empty text.
      if(tenantId != null){
        sb.append("tenantId[").append(tenantId).append("] ");
      }
      if (query != null) {
        sb.append("query[").append(query).append("]");
      }
      LOGGER.debug("{}: {} - {} - {}: {}",
          "elapsedTime",
          formatTime(et),
          Thread.currentThread().getName(),
          uniqueKey, sb.toString());
    }
  }

  //connection pool
  protected static void logConnElapsedTime(String uniqueKey, long ts, int poolSize) {
    if (dbProfilerInfo.isProfileEnable()) {
      long et = elapsedTime(ts);
      if (et < dbProfilerInfo.getPrintProfileMillis()) return;

      LOGGER.debug("{}: {} - {} - {}: poolSize[{}] testWhileIdle[{}]",
          "elapsedTime",
          formatTime(et),
          Thread.currentThread().getName(),
          uniqueKey, poolSize, dbProfilerInfo.isTestWhileIdle());
    }
  }

  //Non pool
  public static void logConnNPElapsedTime(String uniqueKey, long ts) {
    if (dbProfilerInfo.isProfileEnable()) {
      long et = elapsedTime(ts);
      if (et < dbProfilerInfo.getPrintProfileMillis()) return;

      LOGGER.debug("{}: {} - {} - {}",
          "elapsedTime",
          formatTime(et),
          Thread.currentThread().getName(),
          uniqueKey);
    }
  }
}
