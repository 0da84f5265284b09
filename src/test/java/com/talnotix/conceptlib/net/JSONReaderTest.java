/*
 * Runs the JSON reader against a local mock HTTP server and checks the request it makes and the
 * result it reports. The listener stores the parsed value and the success flag in result, and
 * await polls for it. An ERROR status fails but still passes the object. A body without status, or
 * an HTTP 500, fails with null. An array body read through the second listener succeeds.
 */
package com.talnotix.conceptlib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONReaderTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the listener's value and flag; it stays null until a callback runs.
     */
    private final AtomicReference<Object[]> result = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private Object[] await() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so a
        // callback posted there can run.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private JSONReader.OnCompleteListener listener() {
        return (json, ok) -> result.set(new Object[]{json, ok});
    }

    @Test
    public void postSendsTheFormAndReportsAnErrorStatusAsFailureWithTheObject() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"ERROR\",\"errors\":[{\"code\":\"E1\"}]}"));
        new JSONReader(server.url("/api/x").toString(),
                new ArrayList<>(Collections.singletonList(new Pair<>("email", "a@b.ro"))), listener());
        Object[] r = await();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The form pairs are URL-encoded in the body, so the @ becomes %40.
        assertEquals("email=a%40b.ro", request.getBody().readUtf8());
        assertFalse((Boolean) r[1]);
        assertEquals("E1", ((JSONObject) r[0]).getJSONArray("errors").getJSONObject(0).getString("code"));
    }

    @Test
    public void postWithoutStatusOrWithHttpErrorReportsNullFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":1}"));
        new JSONReader(server.url("/a").toString(), null, listener());
        Object[] r = await();
        assertNull(r[0]);
        assertFalse((Boolean) r[1]);

        // Cleared so the second await waits for the new request's answer instead of returning the
        // first.
        result.set(null);
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"status\":\"ok\"}"));
        new JSONReader(server.url("/b").toString(), null, listener());
        r = await();
        assertNull(r[0]);
        assertFalse((Boolean) r[1]);
    }

    @Test
    public void getWithListener2ParsesAnArray() throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"id\":7}]"));
        // With no form pairs and the second listener, the request is a GET and the array overload
        // answers.
        new JSONReader(server.url("/list?x=1").toString(), new JSONReader.OnCompleteListener2() {
            @Override
            public void onComplete(JSONArray jsonArray, boolean isSuccess) {
                result.set(new Object[]{jsonArray, isSuccess});
            }

            @Override
            public void onComplete(JSONObject json, boolean isSuccess) {
                result.set(new Object[]{json, isSuccess});
            }
        });
        Object[] r = await();
        assertEquals("GET", server.takeRequest().getMethod());
        assertTrue((Boolean) r[1]);
        assertEquals(7, ((JSONArray) r[0]).getJSONObject(0).getInt("id"));
    }
}
