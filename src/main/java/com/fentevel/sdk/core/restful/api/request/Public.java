/*
 * Shared objects of the REST layer.
 */
package com.fentevel.sdk.core.restful.api.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Public {
    private static final Gson GSON_DATE_TIME = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    private Public() {
    }

    /** The one Gson of the REST layer; dates are written as yyyy-MM-dd HH:mm:ss. */
    public static Gson getGsonDateTime() {
        return GSON_DATE_TIME;
    }
}
