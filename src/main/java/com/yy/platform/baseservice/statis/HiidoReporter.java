/*
 * Turns each metrics call into an HTTP GET. The path names the kind of metric (code, keycode,
 * count or content), and the query holds the call's values. The public methods only collect the
 * values into an ordered map. send builds the URL at once and posts the request to the handler, so
 * calls from one thread go out in call order on that handler's thread and never block the caller.
 */
package com.yy.platform.baseservice.statis;

import android.net.Uri;
import android.os.Handler;

import com.yy.platform.baseservice.IChannelListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The built-in reporter: each metric is one HTTP GET to its region's metrics server, sent on the
 * given handler's thread. Failed requests are dropped.
 */
public class HiidoReporter implements IChannelListener.IServiceHiidoMetricsStatisApi {
    /**
     * Each region maps to one metrics host, which becomes the URL's authority.
     */
    public enum Region {
        Overseas("metrics-overseas.service.example");

        final String host;

        Region(String host) {
            this.host = host;
        }
    }

    private final Handler handler;
    private final Region region;

    public HiidoReporter(Handler handler, Region region) {
        this.handler = handler;
        this.region = region;
    }

    @Override
    public void reportReturnCode(int rescode, String msg, long businessId, String key) {
        send("code", values("rescode", rescode, "msg", msg, "sid", businessId, "key", key));
    }

    /**
     * A return code on the path that the service's key actions take.
     */
    public void reportKeyReturnCode(int rescode, String msg, long businessId, String key) {
        send("keycode", values("rescode", rescode, "msg", msg, "sid", businessId, "key", key));
    }

    @Override
    public void reportCount(int businessId, String act, String key, long nCnt) {
        send("count", values("sid", businessId, "act", act, "key", key, "count", nCnt));
    }

    @Override
    public void reportCount(int type, String act, String key, long value, int eventCount) {
        send("count", values("type", type, "act", act, "key", key, "value", value, "count", eventCount));
    }

    @Override
    public void reportStatisticContentTemporary(String action, Map<String, Integer> intValue, Map<String, Long> longValue, Map<String, String> stringValue) {
        // Keys go in as act first, then the int, long and string values. A key found in more than
        // one map keeps the value from the last map.
        Map<String, Object> values = values("act", action);
        for (Map<String, ?> part : new Map[] {intValue, longValue, stringValue}) {
            if (part != null) {
                values.putAll(part);
            }
        }
        send("content", values);
    }

    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Reads alternating key and value pairs, and drops a trailing key that has no value. For
        // example, values("sid", 7, "act", "act", "key", "key", "count", 3) gives the query
        // sid=7&act=act&key=key&count=3 on the count path.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * The values are copied into the query now, so later changes to the caller's maps are not
     * sent.
     */
    private void send(String kind, Map<String, Object> values) {
        Uri.Builder builder = new Uri.Builder().scheme("http").authority(region.host).path(kind);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // A null value becomes empty. appendQueryParameter encodes each value, so "a b&c"
            // reads back unchanged.
            builder.appendQueryParameter(value.getKey(), value.getValue() == null ? "" : String.valueOf(value.getValue()));
        }
        final String url = builder.build().toString();
        handler.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getResponseCode is what sends the request; the response body is never read.
                    connection.getResponseCode();
                } catch (Throwable ex) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
