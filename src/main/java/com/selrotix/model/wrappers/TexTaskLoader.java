package com.selrotix.model.wrappers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import com.selrotix.helpers.ZLog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * Worker loop that turns [tex] markup into images and posts the resulting Spanned to each
 * request's handler. It belongs on its own thread, because image fetches block.
 */
public class TexTaskLoader implements Runnable {
	/* LOG */
	public static final String LOG = "TexTaskLoader";

	/* INNER TYPES */
	public interface TexLoadable {
		public String getContent();
		public void setContentFormatted(String contentFormatted);
		public String getContentFormatted();
	}

	/* CONSTS */
	private static final String STRONG_OPEN_TAG 	= "<strong>";
	private static final String STRONG_CLOSE_TAG 	= "</strong>";
	private static final String VAR_BEGIN_TAG 		= "<var>";
	private static final String VAR_END_TAG 		= "</var>";
	private static final String TEX_ENTITY_REGEX 	= "(\\[tex\\](.*?)\\[/tex\\])";

	/* FIELDS */
	private static Queue<Pair<Handler, TexLoadable>> taskContentQueue = new LinkedList<Pair<Handler, TexLoadable>>();
	private Context context;

	/* METHODS */

	public TexTaskLoader(Context context) {
		super();
		this.context = context;
	}
	
	public void run() {
		Pair<Handler, TexLoadable> tmpPair;
		Handler handler;
		TexLoadable task;
		String content, contentFormatted;
		Spanned contentSpanned;
		
		while(true) {
			// The queue is shared by every loader, so it is its own lock: the check, the wait and
			// the poll hold it together, and an insert cannot slip between them.
			synchronized (taskContentQueue) {
				if(taskContentQueue.isEmpty()) {
					try {
						// The continue re-checks the queue after every wake-up or interruption.
						taskContentQueue.wait(); continue;
					} catch (InterruptedException e){ ZLog.printStackTrace(e); continue;}
				}

				tmpPair = taskContentQueue.poll();
			}
			handler = tmpPair.first;
			task = tmpPair.second;

			content = task.getContent();

			//Replace <strong> with <b> and strip <var> tags
			content = Pattern.compile(STRONG_OPEN_TAG).matcher(content).replaceAll("<b>");
			content = Pattern.compile(STRONG_CLOSE_TAG).matcher(content).replaceAll("</b>");
			content = Pattern.compile(VAR_BEGIN_TAG).matcher(content).replaceAll("");
			content = Pattern.compile(VAR_END_TAG).matcher(content).replaceAll("");
			contentFormatted = swapTagsIntoTex(content);

			//This step fetches the TeX images before the result is passed on
			contentSpanned = Html.fromHtml(contentFormatted, new TeXImageGetter(context), null);

			//Send the spanned string to the handler
			task.setContentFormatted(contentFormatted);
			Message message = new Message();
			message.obj = contentSpanned;
			// The message carries the Spanned in obj and leaves what at 0.
			handler.sendMessage(message);
		} //while(true)
	}

	public void insertTexImages(Handler handler, TexLoadable task) {
		synchronized (taskContentQueue) {
			boolean isEmpty = taskContentQueue.isEmpty();
			taskContentQueue.add(new Pair<Handler, TexLoadable>(handler, task));
			// A worker waits only on an empty queue, and keeps polling until it is empty again, so
			// a notify is needed only when the first item arrives.
			if(isEmpty)
				taskContentQueue.notify();
		}
	}
	
	
	private String swapTagsIntoTex(String content) {
		// Non-greedy and without DOTALL, so a TeX block spanning lines stays as text. The TeX
		// source becomes the img src that TeXImageGetter fetches.
		return Pattern.compile(TEX_ENTITY_REGEX).matcher(content).replaceAll("<img src=\"$2\" style=\"vertical-align:top;\"/>");
	}
}
