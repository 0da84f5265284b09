package com.raldanex.driver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that run the app: a host (see AppHost) for each test, shut down after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        // A fresh host for every test, with every service allowed.
        host = new AppHost().allowAll();
    }

    @After
    public void stopHost() throws Exception {
        // JUnit runs this even when the test fails, so no host outlives its test.
        host.shutdown();
    }
}
