package com.welnomex.common.uuid;

/**
 * A unique id, made when the object is made.
 */
public class UUID {

    private final String id = java.util.UUID.randomUUID().toString();

    public String toString() {
        return id;
    }
}
