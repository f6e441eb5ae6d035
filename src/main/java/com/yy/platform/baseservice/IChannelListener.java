/*
 * Groups the two callback interfaces that the service calls in the app. One is the
 * connection-status callback; the other is the sink for return codes, counts and content rows,
 * which HiidoReporter implements and StatisReporter forwards to.
 */
package com.yy.platform.baseservice;

import java.util.Map;

public interface IChannelListener {

    /**
     * The app's callback for the channel's connection status, called on the main thread.
     */
    interface IChannelStatusNotify {
        /**
         * @param status 1 when the channel connected, 2 when the connection failed
         */
        void onStatus(int status);
    }

    interface IServiceHiidoMetricsStatisApi {
        void reportReturnCode(int rescode, String msg, long businessId, String key);

        void reportCount(int businessId, String act, String key, long nCnt);

        void reportCount(int type, String act, String key, long value, int eventCount);

        void reportStatisticContentTemporary(String action, Map<String, Integer> intValue, Map<String, Long> longValue, Map<String, String> stringValue);
    }
}
