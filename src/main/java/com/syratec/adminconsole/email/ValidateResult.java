package com.syratec.adminconsole.email;

/**
 * Outcome of a mail account connection test: an error code (1 = connected), a message for the
 * user and the exception that made the test fail, if any. The valid flag of the constructor is
 * not kept: the error code tells the outcome.
 */
public class ValidateResult {

    /**
     * Validators set 0, 5, 6, CONN_FAILED or 1; MailValidatorManager uses 8 for an unsupported
     * type.
     */
    private int errorCode;
    private String errorMsg;
    private Exception exception;

    public ValidateResult(boolean valid, int errorCode, Exception exception) {
        this.errorCode = errorCode;
        this.exception = exception;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * MailValidatorManager.verify always replaces this message according to the code.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
