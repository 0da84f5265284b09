/*
 * Holds one OkHttp WebSocket to Constants.URL_WS for the whole process and acts as its listener.
 * start posts the connect 1000 ms ahead on a main-thread Handler. The listener callbacks then set
 * isConnected and webSocket and report open, close and failure to ServerUtils. A failure schedules
 * a new start unless stop was called, and sendMessage reopens the socket after 30 s without a
 * received text message. stop sets isStoped and clears every queued runnable.
 */
package com.raldanex.driver.server;

import android.os.Handler;
import android.os.Looper;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.Constants;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

class SocketConnection2 extends WebSocketListener {

    private static SocketConnection2 instance;

    private OkHttpClient okHttpClient;
    private WebSocket webSocket;
    private static final long RECONNECT_INTERVAL = 1000L;
    private ServerUtils serverUtils;

    /**
     * Set only by onOpen and cleared by onClosing, onClosed and onFailure; isConnected() also
     * needs a socket object.
     */
    private boolean isConnected;

    private Handler handler;
    private Runnable connectRunnable;
    private Runnable reconnectRunnable;
    private boolean isStoped;

    /**
     * Rebinds serverUtils on every call, so callbacks always reach the ServerUtils that asked
     * last, while the client and socket state stay shared.
     */
    public static SocketConnection2 getInstance(ServerUtils serverUtils) {
        Log.d("getInstance");
        if (instance == null) {
            Log.d("instance is null, creating now");
            instance = new SocketConnection2(serverUtils);
        }
        instance.serverUtils = serverUtils;
        return instance;
    }

    private SocketConnection2(ServerUtils serverUtils) {
        super();
        Log.d("create socket connection");
        this.serverUtils = serverUtils;
        okHttpClient = new OkHttpClient.Builder()
                .pingInterval(1500, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();

        // Connects, retries and idle restarts all run on the main thread through this one handler,
        // which lets stop cancel them in a single call.
        handler = new Handler(Looper.getMainLooper());

        isStoped = false;
    }

    boolean isConnected() {
        return (isConnected && webSocket != null);
    }

    public void start() {
        Log.d("start webSocket");
        isStoped = false;
        final Request request = new Request.Builder()
                .url(Constants.URL_WS)
                .build();
        connectRunnable = new Runnable() {
            @Override
            public void run() {
                // While a socket object exists, from creation until onClosed or onFailure clears
                // it, a connect does nothing, so repeated starts never open a second socket.
                if (webSocket == null) {
                    webSocket = okHttpClient.newWebSocket(request, SocketConnection2.this);
                }
            }
        };
        handler.postDelayed(connectRunnable, RECONNECT_INTERVAL);
    }

    /**
     * A failure posts start 1000 ms later, and start posts its connect another 1000 ms on, so
     * attempts repeat about every 2000 ms plus the connect time until one opens or stop runs.
     */
    private void onFailureReconnect() {
        Log.d("on fail reconnect: isConnected: " + isConnected() + " isStoped: " + isStoped);
        if (!isConnected && !isStoped) {
            reconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    start();
                }
            };
            handler.postDelayed(reconnectRunnable, RECONNECT_INTERVAL);
        }
    }

    private void onOpenActions() {
        serverUtils.initializeAccount();
        serverUtils.renabledConectivity();
    }

    /**
     * Updated only by text messages, and 0 until the first one arrives.
     */
    private long lastTimestampReceived;

    void sendMessage(String msg) {
        // Read once: onFailure and onClosed clear the field on OkHttp's thread.
        WebSocket webSocket = this.webSocket;
        // The message goes out first, on the socket open now.
        if (isConnected && webSocket != null) {
            Log.d("sendMessage" + msg);
            webSocket.send(msg);
        }
        // lastTimestampReceived starts at 0, so the first send always takes this branch. A live
        // socket is closed after the message and reopened 2000 ms later.
        if (System.currentTimeMillis() - lastTimestampReceived > 30 * 1000) { // 30 sec
            Log.d("long inactivity detected, reconnect now");
            if(isConnected && webSocket != null) {
                handler.removeCallbacks(reconnectRunnable);
                handler.removeCallbacks(connectRunnable);
                Log.d("disconnect socket");
                webSocket.close(1000, "Goodbye!");
            }
            // Posted even when no socket was open; the connect then follows 1000 ms after this
            // start, about 3000 ms after the send.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            }, RECONNECT_INTERVAL * 2);
        }
    }

    public void stop() {
        isStoped = true;
        // Drops every pending connect, reconnect and idle restart, open socket or not.
        handler.removeCallbacksAndMessages(null);
        // webSocket is left set here; onClosed clears it once the close completes.
        WebSocket webSocket = this.webSocket;
        if(isConnected && webSocket != null) {
            Log.d("disconnect socket");
            webSocket.close(1000, "Goodbye!");
        }
    }

    void sendInitMessage(String msg) {
        Log.d("sendInitMessage");
        if (isConnected()) {
            Log.d(msg);
            try {
                webSocket.send(msg);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Log.d("onOpen");
        isConnected = true;
        onOpenActions();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        /* all text messages are received here */
        Log.d("Server replyed with: " + text);
        // Every text message signals restored connectivity and refreshes the idle timer that
        // sendMessage checks.
        serverUtils.renabledConectivity();
        serverUtils.processServerResponse(text);
        lastTimestampReceived = System.currentTimeMillis();
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {

    }

    /**
     * Marks the link down but leaves webSocket set, so a connect run before onClosed does nothing;
     * neither close callback schedules a reconnect.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        serverUtils.noConectivity();
        serverUtils.refreshStatusBar();
        Log.d("onClosing: " + reason);
        isConnected = false;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        serverUtils.noConectivity();
        serverUtils.refreshStatusBar();
        Log.d("onClosed: " + reason);
        this.webSocket = null;
        isConnected = false;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        serverUtils.noConectivity();
        serverUtils.refreshStatusBar();
        Log.d("onFailure: " + t.toString());
        // Clearing both fields before the retry lets onFailureReconnect pass its check and lets
        // the next connect build a new socket.
        isConnected = false;
        this.webSocket = null;
        onFailureReconnect();
    }
}
