/*
 * A named SharedPreferences store of strings, private to the app.
 */
package com.fentevel.sdk.core.restful.api.request;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Thin wrapper over one SharedPreferences file, read and written by string key.
 */
public class QLSp {
    private final SharedPreferences sp;

    public QLSp(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a following
        // getString already sees the value.
        sp.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * Returns the store's own map, which callers must not modify.
     */
    public Map<String, ?> getAll() {
        return sp.getAll();
    }
}
