package com.renbelio.adminconsole;

/**
 * One notification a tenant sends: which event is notified to which e-mail address.
 */
public class TenantNotification {

    /**
     * The class declares no setters and no constructor arguments, so nothing here assigns these
     * fields.
     */
    private String event;
    private String email;

    public String getEvent() {
        return event;
    }

    public String getEmail() {
        return email;
    }
}
