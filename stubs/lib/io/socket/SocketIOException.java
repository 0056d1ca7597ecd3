// Stand-in for io.socket.SocketIOException of the old socket.io-java-client: a failed connection.
package io.socket;

public class SocketIOException extends Exception {
    private static final long serialVersionUID = 1L;

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
