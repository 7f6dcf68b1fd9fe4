package com.renbelio.adminconsole.data;

/**
 * Holds an id that may be null, so a lookup can tell "found, no id" from "not found" (null
 * wrapper).
 */
public class IdWrapper<T> {

    /**
     * Set once in the constructor and never changed.
     */
    private final T id;

    public IdWrapper(T id) {
        this.id = id;
    }

    public T getId() {
        return id;
    }
}
