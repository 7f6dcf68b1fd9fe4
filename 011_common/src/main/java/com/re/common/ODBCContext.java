/*
 * Looks up two JNDI data sources by name and hands out connections from whichever one is marked
 * active, 1 for the primary and 2 for the secondary. The constructor sets the index to 1 before
 * any lookup, so a failed lookup leaves the data source fields null. ODBCAccess calls
 * dataSourceFailed when getActiveConnection returns null, which flips the active index, and then
 * asks again.
 */
package com.re.common;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ODBCContext
{

    private DataSource mDataSource1 = null;
    private DataSource mDataSource2 = null;

    private int mCurrentConnection; // 1 primary 2 secondary

    public void setActiveConnection(int pActive)
    {
        // Any value other than 1 means secondary, which is chosen only if a secondary was found.
        // Otherwise the index stays as it was, so failing over from 1 with no secondary keeps 1.
        if (pActive == 1)
        {
            mCurrentConnection = 1; // if current is 1 then it is primary else secondary
        } else if (mDataSource2 != null)
        {
            mCurrentConnection = 2;
        }

        LoggerI log = Log4jImp.getInstance();
        log.debug("ODBCContext::  Active Datasource is [%d]", mCurrentConnection);
    }

    public Connection getActiveConnection()
    {
        LoggerI log = Log4jImp.getInstance();

        // Any exception here, including one from a data source field left null by a failed lookup,
        // is logged and becomes a null return.
        try
        {
            if (mCurrentConnection == 1)
            {
                return mDataSource1.getConnection();
            } else
            {
                return mDataSource2.getConnection();
            }
        } catch (Exception e)
        {

            log.exception(e, "EXCEPTION ODBCContext:: getActiveConnection ");

        }
        return null;
    }

    public int getActiveDataSourceId()
    {
        return mCurrentConnection;
    }

    // Called when the current connection has failed; switches to the other data source.
    public void dataSourceFailed()
    {
        LoggerI log = Log4jImp.getInstance();

        log.error("ODBCContext::  Datasource Failed on connection[%d] ", mCurrentConnection);

        // Flips between 1 and 2. A flip to 2 has no effect when no secondary was found.
        if (mCurrentConnection == 1)
        {
            setActiveConnection(2);
        } else
        {
            setActiveConnection(1);
        }
    }

    public ODBCContext(String primaryName, String secondaryName)
    {

        LoggerI log = Log4jImp.getInstance();
        log.debug("ODBCContext:: InitialContext primary[%s] secondary[%s] active 1", primaryName, secondaryName);

        setActiveConnection(1);

        Context ctx = null;

        try
        {
            ctx = new InitialContext();
        } catch (NamingException e)
        {
            log.exception(e, "EXCEPTION: ODBCContext:: InitialContext failed ");
        }

        if (ctx == null)
        {
            return;
        }

        try
        {
            mDataSource1 = (DataSource) ctx.lookup(primaryName);
            // Both lookups share one try block, so if the primary lookup throws, the secondary is
            // never looked up and stays null.
            mDataSource2 = (DataSource) ctx.lookup(secondaryName);

            log.debug("DataSource:  mDataSource1 [%s]", mDataSource1.toString());
            log.debug("DataSource:  mDataSource2 [%s]", mDataSource2.toString());

        } catch (NamingException e)
        {
            log.exception(e, "EXCEPTION: ODBCContext:: lookup failed ");
        }

    }

}
