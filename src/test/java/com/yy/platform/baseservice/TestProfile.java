/*
 * Acts as the whole profile an app hands to init and records every line the service logs. The
 * constructor arguments choose the case under test: withLogger false hides the logger, and a null
 * ip makes channelProfile null, so the channel falls back to DNS.
 */
package com.yy.platform.baseservice;

import android.os.Looper;

import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's profile: a logger that keeps its lines when withLogger is set, a log path, and a
 * channel address when ip is not null.
 */
public class TestProfile implements ServiceProfileFactory, LogProfile, ChannelProfile, LogProfile.ILog {
    /**
     * A copy-on-write list, since lines may be added on other threads while a test reads them.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public volatile boolean offMainThread = false;
    private final boolean withLogger;
    private final String logPath;
    private final String ip;
    private final int port;

    public TestProfile(boolean withLogger, String logPath, String ip, int port) {
        this.withLogger = withLogger;
        this.logPath = logPath;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public LogProfile logProfile() {
        return this;
    }

    @Override
    public ChannelProfile channelProfile() {
        return ip == null ? null : this;
    }

    @Override
    public ILog getLog() {
        return withLogger ? this : null;
    }

    @Override
    public String logPath() {
        return logPath;
    }

    @Override
    public boolean isLogCat() {
        return false;
    }

    @Override
    public String ipAddress() {
        return ip;
    }

    @Override
    public int ipPort() {
        return port;
    }

    @Override
    public void outputLog(String strLog) {
        // Sticky: once any line is logged off the main looper, the flag stays true for the rest of
        // the test.
        offMainThread |= Looper.myLooper() != Looper.getMainLooper();
        lines.add(strLog);
    }
}
