// Stand-in for io.socket.IOAcknowledge of the old socket.io-java-client. The app only passes it
// around (always null) and never asks for or answers an acknowledgement.
package io.socket;

/**
 * Declares no ack method, unlike the client library's IOAcknowledge, which has ack(Object...
 * args).
 */
public interface IOAcknowledge {
}
