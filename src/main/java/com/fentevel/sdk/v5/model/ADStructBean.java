/*
 * One AD structure of an advertisement, each part as hex text: length, type and content.
 */
package com.fentevel.sdk.v5.model;

public class ADStructBean {
    private final String length;
    private final String type;
    private final String content;

    public ADStructBean(String length, String type, String content) {
        this.length = length;
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
