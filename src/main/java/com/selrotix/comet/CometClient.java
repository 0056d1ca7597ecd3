/*
 * Keeps one Socket.IO connection to the comet server, authenticates on each connect, and routes
 * incoming events to registered handlers whose filters permit them. Outgoing emits go into a FIFO
 * queue. A background thread drains it and sends only while the client is authorized, so callers
 * can emit before the connection is ready. The flow is start, connect, onConnect, performAuth,
 * then an "auth" reply to AuthEventHandler, then setAuthorized(true), which releases the queue.
 * Errors and disconnects clear authorization and schedule a reconnect after RECONNECT_TIMEOUT.
 * initialize must run before the first getInstance, because the constructor copies the static
 * context.
 */
package com.selrotix.comet;

import android.app.Activity;
import android.content.Context;

import com.selrotix.comet.filter.IFilter;
import com.selrotix.comet.model.Auth;
import com.selrotix.comet.model.AuthResponse;
import com.selrotix.comet.model.ICometEvent;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.ModelUserAuth;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CometClient {

	public static final String LOG = "CometClient";
	
	/**
	 * timeout for reconnection task in milliseconds
	 */
	private static final int RECONNECT_TIMEOUT = 5000;

	/* STATIC PART */
	/* SINGLETON IMPLEMENTATION */
	private static CometClient instance = null;
	
	/**
	 * Get instance of CometClient.
	 * 
	 * @warning You have to call initialize method first
	 * 
	 * @return instance of CometClient
	 */
	public static CometClient getInstance() {
		if (instance == null) {
			// Creating the instance also registers the auth handler and starts the sender thread.
			instance = new CometClient();
		}
		return instance;
	}

	public static void removeInstance() {
		if (instance!= null) {
			// disconnect and deregister remaining event handlers
			instance.disconnect();
			instance.cleanup();
		}
		// Clearing the field makes the next getInstance build a fresh client, which reads the
		// static context again.
		instance = null;
	}
	
	private static Context staticContext = null;
	
	/**
	 * Objects that keep the connection in use; when the last one is unregistered, the client
	 * disconnects.
	 */
	private Set<Object> registeredActivities = new HashSet<Object>();
	/**
	 * Guarded by its own monitor; incoming events loop over a copy taken under that lock.
	 */
	private List<IEventHandler> eventHandlers = new ArrayList<IEventHandler>();

	/**
	 * Mirrors the queue's flag; setAuthorized updates both together.
	 */
	private boolean isAuthorized = false;
	
	/* URL OF THE COMET SERVER */
	private String cometUrl;
	
	/* CONTEXT */
	private Context context = null;
	
	/* TIMER RESPONSIBLE FOR RECONNECTIONS IF CONNECTION FAILS */
	private Timer reconnectTimer;
	
	/* TASK THAT CAN CONNECT WITH THE SERVER */
	private static ConnectTask connectTask;
	
	/* SOCKET */
	private SocketIO socket;
	
	/**
	 * Sender thread; it holds emits until setAuthorized(true) and then sends them in order.
	 */
	private EmitQueue emitQueue = new EmitQueue();
	
	private AuthEventHandler authEventHandler = new AuthEventHandler();
	
	private CometClient() {
		// Copies whatever initialize stored; if initialize was not called first, this is null.
		this.context = CometClient.staticContext;
		registerEventHandler(authEventHandler);
		emitQueue.start();
	}

	public void registerActivity(Object activity) {
		synchronized (registeredActivities) {
			registeredActivities.add(activity);
		}
	}

	public void unregisterActivity(Activity activity) {
		synchronized (registeredActivities) {
			registeredActivities.remove(activity);

			// The emptiness check runs under the same lock as the removal, so a concurrent
			// registerActivity cannot come in between.
			if (registeredActivities.isEmpty()) {
				disconnect();
			}
		}
	}
	
	public void registerEventHandler(IEventHandler eventHandler) {
		synchronized (eventHandlers) {
			eventHandlers.add(eventHandler);
		}
	}
	
	/**
	 * 
	 * @param eventHandler
	 * @return if element was registered before removing
	 */
	public boolean unregisterEventHandler(IEventHandler eventHandler) {
		synchronized (eventHandlers) {
			// An absent handler is logged and reported as false rather than removed.
			if (!eventHandlers.contains(eventHandler)) {
				ZLog.w(LOG, "During unregister, handler:"+eventHandler);
				return false;
			}
			return eventHandlers.remove(eventHandler);
		}
	}
	
	private List<IEventHandler> getEventHandlers() {
		return eventHandlers;
	}

	private void performAuth() {
		ModelUserAuth userAuth = AccountConnector.getInstance().getAuthUser();
		int rid = RidHelper.getRid() + 1;
		// Sent directly on the socket, not through the queue, because the queue stays blocked
		// until this auth succeeds.
		emitImmediate(new Auth(userAuth, rid));
	}

	private class ConnectTask extends TimerTask {
		
		@Override
		public void run() {
			
			// The URL is read on every run, so each reconnect picks up the current comet root.
			cometUrl = StaticDataProvider.getInstance().getCometRoot();
			try {
				socket = new SocketIO(cometUrl);
			} catch (MalformedURLException e) {
				ZLog.e(LOG, "Url malformed somehow");
				ZLog.printStackTrace(e);
			}
			
			// Clearing the timer reference lets the next error or disconnect schedule a new
			// reconnect, since scheduleReconnect refuses while it is set.
			reconnectTimer = null;
			
			/* CONNECT */
			socket.connect(new IOCallback() {
				public void onMessage(JSONObject json, IOAcknowledge ack) {
					// do nothing, obviously
				}

				public void onMessage(String data, IOAcknowledge ack) {
					// do nothing, obviously
				}

				public void onError(SocketIOException socketIOException) {
					ZLog.i(LOG, "Connection error");
					// here we MUST setAuthorized false
					socketIOException.printStackTrace();
					setAuthorized(false);
					// Both failure paths schedule the same delayed ConnectTask, which builds a new
					// socket.
					scheduleReconnect();
				}

				public void onDisconnect() {
					ZLog.i(LOG, "Connection terminated.");
					setAuthorized(false);
					scheduleReconnect();
				}

				public void onConnect() {
					ZLog.i(LOG, "Connection established");
					// Authentication starts here; the queue is released only when the server's
					// "auth" reply arrives.
					performAuth();
				}

				public void on(String event, IOAcknowledge ack, Object... args) {
					List<IEventHandler> eventHandlers;
					// A copy, so handlers may be registered or unregistered while this loop runs.
					synchronized (getEventHandlers()) {
						eventHandlers = new ArrayList<IEventHandler>(getEventHandlers());
					}
					
					for (IEventHandler eventHandler : eventHandlers) {
						IFilter filter = eventHandler.getFilter();
						// Only the first argument is passed to filters and handlers; every handler
						// whose filter permits it is called, in registration order.
						if (filter.permit(event, args[0])) eventHandler.handleEvent(event, args[0]);
					}
					
				}
			});
		}
		
	}

	private void scheduleReconnect() {
		// Allows at most one pending reconnect; a second error while one is scheduled is only
		// logged.
		if (reconnectTimer != null) {
			ZLog.w(LOG, "Reconnect timer already scheduled");
			return;
		}
		
		reconnectTimer = new Timer("reconnectTimer");
		// Runs once after 5000 ms on the timer's own thread.
		reconnectTimer.schedule(new ConnectTask(), RECONNECT_TIMEOUT);
	}

	private void connect() {
		connectTask = new ConnectTask();
		// run is called directly, so the first connection is made on the caller's thread rather
		// than on a timer.
		connectTask.run();
		ZLog.e(LOG, "connect socket io");
	}
	
	public void cleanup() {
		// Removes every handler, including the auth handler, so this client cannot become
		// authorized again after cleanup.
		eventHandlers.clear();
		registeredActivities.clear();
	}
	
	private void disconnect() {
		// Both are null until start has run.
		if (connectTask != null) connectTask.cancel();
		if (socket != null) socket.disconnect();
		if (reconnectTimer != null) reconnectTimer.cancel();
		// Nulling the timer allows a later scheduleReconnect to create a new one.
		reconnectTimer = null;
	}
	
	public static void initialize(Context context) {
		CometClient.staticContext = context;
	}
	
	private void emitImmediate(String event, JSONObject data, IOAcknowledge ack) {
		// Argument order follows the SocketIO emit signature: event, then acknowledge, then
		// arguments.
		socket.emit(event, ack, data);
	}
	
	private void emitImmediate(ICometEvent cometEv) {
		socket.emit(cometEv.getEventName(), cometEv.toJSON());
	}
	
	public void emit(String event, JSONObject data) {
		// Example: an emit made before auth is enqueued; dequeue waits until setAuthorized(true)
		// notifies it, then the item is sent on the EmitQueue thread.
		emitQueue.enqueue(new Emit(event, data));
		
	}
	
	public void emit(String event, JSONObject data, IOAcknowledge ack) {
		emitQueue.enqueue(new Emit(event, data, ack));
	}
	
	public void emit(ICometEvent cometEv) {
		// Goes through the queue, unlike the private emitImmediate overload with the same
		// parameter.
		emit(cometEv.getEventName(), cometEv.toJSON());
	}
	
		
	/**
	 * Listens for "auth" events and turns a successful AuthResponse into authorization; a parse
	 * failure counts as a failed authorization.
	 */
	class AuthEventHandler extends BaseEventHandler {
		private static final String EVENT_NAME = "auth";

		public AuthEventHandler() {
			super(EVENT_NAME);
		}

		public void handleEvent(String event, Object data) {
			boolean ok = false;
			try {
				AuthResponse resp = new AuthResponse(data);
				ok = resp.isOk();
			} catch (SelrotixException e) {
				ZLog.printStackTrace(e);
			}
			if (ok) {
				setAuthorized(true);
				ZLog.i(LOG, "Client authorized OK");
			} else {
				ZLog.e(LOG, "Client authorization FAILED");
			}
		}
	}
	
	/**
	 * Single consumer thread over a LinkedList used as a FIFO; enqueue, dequeue and setAuthorized
	 * share this object's monitor.
	 */
	private class EmitQueue extends Thread implements Runnable {
		
		private Queue<Emit> queue;
		
		/**
		 * Separate from the outer flag; it is read under the monitor inside dequeue.
		 */
		private boolean isAuthorized;
		
		private String LOG = "EmitQueue";
		
		public EmitQueue() {
			// NO FIFO BY DEFAULT
			// BUT LINKED LIST IS GOOD AS FIFO
			queue = new LinkedList<Emit>();
			setName("EmitQueue");
		}
		
		public synchronized void enqueue(Emit object) {
			queue.add(object);
			ZLog.i(LOG, "Enqueued "+object);
			// Wakes the consumer if it is waiting on an empty queue.
			notify();
		}
		
		/**
		 * Blocks until the queue is authorized and not empty.
		 * 
		 * @return next emit, or null if the wait was interrupted
		 */
		public synchronized Emit dequeue() {
			// A loop rather than an if, so every wake-up checks both conditions again; an item
			// enqueued while unauthorized stays queued.
			while (!isAuthorized() || queue.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					ZLog.printStackTrace(e);
					return null;
				}
			}
			return queue.poll();
		}
		
		public void run() {
			while (true) {
				Emit emit = dequeue();
				// A null means the wait was interrupted; the loop logs it and waits again.
				if (emit != null) {
					ZLog.i(LOG, "Emitting: "+emit);
					emitImmediate(emit.getEvent(), emit.getData(), emit.getAck());
				} else {
					ZLog.i(LOG, "Dequeued empty element");
				}
				
			}
		}
		
		public boolean isAuthorized() {
			return isAuthorized;
		}

		public synchronized void setAuthorized(boolean isAuthorized) {
			// Turning authorization off needs no notify, because the consumer checks the flag
			// again before each poll.
			this.isAuthorized = isAuthorized;
			// Wakes the consumer waiting in dequeue, so emits queued before auth leave now.
			if (this.isAuthorized) {
				notify();
			}
		}
	}

	public boolean isAuthorized() {
		return isAuthorized;
	}

	public void setAuthorized(boolean isAuthorized) {
		this.isAuthorized = isAuthorized;
		// Keeps the queue's flag in step, so sending pauses and resumes with authorization.
		emitQueue.setAuthorized(isAuthorized);
	}

	
	public void start() {
		// Call after initialize and getInstance; it opens the socket and begins authorization.
		connect();
	}
}
