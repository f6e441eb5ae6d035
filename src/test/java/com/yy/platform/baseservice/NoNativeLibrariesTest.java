/*
 * Checks init when the native library fails to load. The channel then has no native side, sends
 * only its init report, and logs through the app's logger on the main thread.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.yy.gslbsdk.HttpDnsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs in a JVM without the native stand-in on its library path (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class NoNativeLibrariesTest {

    @Test
    public void initWithGslbStartsAChannelWithNoNativeSide() throws Exception {
        MetricsServer metrics = new MetricsServer();
        Application app = RuntimeEnvironment.getApplication();
        TestProfile profile = new TestProfile(true, null, "127.0.0.1", 1);
        try {
            IChannel channel = YYServiceCore.initWithGSLB(app, 1001, "key", profile, null);

            // initWithGSLB starts the DNS service even without the native library.
            assertNotNull(HttpDnsService.getService());
            assertFalse(((Channel) channel).isSdkService);
            assertSame(channel, YYServiceCore.getInstance());
            // A second init with other values is ignored and returns the same channel.
            assertSame(channel, YYServiceCore.init(app, 2, "other", null, null));
            // Without a native side, no network receiver is registered.
            assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

            Uri init = metrics.take("/content");
            assertEquals("metrics-overseas.service.example", init.getHost());
            assertEquals("ystinit", init.getQueryParameter("act"));
            assertEquals("1001", init.getQueryParameter("appid"));
            // The value is 0 because Channel.initReport writes 1 only for a channel with a native
            // side.
            assertEquals("0", init.getQueryParameter("native"));
            assertEquals(YYServiceCore.version(), init.getQueryParameter("sdkver"));

            Thread other = new Thread(() -> YYServiceCore.log("from another thread"));
            other.start();
            other.join();
            // Running the main looper delivers the line logged on the other thread. offMainThread
            // staying false shows the line was written on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(profile.lines.contains("from another thread"));
            assertTrue(profile.lines.contains("load YYAccessTransSDK failed"));
            assertFalse(profile.offMainThread);
            // deInit returns 0 when there was a channel to release.
            assertEquals(0, YYServiceCore.deInit());
        } finally {
            metrics.stop();
        }
    }
}
