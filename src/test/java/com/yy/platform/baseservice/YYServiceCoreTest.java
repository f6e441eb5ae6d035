/*
 * Drives YYServiceCore with the native library loaded. The tests cover connecting, status
 * callbacks, the init log line, deInit, the DNS fallback and network-change forwarding. Each test
 * leaves deInit to tearDown. waitFor runs the main looper so that statuses posted by
 * Channel.onNativeStatus are delivered.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.platform.baseservice.profile.DefaultServiceProfile;
import com.yy.platform.baseservice.store.ServiceDataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs with the native stand-in (stubs/native) on the library path.
 */
@RunWith(RobolectricTestRunner.class)
public class YYServiceCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final IChannelListener.IChannelStatusNotify notify = status -> {
        // A status delivered off the main thread is stored negated, so a callback on the wrong
        // thread shows up as, say, -1 and fails the equality checks.
        statuses.add(Looper.myLooper() == Looper.getMainLooper() ? status : -status);
    };

    @After
    public void tearDown() {
        YYServiceCore.deInit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds in all; each round runs pending
        // main-looper tasks before checking again.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startConnectsToTheProfileAddressAndStopReleasesIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Limits accept to ten seconds, so a channel that never connects fails the test
            // instead of hanging it.
            server.setSoTimeout(10000);
            TestProfile profile = new TestProfile(true, null, "127.0.0.1", server.getLocalPort());
            YYServiceCore.setUseTrans(false);
            YYServiceCore.setABTest(7);
            IChannel channel = YYServiceCore.initWithGSLB(app, 1001, "key", profile, notify);
            // Both values are changed right after init, yet the init line still shows trans=0 and
            // ab=7, so both are read during init.
            YYServiceCore.setUseTrans(true);
            YYServiceCore.setABTest(-1);

            assertTrue(((Channel) channel).isSdkService);
            assertSame(channel, YYServiceCore.init(app, 2, "other", null, null));
            // Returns once the channel opens its connection; the status that follows, 1, means
            // connected.
            server.accept().close();
            waitFor(() -> !statuses.isEmpty());
            assertEquals(List.of(1), statuses);
            String init = profile.lines.stream().filter(line -> line.startsWith("init app=")).findFirst().get();
            assertTrue(init, init.matches("init app= ver= sdk=2\\.8\\.14 appid=1001 net=[012] logcat=0 trans=0 ab=7 hdid="
                    + ServiceDataStore.INSTANCE.getHdid()));
            assertFalse(profile.offMainThread);

            assertEquals(0, YYServiceCore.deInit());
            // A second deInit has nothing to release and returns -1.
            assertEquals(-1, YYServiceCore.deInit());
            IChannel fresh = YYServiceCore.getInstance();
            assertNotSame(channel, fresh);
            // After deInit, getInstance hands out a new channel with no native side.
            assertFalse(((Channel) fresh).isSdkService);
        }
    }

    @Test
    public void withoutProfilesLinesGoToFilesAndTheAccessPointComesFromDns() throws Exception {
        YYServiceCore.initWithGSLB(app, 1002, null, null, notify);

        File log = new File(app.getFilesDir() + DefaultServiceProfile.LOG_PATH_SUFFIX, "yyservicesdk.log");
        // With no profile the default one applies, so the service's lines go to a file under the
        // default folder rather than to a logger.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(" appid=1002 "));
        // Port 0, as no channel profile gives one: the connection fails.
        waitFor(() -> !statuses.isEmpty());
        assertEquals(List.of(2), statuses);
        // The address that DNS gave is stored as the only entry of the DNS store.
        assertArrayEquals(new String[] {"127.0.0.1"}, ServiceDataStore.INSTANCE.loadDnsStore());
    }

    @Test
    public void eachNetworkChangeReachesTheChannelOnce() throws Exception {
        TestProfile profile = new TestProfile(true, null, "127.0.0.1", 1);
        YYServiceCore.initWithGSLB(app, 1003, "key", profile, notify);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Wifi twice, then mobile, then no network, which the shadow reports as a null active
        // network.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        for (int type : types) {
            shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<String> changes = new ArrayList<>();
        for (String line : profile.lines) {
            if (line.startsWith("network change")) {
                changes.add(line);
            }
        }
        // Wifi maps to 1, mobile to 2 and no network to 0. The repeated wifi broadcast adds no
        // line, so only actual changes reach the channel.
        assertEquals(List.of("network change 1", "network change 2", "network change 0"), changes);
    }
}
