package com.syratec.api;

/**
 * Reply of the order service: the id of the created order.
 */
public class OrderResponse {
    /**
     * No setter exists, so the id stays null until a reply is read into this object.
     */
    private String id;

    public String getId() {
        return id;
    }
}
