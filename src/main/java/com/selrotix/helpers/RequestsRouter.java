/*
 * Keeps a process-wide map from RouterAction to an endpoint string, held in static fields and
 * filled either from the internal cache or from a network request. initialize must be called
 * first: it stores the activity that receives progress callbacks. On a cache hit it loads the map
 * and starts the timer at once; on a miss or a cache error it fetches through initUrls with
 * progress notices. Each successful fetch writes the map back to the cache and makes sure the
 * refresh Timer exists. The Timer's Updater posts initUrls(false) to the UI thread every
 * UPDATE_PERIOD seconds, and removeInstance stops the timer and drops the map.
 */
package com.selrotix.helpers;

import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.BaseDataCallback0;
import com.selrotix.helpers.async.processors.EndpointsRequestProcessor;
import com.selrotix.helpers.async.wrappers.EndpointsWrapper;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.tr.R;
import com.selrotix.tr.StartNotloggedActivity;

import java.io.Serializable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 
 * A router for requests. Periodically requests the API endpoint URL's and caches them.
 * On a connection timeout it tries to get the URL's again
 *
 */

public class RequestsRouter {
	/**
	 * Converted to milliseconds in setupTimer: 300 * 1000 = 300000 ms between refreshes.
	 */
	private static final int UPDATE_PERIOD = 300; // seconds
	
	//~ Getters/Setters ---------------------
	public static boolean isInitialized() {
		// True once initialize has stored an activity. removeInstance does not reset it, so this
		// does not show whether endpoints are loaded.
		return mActivity != null;
	}
	
	public static void removeInstance() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
		endpoints = null;
	}
	
	/**
	 * Reads the static map directly, so it must be called after a load has finished; while
	 * endpoints is null this throws NullPointerException.
	 */
	public static String getEndpoint(RouterAction action) {
		return endpoints.get(action);
	}
	
	/**
	 * Keys of the endpoints map, each carrying a dotted action name reachable through
	 * getActionString.
	 */
	public enum RouterAction implements Serializable  {
		CONFIG_INDEX("config.index"),
		TASK_TEXT_ADD("task.text.add"), 
		TASK_PHOTOS_ADD("task.photos.add"),
		TASK_INDEX("task.index"),
		TASK_VIEW("task.view"),
		RESPONSE_ADD("response.add"),
		SEARCH_VIEW("search.view"),
		USER_NORMAL_AUTHORIZE("user.normal.authorize"),
		USER_NORMAL_REGISTER("user.normal.register"),
		USER_FB_AUTHORIZE("user.fb.authorize"),
		USER_FB_REGISTER("user.fb.register"),
		USER_FB_MERGE("user.fb.merge"),
		FB_INVITATIONS_INVITE("fb.invitations.invite"),
		FB_INVITATIONS_INDEX("fb.invitations.index"),
		USER_PUSH_DELETE("user.push.delete"),
		USER_PUSH_EDIT("user.push.edit"),
		USER_VIEW("user.view"),
		USER_FORGOT("user.forgot"),
		BUDDY_INVITE("buddy.invite"),
		BUDDY_ACCEPT("buddy.accept"),
		BUDDY_HIDE("buddy.hide"),
		CHAT_INDEX("chat.index"),
		TICKET_ANSWER("ticket.answer"),
		TICKET_UPDATE("ticket.update"),
		TICKET_EXPIRE("ticket.expire"),
		NOTIFICATIONS_COUNTER_GET("notifications.counter.get"),
		NOTIFICATIONS_COUNTER_RESET("notifications.counter.reset"),
		STATIC_REGULATIONS_VIEW("static.regulations.view");
		
		private RouterAction(String actionString) {
			this.actionString = actionString;
		}
		
		public String getActionString() {
			return actionString;
		}
		
		private String actionString = null;
	}
	
	/**
	 * Runs on the Timer's background thread and reaches the UI thread only through the stored
	 * activity, so initUrls starts on the UI thread. Passing false keeps the refresh silent toward
	 * the activity.
	 */
	static class Updater extends TimerTask {

		@Override
		public void run() {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					initUrls(false);
				}
			});
		}
		
	}
	
	//~ Constants ---------------------------
	private static String mCacheKeySuffix = "router";
	private static String LOG = "RequestsRouter";
	private static final long serialVersionUID = -6040312984241379771L;
			
	//~ Attributes ----------------------------------
	private static StartNotloggedActivity mActivity = null;
	private static Map<RouterAction, String> endpoints = null;
	private static Timer updateTimer = null;
	
	//~ Functions ----------------------
	
	/**
	 * Initialize the router. If nothing received yet than ask for
	 * @param activity Activity which started the {@link RequestsRouter}
	 */
	public static void initialize(final StartNotloggedActivity activity) {		
		// Stored before the cache lookup because the callbacks in initUrls and the Updater reach
		// the activity through this field.
		mActivity = activity;
		final String cacheKey = CacheFactory.getCacheKey(mCacheKeySuffix);
		CacheFactory.ICache cache = CacheFactory.getInternalCache();
		try {			
			if (cache.exists(cacheKey)) {
				// On a hit the activity is told at once, and the timer's first run, at delay 0,
				// fetches a fresh map straight away.
				endpoints = (Map<RouterAction, String>) cache.getValueObject(cacheKey);
				mActivity.onRequestsRouterInitialized();
				setupTimer();
			}
			else {
				mActivity.onBackgroundRequestStarted(R.string.initialization_router);
				initUrls(true);
			}
		}
		catch (CacheFactory.CacheException e) {
			ZLog.printStackTrace(e);
			ZLog.i(LOG, "Problems with requests router");
			// the stored endpoints can't be read, so they are loaded as on a cache miss
			mActivity.onBackgroundRequestStarted(R.string.initialization_router);
			initUrls(true);
		}
	}
	
	private static void setupTimer() {
		// The null check keeps a single timer even though every successful fetch calls this again.
		// With a delay of 0, the first refresh starts immediately.
		if (updateTimer == null) {
			updateTimer = new Timer();
			long delay = 0;
			long period = UPDATE_PERIOD * 1000;
			updateTimer.schedule(new Updater(), delay, period);
		}
	}
	
	/**
	 * hideDialog true is the path that opened a progress notice, so only then does success close
	 * it and report initialization. Periodic refreshes pass false and just replace the map.
	 */
	static void initUrls(final boolean hideDialog) {
		final DataRequest endpointsReq = DataRequestFactory.endpoints();
		EndpointsRequestProcessor processor = new EndpointsRequestProcessor();
		BaseDataCallback0<EndpointsWrapper> cb = new BaseDataCallback0<EndpointsWrapper>() {			

			@Override
			public void onSuccess(EndpointsWrapper response) {
				// Replaces the map before caching it, so getEndpoint sees the new set even if the
				// cache write fails.
				endpoints = response.getEndpoints();
				final String cacheKey = CacheFactory.getCacheKey(mCacheKeySuffix);
				final CacheFactory.ICache cache = CacheFactory.getInternalCache(); 
				try {
					cache.setValueObject(cacheKey, endpoints, 1500);
				}
				catch (CacheFactory.CacheException e) {
					ZLog.w(LOG, "cache.setValueObject error");
					e.printStackTrace();
				}

				if (hideDialog) {
					mActivity.onBackgroundRequestCompleted();
					mActivity.onRequestsRouterInitialized();
				}
				setupTimer();
			}

			@Override
			public void onUnexpectedFail(Exception ex) {
				ZLog.e(LOG, "EndpointRequestProcessor onUnexpectedFail");
				// A connect timeout retries straight away with hideDialog true, whatever the
				// caller passed; any other failure finishes the activity.
				if (ex instanceof ConnectTimeoutException) initUrls(true);
				else {
					ex.printStackTrace();
					mActivity.finish();
				}
			}
		};
		processor.process(endpointsReq, cb);
	}
}
