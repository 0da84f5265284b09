/*
 * Holds one lazily created OkHttp client, shared by every caller of getInstance, with a 10 MiB
 * disk cache and 30-second timeouts.
 */
package com.talnotix.conceptlib.net;

import android.os.Environment;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class OKHttpClientSingleton {
    private static OKHttpClientSingleton mInstance = null;
    private OkHttpClient client;

    public static OKHttpClientSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new OKHttpClientSingleton();
        }
        return mInstance;
    }

    private OKHttpClientSingleton() {
        client = new OkHttpClient();
        // The cache lives at the device data directory path plus "/cache/".
        File file = new File(Environment.getDataDirectory().getPath() + "/cache/");
        file.mkdirs();
        final int cachSize = 10 * 1024 * 1024; // 10 MiB
        Cache cache = new Cache(file, cachSize);
        client.setCache(cache);

        // 30 * 1000 gives 30000 ms, set separately for connect, write and read.
        final long REQUEST_TIMEOUT = 30 * 1000;
        client.setConnectTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setReadTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public OkHttpClient getClient() {
        return client;
    }

}
