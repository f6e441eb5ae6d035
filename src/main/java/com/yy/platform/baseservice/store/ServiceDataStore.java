/*
 * Keeps two strings in one shared-preferences file per app id: a device id made once, and a
 * comma-joined list of addresses. Every method is synchronized on the single instance, so calls
 * from several threads go through one preferences object.
 */
package com.yy.platform.baseservice.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * What the service keeps across restarts, in the app's shared preferences: the device id and the
 * last good access-point addresses. init must run before the other calls.
 */
public enum ServiceDataStore {
    INSTANCE;

    private static final String KEY_HDID = "hdid";
    private static final String KEY_DNS_STORE = "dns_store";

    private SharedPreferences preferences = null;

    public synchronized void init(Context context, long appId) {
        // Calling init again with another app id switches every later call to that id's file.
        preferences = context.getSharedPreferences("yyservice_store_" + appId, Context.MODE_PRIVATE);
    }

    /**
     * Made once, on first use, and read back from then on.
     */
    public synchronized String getHdid() {
        String hdid = preferences.getString(KEY_HDID, null);
        if (hdid == null) {
            // A random UUID with its dashes removed, which leaves 32 hex characters.
            hdid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_HDID, hdid).commit();
        }
        return hdid;
    }

    /**
     * The addresses of the last flush, in their order; empty, never null, when there are none.
     */
    public synchronized String[] loadDnsStore() {
        String ips = preferences.getString(KEY_DNS_STORE, "");
        return ips.isEmpty() ? new String[0] : ips.split(",");
    }

    /**
     * Returns 0 when the addresses are written, -1 otherwise.
     */
    public synchronized int flushDnsStore(String[] ips) {
        boolean written = preferences.edit().putString(KEY_DNS_STORE, TextUtils.join(",", ips)).commit();
        return written ? 0 : -1;
    }
}
