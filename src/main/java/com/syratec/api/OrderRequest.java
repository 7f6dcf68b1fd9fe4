package com.syratec.api;

import java.util.List;

/**
 * JSON body of an SMS service order: turn SMS on or off for the domain's phone numbers.
 */
public class OrderRequest {
    /**
     * No default is set, so a request built without setDomainId carries null.
     */
    private String domainId;
    private OrderType type;
    /**
     * The setter stores the given list reference, so later changes by the caller show up in this
     * request.
     */
    private List<String> phoneNumbers;

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public OrderType getType() {
        return type;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
