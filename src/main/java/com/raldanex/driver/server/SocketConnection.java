/*
 * Keeps a WebSocket session to Constants.URL_WS with the Autobahn library, passing received text
 * to ServerUtils and turning each open into account setup plus a connectivity notice. Each
 * sendMessage call restarts a 1000 ms ping loop. Pongs reset the count of unanswered pings; when
 * that count reaches five, the loop closes the socket and flags stopFromPing so onClose starts a
 * fresh connection. start and stop share isStarted, which onClose reads to decide whether the
 * account must be marked uninitialised.
 */
package com.raldanex.driver.server;

import android.os.Handler;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.Constants;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

class SocketConnection {
	private WebSocketConnection mConnection;
	private Runnable pingRunnable;
	private long pingTimestamp;
	private int pingsSent;
	private final ServerUtils serverUtils;

	public SocketConnection(ServerUtils _serverUtils) {
		serverUtils = _serverUtils;
		mConnection = new WebSocketConnection();
	}

	public boolean isConnected() {
		return mConnection != null && mConnection.isConnected();
	}

	private boolean isStarted = false;

	public void start() {
		isStarted = true;
		if (mConnection == null)
			mConnection = new WebSocketConnection();
		if (!mConnection.isConnected()) {
			try {
				WebSocketOptions options = new WebSocketOptions();
				options.setReconnectInterval(2000);
				mConnection.connect(Constants.URL_WS,
						new WebSocket.ConnectionHandler() {
							@Override
							public void onOpen() {
								onOpenActions();
							}

							@Override
							public void onTextMessage(String response) {
								Log.d("Server replyed with: " + response);
								serverUtils.processServerResponse(response);
							}

							@Override
							public void onRawTextMessage(byte[] payload) {
							}

							@Override
							public void onBinaryMessage(byte[] payload) {
							}

							@Override
							public void onPongMessage(byte[] payload) {
								processPong();
							}

							@Override
							public void onClose(int code, String reason) {
								Log.d("Socket connection lost.");
								// A ping-triggered close restarts here; start also sets isStarted
								// again, so that path marks the account uninitialised too, while a
								// close after stop does not.
								if (stopFromPing) {
									pingsSent = 0;
									start();
								}
								if (isStarted)
									serverUtils.setNotInit();
								serverUtils.refreshStatusBar();
							}

						}, options);
			} catch (WebSocketException e) {
				Log.printStackTrace(e);
			}
		} else
			onOpenActions();
	}

	private void onOpenActions() {
		serverUtils.initializeAccount();
		serverUtils.renabledConectivity();
	}

	public void sendMessage(String msg) {
		Log.d("sendMessage" + msg);
		if (isConnected() && msg != null && mConnection != null) {
			try {
				mConnection.sendTextMessage(msg);
			} catch (Exception e) {
				Log.printStackTrace(e);
				reinit();
			}
		}
		// Runs whether or not the text was sent: the old ping loop is removed and its count reset
		// before a new loop is posted, so only one loop runs.
		stopFromPing = false;
		stopPing();
		setPingRunnable();
	}

	private int pingTime = 1000;
	private int PINGS_MAX = 5;
	private boolean stopFromPing = false;
	private Handler pingHandler = new Handler();

	/**
	 * With no pong, ticks one to five raise pingsSent to 5 and the sixth tick, about 6 s after the
	 * last send, closes the socket; the loop keeps reposting itself even while disconnected.
	 */
	private void setPingRunnable() {
		pingRunnable = new Runnable() {
			@Override
			public void run() {
				if (isConnected()) {
					if (pingsSent >= PINGS_MAX) {
						Log.d("reconnect now");
						stop();
						stopFromPing = true;
					} else {
						try {
							mConnection.sendPingMessage(" ".getBytes());
							pingsSent++;
							pingTimestamp = System.currentTimeMillis();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
					android.util.Log.d("PING", "pingsSent: " + pingsSent);
				}
				pingHandler.postDelayed(this, pingTime);
			}
		};
		pingHandler.postDelayed(pingRunnable, pingTime);
	}

	private void processPong() {
		pingsSent = 0;
		android.util.Log.d("PING", "pong received");
		android.util.Log.d("PING",
				"ping time: " + (System.currentTimeMillis() - pingTimestamp));
	}

	private void stopPing() {
		if (pingRunnable != null)
			pingsSent = 0;
		pingHandler.removeCallbacks(pingRunnable);
	}

	/**
	 * After a failed send, a closed connection is restarted, while an open one reruns account
	 * setup and the connectivity notice.
	 */
	private void reinit() {
		Log.d("reinit");
		serverUtils.setNotInit();
		if (mConnection != null && !mConnection.isConnected())
			start();
		else
			onOpenActions();
	}

	public void stop() {
		isStarted = false;
		if (mConnection != null) {
			mConnection.disconnect();
			Log.d("disconnect socket");
			mConnection = null;
		}
	}

	public void sendInitMessage(String msg) {
		Log.d("sendInitMessage");
		if (mConnection != null && mConnection.isConnected() && msg != null) {
			Log.d(msg);
			try {
				mConnection.sendTextMessage(msg);
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
	}
}
