/*
 * Checks under Robolectric that ServiceDataStore keeps its hdid and its flushed DNS list when init
 * is called again on the same application.
 */
package com.yy.platform.baseservice.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceDataStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts from this init, then calls init again itself to show that a repeated
        // init keeps what is already stored.
        ServiceDataStore.INSTANCE.init(app, 3);
    }

    @Test
    public void hdidIsMadeOnceAndKept() {
        String hdid = ServiceDataStore.INSTANCE.getHdid();
        assertFalse(hdid.isEmpty());
        // A second init must neither make a new hdid nor clear the one already made.
        ServiceDataStore.INSTANCE.init(app, 3);
        assertEquals(hdid, ServiceDataStore.INSTANCE.getHdid());
    }

    @Test
    public void dnsStoreGivesBackWhatWasFlushed() {
        // An empty store gives an empty array, not null.
        assertArrayEquals(new String[0], ServiceDataStore.INSTANCE.loadDnsStore());
        assertEquals(0, ServiceDataStore.INSTANCE.flushDnsStore(new String[] {"10.0.0.2", "10.0.0.1"}));
        // The init between the flush and the load must leave the flushed list in place.
        ServiceDataStore.INSTANCE.init(app, 3);
        assertArrayEquals(new String[] {"10.0.0.2", "10.0.0.1"}, ServiceDataStore.INSTANCE.loadDnsStore());
    }
}
