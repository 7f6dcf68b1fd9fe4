package com.syratec.adminconsole.email;

/**
 * Mail account/connection constant
 */
public final class MailAcctConst {
  
  /**
   * 20: ACCOUNT_TYPE_RIGHTNOW_EMAIL
   */
  public static final int ACCOUNT_TYPE_RIGHTNOW_EMAIL = 20;
  
  /**
   * -2: CONN_FAILED, Generic error code for connection failure, for exception, try to be more specific when possible 
   */
  public static final int CONN_FAILED = -2;
}
