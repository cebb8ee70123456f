/*
 * Envelope of a list answer from the cloud: code 0 means success, tips carries the server's
 * message, list the payload.
 */
package com.fentevel.sdk.v5.model;

public class BaseHttpListResponse<T> {
    private int code;
    private String tips;
    private T list;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getList() {
        return list;
    }

    public void setList(T list) {
        this.list = list;
    }
}
