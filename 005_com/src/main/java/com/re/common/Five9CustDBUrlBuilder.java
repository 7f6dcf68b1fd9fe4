/*
 * Builds a MySQL JDBC URL by putting a host and port into a template; the setters chain, and build
 * throws until a non-empty host is set.
 */
package com.re.common;

public class Five9CustDBUrlBuilder {
  private static final String DEFAULT_URL_TEMPLATE = "jdbc:mysql://{host}:{port}/";
  private static String urlTemplate = DEFAULT_URL_TEMPLATE;
  private String host;
  private int port = 3306;

  public Five9CustDBUrlBuilder setHost(String host) {
    this.host = host;
    return this;
  }
  public Five9CustDBUrlBuilder setPort(int port) {
    this.port = port;
    return this;
  }

  public String build() {
    if (host == null || host.isEmpty()) throw new IllegalStateException("host is not set");

    return urlTemplate
        .replace("{host}", host)
        .replace("{port}", Integer.toString(port));
  }
}
