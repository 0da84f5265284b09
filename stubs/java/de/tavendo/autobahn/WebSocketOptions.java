// Stand-in for Autobahn's WebSocketOptions: the reconnect interval after a dropped connection (0: none).
package de.tavendo.autobahn;

public class WebSocketOptions {
    private int reconnectInterval;

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }
}
