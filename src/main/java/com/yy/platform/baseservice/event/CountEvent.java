/*
 * Carries several counts for one business id and act. The tests expect StatisReporter to turn each
 * Count, in array order, into one four-argument reportCount call.
 */
package com.yy.platform.baseservice.event;

public class CountEvent {
    public final int businessId;
    public final String act;
    public final Count[] counts;

    public CountEvent(int businessId, String act, Count... counts) {
        this.businessId = businessId;
        this.act = act;
        this.counts = counts;
    }

    public static class Count {
        public final String key;
        public final long count;

        public Count(String key, long count) {
            this.key = key;
            this.count = count;
        }
    }
}
