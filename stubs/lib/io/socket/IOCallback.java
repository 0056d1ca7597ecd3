// Stand-in for io.socket.IOCallback of the old socket.io-java-client: what a SocketIO reports.
package io.socket;

/**
 * Lacks the library's two onMessage methods for plain and JSON messages.
 */
public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
