/*
 * Names a content report; action is sent as its act value.
 */
package com.yy.platform.baseservice.event;

public class StatisContent extends EntryList {
    public final String action;

    public StatisContent(String action) {
        this.action = action;
    }
}
