/*
 * Builds customer connections for a domain by handing them to a VCCCustomConnectionManager created
 * over the main connection with a fixed refresh interval of 3600. checkCustomer passes a given
 * host record on to that manager's check.
 */
package com.syratec.db;

import com.re.common.DatabaseAccess;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VCCODBCAccessFactory extends BaseODBCAccessFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(VCCODBCAccessFactory.class);
  private static final int CUSTOM_HOST_REFRESH_INTERVAL = 3600;

  private final VCCCustomConnectionManager customConnectionManager;

  public VCCODBCAccessFactory(DataSource mainDataSource, DatabaseAccess databaseAccess) {
    super(mainDataSource, LOGGER);
    // mainConnection is a base-class field; it is read after super(...) returns, so it is already
    // set here.
    customConnectionManager = new VCCCustomConnectionManager(CUSTOM_HOST_REFRESH_INTERVAL, mainConnection, databaseAccess);
  }

  @Override
  protected Connection getCustomerConnection(final long domainId) throws SQLException {
    return customConnectionManager.getConnection(domainId);
  }

  public void checkCustomer(final long domainId, DBHostInfo dbHostInfo) {
    customConnectionManager.check(domainId, dbHostInfo);
  }
}
