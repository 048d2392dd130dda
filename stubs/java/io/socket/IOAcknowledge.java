// Stand-in for the io.socket socket.io client API that CoreService imports (no registry serves it).
package io.socket;

/**
 * The acknowledgement handed along with an incoming event; CoreService never answers one, so the
 * replacement hands none (null).
 */
public interface IOAcknowledge {
}
