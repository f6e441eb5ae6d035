/*
 * Wraps one service channel. The two-argument constructor makes a channel with no native side,
 * whose calls do nothing apart from the init report. An SDK channel forwards its connect,
 * network-change and release calls to its native methods. startConnect stores the app's status
 * callback, and onNativeStatus later reads it on the handler's thread, so startConnect must come
 * first for a status to reach the app. initReport is independent of the other calls and always
 * sends one "ystinit" content row through StatisReporter.
 */
package com.yy.platform.baseservice;

import android.os.Handler;

import com.yy.platform.baseservice.event.EntryList;
import com.yy.platform.baseservice.event.StatisContent;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.statis.StatisReporter;

/**
 * A service channel. An SDK channel hands its work to the native library; one without a native
 * side only reports its init statistic.
 */
public class Channel implements IChannel {
    /**
     * The thread that status callbacks and their log lines are posted to.
     */
    private final Handler handler;
    private final LogProfile.ILog log;
    final boolean isSdkService;
    private IChannelListener.IChannelStatusNotify statusNotify = null;

    Channel(Handler handler, LogProfile.ILog log, boolean isSdkService) {
        this.handler = handler;
        this.log = log;
        this.isSdkService = isSdkService;
    }

    Channel(Handler handler, LogProfile.ILog log) {
        this(handler, log, false);
    }

    /**
     * Builds a single row. For app id 1001 on a channel with no native side, appid is 1001 and
     * native is 0, and the built-in reporter sends both as query values of one content request.
     */
    void initReport(long appId, String appName, String appVersion, String sdkVersion) {
        StatisContent content = new StatisContent("ystinit");
        EntryList.ContentEntry entry = new EntryList.ContentEntry();
        entry.longValues.put("appid", appId);
        entry.intValues.put("native", isSdkService ? 1 : 0);
        entry.stringValues.put("appname", appName);
        entry.stringValues.put("appver", appVersion);
        entry.stringValues.put("sdkver", sdkVersion);
        content.entries.add(entry);
        StatisReporter.getInstance().reportStatisticContent(content);
    }

    /**
     * An empty address means the access point found through DNS. The status arrives later, through
     * onNativeStatus.
     */
    void startConnect(String ip, int port, IChannelListener.IChannelStatusNotify notify) {
        statusNotify = notify;
        if (isSdkService) {
            // The address goes over as bytes in the platform's default charset. Without a native
            // side the callback is still kept, but nothing connects.
            nativeConnect(ip.getBytes(), port);
        }
    }

    void onNetworkChange(int status) {
        if (isSdkService) {
            nativeNetworkChange(status);
        }
    }

    void release() {
        if (isSdkService) {
            nativeRelease();
        }
    }

    /**
     * Called by the native library, on any thread; the app hears the status on the handler's
     * thread.
     */
    void onNativeStatus(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The logger and the callback may each be null, so each is checked before use.
                if (log != null) {
                    log.outputLog("channel status:" + status);
                }
                if (statusNotify != null) {
                    statusNotify.onStatus(status);
                }
            }
        });
    }

    private native void nativeConnect(byte[] ip, int port);

    private native void nativeNetworkChange(int status);

    private native void nativeRelease();
}
