// Stand-in for the io.socket socket.io client API that CoreService imports (no registry serves it).
package io.socket;

import org.json.JSONObject;

/** What a SocketIO reports to its user. */
public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
