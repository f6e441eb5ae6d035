/*
 * Checks HiidoReporter's wire format through the proxy listener. One content request must arrive
 * with its query values read back as sent, including a string with a space and an ampersand. One
 * count request must follow it.
 */
package com.yy.platform.baseservice.statis;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.yy.platform.baseservice.MetricsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HiidoReporterTest {

    @Test
    public void eachMetricIsOneRequestToTheRegionsServer() throws Exception {
        MetricsServer metrics = new MetricsServer();
        // A handler thread of its own runs the blocking HTTP calls while the test waits in take.
        HandlerThread thread = new HandlerThread("test");
        thread.start();
        try {
            HiidoReporter reporter = new HiidoReporter(new Handler(thread.getLooper()), HiidoReporter.Region.Overseas);
            reporter.reportStatisticContentTemporary("act", Collections.singletonMap("i", 1),
                    Collections.singletonMap("l", 2L), Collections.singletonMap("s", "a b&c"));
            reporter.reportCount(7, "act", "key", 3);

            // Both requests are posted to one handler, so the content request arrives before the
            // count request.
            Uri content = metrics.take("/content");
            assertEquals("metrics-overseas.service.example", content.getHost());
            assertEquals("act", content.getQueryParameter("act"));
            assertEquals("1", content.getQueryParameter("i"));
            assertEquals("2", content.getQueryParameter("l"));
            assertEquals("a b&c", content.getQueryParameter("s"));
            assertEquals("3", metrics.take("/count").getQueryParameter("count"));
        } finally {
            thread.quit();
            metrics.stop();
        }
    }
}
