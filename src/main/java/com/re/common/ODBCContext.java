/*
 * Hands out JDBC connections from one DataSource that the constructor looks up in JNDI, and logs
 * how long each borrow takes. The secondary name is accepted but only logged, and every path shown
 * sets the active-source id that getActiveDataSourceId returns to 1. Failures are logged rather
 * than thrown, so callers get a null connection instead of an exception.
 */
package com.re.common;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ODBCContext {
  private DataSource mDataSource1 = null;
  private int mCurrentConnection;
  private static final Logger LOGGER = LogManager.getLogger(ODBCContext.class);

  public void setActiveConnection(int dataSourceChoice) {
    mCurrentConnection = 1;
    LOGGER.debug("ODBCContext::  Active Datasource is [{}]", mCurrentConnection);
  }

  /**
   * If the constructor's lookup failed, mDataSource1 is still null, so the call throws, is caught
   * and yields null. The elapsed time is logged in finally whether or not a connection came back.
   */
  public Connection getActiveConnection() {
    long elapsedTime = DbLogUtil.startTimer();
    Connection connect = null;
    try {
      connect = mDataSource1.getConnection();
    } catch (Exception exc) {
      LOGGER.error("EXCEPTION ODBCContext:: getActiveConnection ", exc);
      connect = null;
    } finally {
      DbLogUtil.logConnNPElapsedTime("Connection", elapsedTime);
    }
    return connect;
  }

  public int getActiveDataSourceId() {
    return mCurrentConnection;
  }

  public void dataSourceFailed() {
    LOGGER.error("ODBCContext::  Datasource Failed on connection[{}]] ", mCurrentConnection);
    if (mCurrentConnection == 1) {
      setActiveConnection(2);
    } else {
      setActiveConnection(1);
    }
  }

  /**
   * @param primary_dsname primary JNDI datasource name, looked up and used for connections.
   * @param secondary_dsname secondary JNDI datasource name, only logged.
   */
  public ODBCContext(String primary_dsname, String secondary_dsname) { 
    LOGGER.debug("ODBCContext:: InitialContext primary[{}] secondary[{}] active 1", primary_dsname, secondary_dsname);
    Context context = null;
    setActiveConnection(1);
    try { 
      context = new InitialContext();  
    } catch (NamingException e) {
      LOGGER.error("EXCEPTION: ODBCContext:: InitialContext failed ", e);
    }
    if (context == null) {
      return;
    }
    try {
      mDataSource1 = (DataSource) context.lookup(primary_dsname);
      LOGGER.debug("DataSource:  mDataSource1 [{}]", mDataSource1);
    } catch (NamingException e) {
      LOGGER.error("EXCEPTION: ODBCContext:: lookup failed ", e);
    }
  }
}
