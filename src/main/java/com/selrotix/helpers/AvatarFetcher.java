/*
 * Collects avatar view and URL pairs into batches and starts one AvatarsFetchTask per batch. A
 * batch is fetched as soon as five pairs are queued, or half a second after the last enqueue.
 */
package com.selrotix.helpers;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class AvatarFetcher {
	public static final String LOG = "AvatarFetcher";
	
	private static final int chunkSize = 5;
	private static Handler handlerTimer = new Handler();
	private static List<AvatarViewUrlPair> queue = new ArrayList<AvatarViewUrlPair>();
	private static Runnable pendingRunnable = null;

	public synchronized static void enqueue(AvatarViewUrlPair newElem) {
		// Each new pair cancels the pending timer, so three pairs added 200 ms apart are fetched
		// together 500 ms after the third.
		if (pendingRunnable != null) {
			handlerTimer.removeCallbacks(pendingRunnable);
		}
		queue.add(newElem);
		if (queue.size() == chunkSize) { // no need to wait for additional elements
			ZLog.d(LOG, "Direct force fetch");
			forceFetch();
		} else { // wait for additional elements for some time
			pendingRunnable = new Runnable() {
				public void run() {
					ZLog.d(LOG, "Pending runnable have run");
					forceFetch();
				}
			};
			handlerTimer.postDelayed(pendingRunnable, 500L);			
		}
	}
	
	public static void forceFetch() {
		AvatarsFetchTask task = new AvatarsFetchTask();
		// The task gets a snapshot array before the queue is cleared.
		AvatarViewUrlPair[] arrQueue = new AvatarViewUrlPair[queue.size()];
		task.execute(queue.toArray(arrQueue));
		queue.clear();
	}
}
