/*
 * Holds the four arguments of one reportReturnCode call, which StatisReporter hands to the app's
 * reporter in this order.
 */
package com.yy.platform.baseservice.event;

public class ReturnCodeEvent {
    public final int rescode;
    public final String msg;
    public final long businessId;
    public final String key;

    public ReturnCodeEvent(int rescode, String msg, long businessId, String key) {
        this.rescode = rescode;
        this.msg = msg;
        this.businessId = businessId;
        this.key = key;
    }
}
