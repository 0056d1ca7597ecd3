// Stand-in for io.socket.SocketIO of the old socket.io-java-client: hands on to
// io.socket:socket.io-client 2.x. Each SocketIO is one connection that does not reconnect by
// itself; events go both ways with their JSON arguments, and the connection's life is reported to
// the IOCallback (onConnect, onDisconnect, onError).
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

public class SocketIO {
    private final Socket socket;
    /** set by disconnect(): a connection closed on purpose is not reported */
    private volatile boolean closing = false;

    public SocketIO(String url) throws MalformedURLException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        try {
            socket = IO.socket(new URL(url).toURI(), options);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    public void connect(final IOCallback callback) {
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            public void call(Object... args) {
                if (!closing) {
                    callback.onDisconnect();
                }
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            public void call(Object... args) {
                Object cause = args.length > 0 ? args[0] : null;
                callback.onError(new SocketIOException("Connection failed: " + cause,
                        cause instanceof Throwable ? (Throwable) cause : null));
            }
        });
        // args are the event name, its arguments and, if the server asks for one, an Ack
        socket.onAnyIncoming(new Emitter.Listener() {
            public void call(Object... args) {
                int end = args.length > 1 && args[args.length - 1] instanceof Ack ? args.length - 1 : args.length;
                // The ack is always null, even when the server asks for one, where the old client
                // hands over an IOAcknowledge that answers it.
                callback.on((String) args[0], null, Arrays.copyOfRange(args, 1, end));
            }
        });
        socket.connect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public void emit(String event, IOAcknowledge ack, Object... args) {
        // The ack is dropped, so the server's reply never reaches it, where the old client calls
        // it with that reply.
        socket.emit(event, args);
    }

    public void disconnect() {
        closing = true;
        socket.disconnect();
    }
}
