package com.syratec.adminconsole.email;

/**
 * Outcome of a mail account connection test: an error code (1 = connected), a message for the
 * user and the exception that made the test fail, if any.
 */
public class ValidateResult {

    private final boolean valid;
    private int errorCode;
    private String errorMsg;
    private Exception exception;

    public ValidateResult(boolean valid, int errorCode, Exception exception) {
        this.valid = valid;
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

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "valid=" + valid + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", exception=" + exception;
    }
}
