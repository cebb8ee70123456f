/*
 * Envelope of a single-object answer from the cloud: code 0 means success, tips carries the
 * server's message, info the payload.
 */
package com.fentevel.sdk.v5.model;

public class BaseHttpResponse<T> {
    private int code;
    private String tips;
    private T info;

    public int getCode() {
        return code;
    }

    public String getTips() {
        return tips;
    }

    public T getInfo() {
        return info;
    }
}
