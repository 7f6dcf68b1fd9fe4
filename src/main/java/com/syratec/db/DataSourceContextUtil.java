/*
 * Looks up a DataSource by JNDI name, creating a new InitialContext on every call and turning a
 * NamingException into IllegalStateException.
 */
package com.syratec.db;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataSourceContextUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceContextUtil.class);

    private DataSourceContextUtil() {
        // hidden constructor
    }

    public static DataSource lookup(String name) {

        LOGGER.debug("Lookup url: {}", name);

        try {
            final Context ctx = new InitialContext();
            // A bound object that is not a DataSource fails this cast with ClassCastException,
            // which is not wrapped.
            final DataSource dataSource = (DataSource) ctx.lookup(name);

            LOGGER.debug("Obtained datasource: {}", dataSource);

            return dataSource;

        } catch (NamingException e) {
            throw new IllegalStateException("Context lookup failed: " + name, e);
        }
    }

}
