package com.renbelio.adminconsole;

/**
 * dispositions.isSystem: whether a disposition is a system one (such as "Abandoned").
 */
public enum DispositionSystemType {
    /**
     * These codes are the stored isSystem values. Rows keep them, so they must never change.
     */
    NOT_SYSTEM(0),
    SYSTEM(1);

    private final int code;

    DispositionSystemType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
