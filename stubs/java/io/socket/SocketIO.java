// Stand-in for the io.socket socket.io client API that CoreService imports (no registry serves it):
// a thin replacement that hands the work on to io.socket:socket.io-client.
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * One connection of its own to a socket.io server, without automatic reconnection.
 */
public class SocketIO {
    private final URL url;
    private Socket socket;
    private IOCallback callback;
    /** Set once onDisconnect has been reported: nothing of this socket reaches the callback after it. */
    private boolean closed;

    public SocketIO(final String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public synchronized void connect(final IOCallback callback) throws URISyntaxException {
        this.callback = callback;
        final IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        socket = IO.socket(url.toURI(), options);
        socket.on(Socket.EVENT_CONNECT, args -> deliver(() -> callback.onConnect()));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> deliver(() -> callback.onError(
                new SocketIOException(args.length > 0 ? String.valueOf(args[0]) : "connect error"))));
        socket.on(Socket.EVENT_DISCONNECT, args -> closeAndReport());
        socket.onAnyIncoming(args -> deliver(() -> {
            final String event = (String) args[0];
            final Object[] payload = Arrays.copyOfRange(args, 1, args.length);
            if ("message".equals(event) && payload.length > 0 && payload[0] instanceof JSONObject) {
                callback.onMessage((JSONObject) payload[0], null);
            } else if ("message".equals(event) && payload.length > 0) {
                callback.onMessage(String.valueOf(payload[0]), null);
            } else {
                // Every event reaches on() with a null acknowledgement, even when the server asks
                // for one; the io.socket client hands an IOAcknowledge in that case and null only
                // when none is asked for.
                callback.on(event, null, payload);
            }
        }));
        socket.connect();
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void emit(final String event, final Object... args) {
        if (socket != null) {
            socket.emit(event, args);
        }
    }

    /** Closes the connection; onDisconnect is reported before this returns. */
    public void disconnect() {
        if (socket != null) {
            socket.off();
            socket.offAnyIncoming();
            socket.disconnect();
        }
        closeAndReport();
    }

    private synchronized void closeAndReport() {
        if (!closed && callback != null) {
            closed = true;
            callback.onDisconnect();
        }
    }

    private synchronized void deliver(final Runnable report) {
        if (!closed) {
            report.run();
        }
    }
}
