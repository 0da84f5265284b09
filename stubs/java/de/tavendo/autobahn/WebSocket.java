// Stand-in for Autobahn's WebSocket interface: the calls SocketConnection makes and the events it handles.
package de.tavendo.autobahn;

public interface WebSocket {

    interface ConnectionHandler {
        void onOpen();

        void onClose(int code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);

        void onPongMessage(byte[] payload);
    }

    void connect(String wsUri, ConnectionHandler wsHandler, WebSocketOptions options) throws WebSocketException;

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);

    void sendPingMessage(byte[] payload);
}
