/*
 * A process-wide singleton that holds one DbProfilerInfo. The holder class builds it on the first
 * getInstance call, and JVM class initialization ensures only one instance is ever created.
 */
package com.syratec.db.profiling;

public class DbProfilerSvc {

  private DbProfilerInfo dbProfInfo = null;

  private DbProfilerSvc() {
    this.dbProfInfo = new DbProfilerInfo();
  }

  private static class SingletonHolder {

    public static final DbProfilerSvc INSTANCE = new DbProfilerSvc();
  }

  public static DbProfilerSvc getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Returns the same shared object on every call.
   */
  public DbProfilerInfo getProfilerInfo() {
    return this.dbProfInfo;
  }

}
