// Stand-in for the io.socket socket.io client API that CoreService imports (no registry serves it).
package io.socket;

/** A failure to connect, handed to IOCallback.onError. */
public class SocketIOException extends Exception {
    public SocketIOException(final String message) {
        super(message);
    }
}
