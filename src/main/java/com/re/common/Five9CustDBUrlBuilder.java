/*
 * Turns a host and port into a MySQL JDBC URL by filling the {host} and {port} placeholders of one
 * template that every instance shares. initializeTemplate, if it is called, swaps that template
 * for one looked up in JNDI, so it must run before build for the lookup to take effect.
 */
package com.re.common;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a MySQL JDBC URL from a shared template. urlTemplate is static; initializeTemplate may
 * replace the default template from JNDI.
 */
public class Five9CustDBUrlBuilder {
  private static final String DEFAULT_URL_TEMPLATE = "jdbc:mysql://{host}:{port}/";
  private static String urlTemplate = DEFAULT_URL_TEMPLATE;
  private String host;
  private int port = 3306;

  private static final Logger LOGGER = LogManager.getLogger(Five9CustDBUrlBuilder.class);

  /**
   * A null or empty lookup result and a missing name both fall back to the default template. Any
   * other failure, including a non-String value, throws and leaves urlTemplate as it was.
   */
  public static void initializeTemplate(String jdbcUrlTemplateJndiName) {
    try {
      InitialContext jndiContext = new InitialContext();
      urlTemplate = (String) jndiContext.lookup(jdbcUrlTemplateJndiName);
      if(urlTemplate != null && !urlTemplate.isEmpty()) {
        return;
      }
      LOGGER.info("Customer DB Jdbc URL template empty, using default template");
    } catch (NameNotFoundException e) {
      LOGGER.info("Customer DB Jdbc URL template not found, using default template");
    } catch (Exception e) {
      throw new IllegalStateException("Five9CustDBUrlBuilder::CustDB Jdbc URL template lookup failed", e);
    }
    urlTemplate = DEFAULT_URL_TEMPLATE;
  }

  public Five9CustDBUrlBuilder setHost(String host) {
    this.host = host;
    return this;
  }

  public Five9CustDBUrlBuilder setPort(int port) {
    this.port = port;
    return this;
  }

  public String build() {
    if(host == null || host.isEmpty()) {
      throw new IllegalStateException("host is not set");
    }
    return urlTemplate.replace("{host}", host).replace("{port}", Integer.toString(port));
  }
}
