/*
 * Collects view/URL pairs and hands them to a new DrawablesFetchTask, either when five have
 * gathered or when forceFetch is called.
 */
package com.selrotix.helpers;

import java.util.ArrayList;
import java.util.List;

public class DrawablesFetchTaskSpawner {
	private static final int chunkSize = 5;

	private static List<ImageViewUrlPair> queue = new ArrayList<ImageViewUrlPair>();

	public static void enqueue(ImageViewUrlPair newElem) {
		queue.add(newElem);
		
		// A task starts exactly when the fifth pair arrives, and the queue is emptied then.
		if (queue.size() == chunkSize) {
			forceFetch();
		}
	}

	public static void forceFetch() {
		DrawablesFetchTask task = new DrawablesFetchTask();
		
		ImageViewUrlPair[] arrQueue = new ImageViewUrlPair[queue.size()];
		
		// The queue is copied into an array before clear, so the task keeps its elements. An empty
		// queue still starts a task, which does nothing.
		task.execute(queue.toArray(arrQueue));

		queue.clear();
	}
}
