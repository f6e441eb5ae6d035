/*
 * Sends SDK metrics through one background HandlerThread to a delegate reporter. init creates the
 * thread and a HiidoReporter bound to it; setReporter can swap in a caller-supplied delegate,
 * which also disables the key-return-code branch. Each report method only posts a task, so callers
 * never block on the delegate, and each task swallows any exception, so a failing delegate drops
 * just that report. StatisContent reports are stamped with the device id, the A/B id, network
 * state and time before they are sent. init must come before any report because reportHandler is
 * null until then; after shutdown, tasks run on the main looper with no delegate.
 */
package com.yy.platform.baseservice.statis;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.event.CountEvent;
import com.yy.platform.baseservice.event.EntryList;
import com.yy.platform.baseservice.event.ReturnCodeEvent;
import com.yy.platform.baseservice.event.StatisContent;
import com.yy.platform.baseservice.event.StatisEvent;
import com.yy.platform.baseservice.store.ServiceDataStore;

import java.util.Map;

public final class StatisReporter implements IChannelListener.IServiceHiidoMetricsStatisApi {
    private static StatisReporter instance = null;
    /**
     * True while the built-in HiidoReporter is the delegate; setReporter clears it and init sets
     * it again.
     */
    private boolean enabled = true;
    private IChannelListener.IServiceHiidoMetricsStatisApi reporter = null;
    private long serverTimeOffset = 0;
    /**
     * Stamped into every content entry as "ab".
     */
    private int abTestId = -1;
    private YYServiceCore.NetworkReceiver networkReceiver = null;
    private HandlerThread reportThread = null;
    private Handler reportHandler = null;

    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public synchronized static StatisReporter getInstance() {
        if(instance == null) {
            instance = new StatisReporter();
        }
        return instance;
    }

    private StatisReporter() { }

    /**
     * Each call starts a new HandlerThread and a new built-in reporter; YYServiceCore.init calls
     * it once per init.
     */
    public void init(int abTestId, YYServiceCore.NetworkReceiver receiver) {
        networkReceiver = receiver;
        this.abTestId = abTestId;

        reportThread = new HandlerThread("ServiceReporter");
        reportThread.start();
        reportHandler = new Handler(reportThread.getLooper());
        reporter = new HiidoReporter(reportHandler, HiidoReporter.Region.Overseas);
        enabled = true;
    }

    /**
     * quitSafely still delivers messages that are already due. The handler is then pointed at the
     * main looper so later posts do not go to a dead thread.
     */
    public void shutdown() {
        try {
            reportThread.quitSafely();
            reportHandler = new Handler(Looper.getMainLooper());

            reporter = null;
            enabled = true;
        } catch (Throwable ex) {

        }
    }

    /**
     * A null delegate is ignored, and the current reporter and flag are kept.
     */
    public void setReporter(IChannelListener.IServiceHiidoMetricsStatisApi newReporter) {
        if(newReporter != null) {
            reporter = newReporter;
            enabled = false;
        }
    }

    public void setServerTimeOffset(long serverTime) {
        serverTimeOffset = serverTime;
    }

    public long getServerTimeOffset() {
        return serverTimeOffset;
    }

    /**
     * hdid and realTime (in seconds) are captured on the caller's thread when the method is
     * called, while network state is read on the report thread when the task runs.
     */
    public void reportStatisticContent(final StatisContent content) {
        final String hdid = ServiceDataStore.INSTANCE.getHdid();
        final long realTime = System.currentTimeMillis() / 1000;

        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int networkType = networkReceiver.getNetworkType();
                    int changeCount = networkReceiver.getChangeCount();
                    long lastChangeTime = networkReceiver.getLastChangeTime();

                    // Mutates each entry's maps in place, adding hdid, ab, nt, ncn, nct and realt
                    // before sending.
                    for (EntryList.ContentEntry entry : content.entries) {
                        entry.stringValues.put("hdid", hdid);
                        entry.intValues.put("ab", abTestId);
                        entry.intValues.put("nt", networkType);
                        entry.intValues.put("ncn", changeCount);

                        entry.longValues.put("nct", lastChangeTime);
                        entry.longValues.put("realt", realTime);

                        YYServiceCore.log("report act=" + content.action + ",reatime=" + realTime);
                        reporter.reportStatisticContentTemporary(content.action, entry.intValues, entry.longValues, entry.stringValues);
                    }
                } catch (Throwable ex) {
                }
            }
        });
    }

    /**
     * The key-return-code call is used only for the actions "ystap" and "ystsvclogin" while the
     * built-in reporter is active. The content report is posted as a further task, so it is queued
     * after the return code.
     */
    public void reportEvent(final StatisEvent event) {
        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ReturnCodeEvent evt = event.returnCode;
                    if(enabled && ("ystap".equals(event.content.action) || "ystsvclogin".equals(event.content.action))) {
                        ((HiidoReporter)reporter).reportKeyReturnCode(evt.rescode, evt.msg, evt.businessId, evt.key);
                    } else {
                        reporter.reportReturnCode(evt.rescode, evt.msg, evt.businessId, evt.key);
                    }

                    reportStatisticContent(event.content);
                } catch (Throwable ex) {
                }
            }
        });
    }

    /**
     * Sends one reportCount per entry, in array order, all within a single task.
     */
    public void reportCountEvent(final CountEvent event) {
        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for(int i = 0; i < event.counts.length; ++ i) {
                        reporter.reportCount(event.businessId, event.act, event.counts[i].key, event.counts[i].count);
                    }
                } catch (Throwable ex) {
                }
            }
        });
    }

    public void reportReturnCodeEvent(final ReturnCodeEvent event) {
        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.reportReturnCode(event.rescode, event.msg, event.businessId, event.key);
                } catch (Throwable ex) {
                }
            }
        });
    }

    /**
     * This wrapper and the ones below forward to the delegate on the report thread. Map arguments
     * are passed by reference, so changes a caller makes before the task runs are what gets sent.
     */
    @Override
    public void reportReturnCode(final int rescode, final String msg, final long businessId, final String key) {
        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.reportReturnCode(rescode, msg, businessId, key);
                } catch (Throwable ex) {
                }
            }
        });
    }

    @Override
    public void reportCount(final int businessId, final String act, final String key, final long nCnt) {
        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.reportCount(businessId, act, key, nCnt);
                } catch (Throwable ex) {
                }
            }
        });
    }

    @Override
    public void reportCount(final int type, final String act, final String key, final long value, final int eventCount) {
        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.reportCount(type, act, key, value, eventCount);
                } catch (Throwable ex) {
                }
            }
        });
    }

    @Override
    public void reportStatisticContentTemporary(final String action, final Map<String, Integer> intValue, final Map<String, Long> longValue, final Map<String, String> stringValue) {
        reportHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.reportStatisticContentTemporary(action, intValue, longValue, stringValue);
                } catch (Throwable ex) {
                }
            }
        });
    }
}
