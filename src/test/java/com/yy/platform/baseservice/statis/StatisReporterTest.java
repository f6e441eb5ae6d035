/*
 * Tests StatisReporter by plugging in a reporter that turns each call into a line on a queue, then
 * checking the lines in order. Before each test, setUp initializes the data store, a network
 * receiver and the reporter with 5, which shows up as ab=5 in content rows. tearDown shuts the
 * reporter down after each test. The key-path test sets no reporter and instead reads the built-in
 * reporter's requests from MetricsServer.
 */
package com.yy.platform.baseservice.statis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.MetricsServer;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.event.CountEvent;
import com.yy.platform.baseservice.event.EntryList;
import com.yy.platform.baseservice.event.ReturnCodeEvent;
import com.yy.platform.baseservice.event.StatisContent;
import com.yy.platform.baseservice.event.StatisEvent;
import com.yy.platform.baseservice.store.ServiceDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatisReporterTest {
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final IChannelListener.IServiceHiidoMetricsStatisApi recorder = new IChannelListener.IServiceHiidoMetricsStatisApi() {
        @Override
        public void reportReturnCode(int rescode, String msg, long businessId, String key) {
            calls.add("code " + rescode + " " + msg + " " + businessId + " " + key);
        }

        @Override
        public void reportCount(int businessId, String act, String key, long nCnt) {
            calls.add("count " + businessId + " " + act + " " + key + " " + nCnt);
        }

        @Override
        public void reportCount(int type, String act, String key, long value, int eventCount) {
            calls.add("count " + type + " " + act + " " + key + " " + value + " " + eventCount);
        }

        @Override
        public void reportStatisticContentTemporary(String action, Map<String, Integer> intValue, Map<String, Long> longValue, Map<String, String> stringValue) {
            // Copying into TreeMaps sorts the keys, so each map prints in a fixed order whatever
            // the caller's map type.
            calls.add("content " + action + " " + new TreeMap<>(intValue) + " " + new TreeMap<>(longValue) + " " + new TreeMap<>(stringValue));
        }
    };
    private final StatisReporter reporter = StatisReporter.getInstance();
    private YYServiceCore.NetworkReceiver networkReceiver;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceDataStore.INSTANCE.init(app, 1);
        networkReceiver = new YYServiceCore.NetworkReceiver();
        // This same receiver later supplies the nt value that the content test expects.
        networkReceiver.setContext(app);
        reporter.init(5, networkReceiver);
    }

    @After
    public void tearDown() {
        // Shutting down after every test keeps reports from one test out of the next test's
        // recorder.
        reporter.shutdown();
    }

    private static StatisContent content(String action, String name, String value) {
        StatisContent content = new StatisContent(action);
        EntryList.ContentEntry entry = new EntryList.ContentEntry();
        entry.stringValues.put(name, value);
        content.entries.add(entry);
        return content;
    }

    private String next() throws InterruptedException {
        // Waits up to ten seconds and returns null on timeout, which then fails the comparison.
        return calls.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void contentGetsDeviceAbTestAndNetworkFields() throws Exception {
        reporter.setReporter(recorder);
        long before = System.currentTimeMillis() / 1000;
        reporter.reportStatisticContent(content("act1", "k", "v"));

        String line = next();
        // realt depends on the clock, so it is read back from the line itself. It must fall
        // between the seconds taken before the report and after it.
        long realt = Long.parseLong(line.replaceAll(".*realt=(\\d+).*", "$1"));
        // The reporter adds ab, ncn and nt to the int values, nct and realt to the longs, and hdid
        // to the strings, next to the row's own k=v.
        assertEquals("content act1 {ab=5, ncn=0, nt=" + networkReceiver.getNetworkType() + "} {nct=0, realt=" + realt
                + "} {hdid=" + ServiceDataStore.INSTANCE.getHdid() + ", k=v}", line);
        assertTrue(before <= realt && realt <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void eventsCountsAndCodesReachTheAppsReporter() throws Exception {
        reporter.setReporter(recorder);
        reporter.reportEvent(new StatisEvent(new ReturnCodeEvent(3, "m", 7, "key"), content("ystap", "a", "b")));
        assertEquals("code 3 m 7 key", next());
        // Only the prefix is compared, because the added fields are checked in the test above.
        assertEquals("content ystap", next().substring(0, 13));

        reporter.reportCountEvent(new CountEvent(9, "act", new CountEvent.Count("x", 1), new CountEvent.Count("y", 2)));
        assertEquals("count 9 act x 1", next());
        // Two counts in one event give two calls, in array order.
        assertEquals("count 9 act y 2", next());

        reporter.reportReturnCodeEvent(new ReturnCodeEvent(4, "n", 8, "k2"));
        reporter.reportReturnCode(5, "o", 9, "k3");
        reporter.reportCount(1, "a", "k", 2);
        reporter.reportCount(1, "a", "k", 2, 3);
        reporter.reportStatisticContentTemporary("act2", new HashMap<>(), new HashMap<>(), new HashMap<>());
        // Calls made back to back arrive in the order they were made.
        assertEquals("code 4 n 8 k2", next());
        assertEquals("code 5 o 9 k3", next());
        assertEquals("count 1 a k 2", next());
        assertEquals("count 1 a k 2 3", next());
        assertEquals("content act2 {} {} {}", next());
    }

    @Test
    public void keyActionsTakeTheKeyPathOfTheBuiltInReporter() throws Exception {
        MetricsServer metrics = new MetricsServer();
        try {
            reporter.reportEvent(new StatisEvent(new ReturnCodeEvent(3, "m", 7, "key"), content("ystsvclogin", "a", "b")));
            // With no reporter set here, the built-in one sends the code for a ystsvclogin row to
            // the keycode path, then sends the content.
            assertEquals("3", metrics.take("/keycode").getQueryParameter("rescode"));
            assertEquals("ystsvclogin", metrics.take("/content").getQueryParameter("act"));

            reporter.reportEvent(new StatisEvent(new ReturnCodeEvent(4, "m", 7, "key"), content("other", "a", "b")));
            // Any other action sends its code to the plain code path.
            assertEquals("4", metrics.take("/code").getQueryParameter("rescode"));
        } finally {
            metrics.stop();
        }
    }

    @Test
    public void reportsAfterShutdownAreDropped() throws Exception {
        reporter.setReporter(recorder);
        reporter.shutdown();
        reporter.reportCount(1, "a", "k", 2);
        reporter.reportStatisticContent(content("act1", "k", "v"));
        // Running the main looper first flushes anything posted, so an empty queue after 100 ms
        // means the reports were dropped.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(calls.poll(100, TimeUnit.MILLISECONDS));
    }
}
