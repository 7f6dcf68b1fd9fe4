package com.renbelio.adminconsole;

/**
 * dispositions.isClose: whether a disposition closes the item it is applied to.
 */
public enum DispositionCloseType {
    /**
     * These codes are the stored isClose values. Rows keep them, so they must never change.
     */
    OPEN_ITEM(0),
    CLOSE_ITEM(1);

    private final int code;

    DispositionCloseType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
