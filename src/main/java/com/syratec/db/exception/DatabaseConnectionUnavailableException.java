/*
 * A checked SQLException subtype that signals a database connection could not be obtained. Its
 * constructors pass any reason and cause straight to SQLException.
 */
package com.syratec.db.exception;

import java.sql.SQLException;

public class DatabaseConnectionUnavailableException extends SQLException {

  private static final long serialVersionUID = 3543168237159782884L;

  public DatabaseConnectionUnavailableException() {
  }

  public DatabaseConnectionUnavailableException(String reason, Throwable cause) {
    super(reason, cause);
  }

  public DatabaseConnectionUnavailableException(String reason) {
    super(reason);
  }

  public DatabaseConnectionUnavailableException(Throwable cause) {
    super(cause);
  }

}
