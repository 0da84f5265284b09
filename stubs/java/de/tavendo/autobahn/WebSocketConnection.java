// Stand-in for Autobahn's WebSocketConnection: hands the socket on to okhttp3's WebSocket and reports its events
// to the ConnectionHandler on the main thread. A dropped connection is opened again after the options' reconnect
// interval; disconnect() closes it for good and reports onClose.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketConnection implements WebSocket {
    /**
     * onClose gets standard WebSocket close codes here (1000 after disconnect(), 1006 after a
     * failure, otherwise the server's own code), unlike Autobahn, whose ConnectionHandler reports
     * its own small codes such as CLOSE_NORMAL = 1.
     */
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_ABNORMAL = 1006;
    // okhttp3 pings on its own and fails the socket when a pong is missed.
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().pingInterval(5, TimeUnit.SECONDS).build();

    private final Handler main = new Handler(Looper.getMainLooper());
    private okhttp3.WebSocket socket;
    private boolean open;
    private Request request;
    private ConnectionHandler handler;
    private WebSocketOptions options;
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            if (socket == null && request != null)
                open();
        }
    };

    @Override
    public void connect(String wsUri, ConnectionHandler wsHandler, WebSocketOptions options) throws WebSocketException {
        if (socket != null)
            throw new WebSocketException("already connected");
        try {
            request = new Request.Builder().url(wsUri).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new WebSocketException("invalid WebSocket URI " + wsUri);
        }
        handler = wsHandler;
        this.options = options;
        open();
    }

    private void open() {
        socket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(final okhttp3.WebSocket ws, Response response) {
                post(ws, new Runnable() {
                    @Override
                    public void run() {
                        open = true;
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket ws, final String text) {
                post(ws, new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(okhttp3.WebSocket ws, final ByteString bytes) {
                post(ws, new Runnable() {
                    @Override
                    public void run() {
                        handler.onBinaryMessage(bytes.toByteArray());
                    }
                });
            }

            @Override
            public void onClosing(okhttp3.WebSocket ws, int code, String reason) {
                ws.close(code, null);
                lost(ws, code, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket ws, Throwable t, Response response) {
                lost(ws, CLOSE_ABNORMAL, String.valueOf(t));
            }
        });
    }

    private void post(final okhttp3.WebSocket ws, final Runnable event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (ws == socket)
                    event.run();
            }
        });
    }

    private void lost(final okhttp3.WebSocket ws, final int code, final String reason) {
        post(ws, new Runnable() {
            @Override
            public void run() {
                socket = null;
                open = false;
                handler.onClose(code, reason);
                if (options != null && options.getReconnectInterval() > 0)
                    main.postDelayed(reconnect, options.getReconnectInterval());
            }
        });
    }

    @Override
    public void disconnect() {
        request = null;
        main.removeCallbacks(reconnect);
        if (socket == null)
            return;
        socket.close(CLOSE_NORMAL, null);
        socket = null;
        open = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onClose(CLOSE_NORMAL, "disconnect");
            }
        });
    }

    @Override
    public boolean isConnected() {
        return open && socket != null;
    }

    @Override
    public void sendTextMessage(String payload) {
        if (!isConnected())
            throw new IllegalStateException("not connected");
        socket.send(payload);
    }

    /** okhttp3 sends the pings itself and drops a socket whose pong is late, so an open socket answers. */
    @Override
    public void sendPingMessage(final byte[] payload) {
        if (!isConnected())
            return;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected())
                    handler.onPongMessage(payload);
            }
        });
    }
}
