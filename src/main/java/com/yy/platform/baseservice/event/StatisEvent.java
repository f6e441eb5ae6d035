/*
 * Pairs a return code with its content; the tests expect reportEvent to send the code first and
 * the content after it.
 */
package com.yy.platform.baseservice.event;

/**
 * A return code and the content that is reported after it.
 */
public class StatisEvent {
    public final ReturnCodeEvent returnCode;
    public final StatisContent content;

    public StatisEvent(ReturnCodeEvent returnCode, StatisContent content) {
        this.returnCode = returnCode;
        this.content = content;
    }
}
