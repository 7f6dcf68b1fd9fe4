package com.renbelio.adminconsole;

/**
 * One notification a tenant sends: which event is notified to which e-mail address.
 */
public class TenantNotification {

    private String event;
    private String email;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
