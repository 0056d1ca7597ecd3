/*
 * Loads list items page by page and adds each page to a PaginableListAdapter. start() checks the
 * configuration and sends the first request. The scroll listener then asks for the next page when
 * the last visible row comes within itemsToEnd rows of the end, passing the last_id from the
 * previous response. Every response goes through one shared callback. That callback may first hand
 * the response to an OnZadaneRequestCompletedListener, then appends or overwrites the items and
 * resets listState, the footer and the refresh listener. Before start(), the code requires a view
 * getter, listName, action and footerView, plus an activity when a cache context is set.
 */
package com.selrotix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.GetViewForPaginableList;
import com.selrotix.helpers.PaginableListAdapter;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.PaginableDataRequest;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.processors.PaginableListProcessor;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.model.exceptions.ApiSpecificException;
import com.selrotix.tr.R;
import com.selrotix.ui.listhelpers.EmptyListElement;
import com.woozzu.android.widget.RefreshableListView;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * widget umozliwiajacy korzystanie z list ze stronicowaniem
 */
public class PaginableListView extends RefreshableListView {

	public static final String LOG = "PaginableListView";
	
	/**
	 * Processor for the request in flight, or null. cancelDownload() cancels it, and each callback
	 * path sets it back to null once its response has been handled.
	 */
	private PaginableListProcessor actualRequest;
	private PaginableListAdapter adapter;

	public static final int DEFAULT_ITEMS_TO_END = 5;

	public static final int STATE_NOTDOWNLOADING = 0;
	public static final int STATE_DOWNLOADING = 1;

	private IDataCallback1<PaginableListRequestWrapper, ApiSpecificException> callback;
	/**
	 * Set once start() has sent the first request. The scroll listener fetches more pages only
	 * while it is true, and restart() and forcedRestartBegin() clear it so the next start() begins
	 * from scratch.
	 */
	private Boolean listActive = false;
	private Context mContext;
	
	private int listType;
	/**
	 * STATE_DOWNLOADING from zadaneDownloadAndUpdate() until a callback path resets it, which
	 * keeps scroll events from sending a second request for the same page.
	 */
	private int listState;
	private RequestsRouter.RouterAction action;
	/**
	 * Distance from the end at which the next page is requested. With the default of 5 and 30
	 * items, rows 20 to 24 visible give 30 <= 29, so nothing happens; rows 21 to 25 give 30 <= 30,
	 * so the next page loads.
	 */
	private int itemsToEnd;
	private GetViewForPaginableList viewGetter = null;
	private View footerView;
	private EmptyListElement autoEmptyListElement;
	
	/**
	 * When false, zadaneWrapResult() returns no items, so pages reach only the handler, if one is
	 * set, and never the adapter.
	 */
	private boolean updateListAutomatically = true;

	private Activity activity;
	private Handler handler = null;
	private CacheContext cacheContext;

	private OnRefreshListener properOnRefreshListener;
	/**
	 * Installed at construction, so a pull made before any request has finished only closes the
	 * refresh header and sends nothing.
	 */
	private OnRefreshListener voidOnRefreshListener;
	private OnZadaneRequestCompletedListener onZadaneRequestCompletedListener;

	private Runnable onStartAction;
	private OnRefreshingListener onRefreshingListener;
	/**
	 * Set by forcedRestartBegin(). It makes the next response overwrite the list according to
	 * overwriteType instead of appending, keeps the footer hidden, and is cleared whenever the
	 * refresh header is closed.
	 */
	private boolean isForcedRefresh = false;
	private OverwriteType overwriteType = OverwriteType.ALL;
	
	/**
	 * last_id of the newest page as a string. It is null before the first response and after a
	 * forced restart, and a null or zero value stops further paging.
	 */
	private String zadaneLastId;
	private String zadaneUrlSuffix = null;
	private Map<String, String> zadanePostParams;
	/**
	 * Hash from the latest response, sent back as data_hash with next-page requests.
	 */
	private String zadaneDataHash = null;
	private PaginableListRequestWrapper.CLASSES zadaneListName = null;
	private boolean zadaneDataHasChanged;
    /**
     * True from start() until the first page is added, and only then does an empty page show
     * autoEmptyListElement.
     */
    private boolean isFirstRequest;

	/**
	 * Pull-to-refresh texts, loaded from resources by the first instance and reused by every later
	 * one through this static field.
	 */
	public static String[] refreshableTexts = null;

	private static final String ERROR = "PaginableList Error";
	
    /**
     * Exclusive upper bound for setListType(), so only values below 2 are stored.
     */
    private static final int TYPE_MAX_COUNT = 2;

	public PaginableListView(Context context) {
		super(context);

		inConstructor(context);
	}

	public PaginableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inConstructor(context);
	}

	public PaginableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inConstructor(context);
	}

	/**
	 * Shared by all three constructors. Sets the initial state, builds the callback and both
	 * refresh listeners, attaches the adapter and installs the paging scroll listener.
	 */
	private void inConstructor(Context context) {
		if (refreshableTexts == null) {
			Resources r = getResources();
			refreshableTexts = new String[] { r.getString(R.string.pull_to_update), r.getString(R.string.release_to_update),
					r.getString(R.string.refreshable_loading) };
		}
		setRefreshableTexts(refreshableTexts);

		mContext = context;
		listState = STATE_NOTDOWNLOADING;
		listActive = false;
		itemsToEnd = DEFAULT_ITEMS_TO_END;

		setCacheColorHint(Color.TRANSPARENT);

		zadanePostParams = new LinkedHashMap<String, String>();

		adapter = new PaginableListAdapter(null);
		// One callback serves every request. Each of its three paths sets listState back to not
		// downloading, restores properOnRefreshListener, removes the footer and drops
		// actualRequest, so that a new page can be requested.
		callback = new BaseDataCallback1<PaginableListRequestWrapper, ApiSpecificException>() {

			@Override
			public void onSuccess(PaginableListRequestWrapper response) {
				OnZadaneRequestCompletedListener.ConsumptionStatus consumption = OnZadaneRequestCompletedListener.ConsumptionStatus.REQUEST_NOT_CONSUMED;

				if (onZadaneRequestCompletedListener != null)
					consumption = onZadaneRequestCompletedListener.onZadaneRequestCompleted(PaginableListView.this, response);

				// REQUEST_NOT_CONSUMED appends or overwrites the items. REQUEST_UPDATE_METADATA
				// updates only last_id and the data hash. REQUEST_CONSUMED leaves the adapter
				// untouched but still closes a pending refresh.
				switch (consumption) {
				case REQUEST_NOT_CONSUMED:
					wrapAndUpdate(response, false);
					break;
				case REQUEST_UPDATE_METADATA:
					wrapAndUpdate(response, true);
					break;
				default:
					// The download is over all the same, and a forced refresh still closes its
					// header and notifies the listener.
					listState = STATE_NOTDOWNLOADING;
					if (isForcedRefresh) {
						isForcedRefresh = false;
						completeRefreshing();
						if (onRefreshingListener != null)
							onRefreshingListener.onRefreshingFinished();
					}
				}

				if (onZadaneRequestCompletedListener != null)
					onZadaneRequestCompletedListener.onZadaneRequestCompletedAfterWrap(PaginableListView.this, response);

				setOnRefreshListener(properOnRefreshListener);
				removeFooterView(footerView);

				actualRequest = null;
			}

			@Override
			public void onException1(ApiSpecificException e) {
				ZLog.e(LOG, "onException1");

				setOnRefreshListener(properOnRefreshListener);
				listState = STATE_NOTDOWNLOADING;

				completeRefreshing();
				if (isForcedRefresh) {
					isForcedRefresh = false;
					if (onRefreshingListener != null)
						onRefreshingListener.onRefreshingFinished();
				}
				removeFooterView(footerView);
				actualRequest = null;
			}

			@Override
			public void onUnexpectedFail(Exception e) {
				ZLog.e(LOG, "onUnexpectedFail");

				setOnRefreshListener(properOnRefreshListener);
				listState = STATE_NOTDOWNLOADING;

				completeRefreshing();
				if (isForcedRefresh) {
					isForcedRefresh = false;
					if (onRefreshingListener != null)
						onRefreshingListener.onRefreshingFinished();
				}
				removeFooterView(footerView);
				actualRequest = null;
			}
		};

		// ListView supports footers only if one is present when setAdapter() is called, so this
		// placeholder is added and removed around that call to let footerView be added and removed
		// freely later.
		View newView = new View(mContext);
		this.addFooterView(newView);
		this.setAdapter(adapter);
		this.removeFooterView(newView);
		this.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes any header and footer rows, so a visible footer brings
				// the threshold one row closer.
				int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
				if (totalItemCount <= (lastVisibleItem + itemsToEnd))
					if (listState != STATE_DOWNLOADING && listActive) {
						performZadaneDownloadActions();
					}
			}
		});

		// The real pull-to-refresh handler: it clears the cache context and then calls
		// forcedRestart().
		properOnRefreshListener = new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView listView) {
				if (cacheContext != null)
					cacheContext.clear();
				forcedRestart();
			}
		};

		voidOnRefreshListener = new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView listView) {

				// No request is sent here; the header is closed 100 ms after the pull.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						isForcedRefresh = false;
						completeRefreshing();
					}
				}, 100);
			}
		};

		// Pull-to-refresh stays inert until a request finishes, because only the callback paths,
		// wrapAndUpdate() and switchToProperOnRefreshListener() install properOnRefreshListener.
		setOnRefreshListener(voidOnRefreshListener);

	}

	public void setOnRefreshingListener(OnRefreshingListener onRefreshingListener) {
		this.onRefreshingListener = onRefreshingListener;
	}

	public void setOnStartAction(Runnable onStartAction) {
		this.onStartAction = onStartAction;
	}

	public void setOnZadaneRequestCompletedListener(OnZadaneRequestCompletedListener onZadaneRequestCompletedListener) {
		this.onZadaneRequestCompletedListener = onZadaneRequestCompletedListener;
	}

	public void setProperOnRefreshListener(OnRefreshListener properOnRefreshListener) {
		this.properOnRefreshListener = properOnRefreshListener;
	}

	/**
	 * przerywa obecne pobieranie
	 */
	public void cancelDownload() {
		if (actualRequest != null) {
			actualRequest.cancel(true);
			actualRequest = null;
		}
	}

	/**
	 * czysci liste, usuwajac wszystkie elementy dodane jako domyslne oraz
	 * dodatkowe
	 */
	public void clear() {
		adapter.clear();
		cancelDownload();
	}

	public void clearDefault() {
		adapter.removeAllDefaultItems();
	}

	public void clearAndAddEmpty() {
		clearDefault();
		adapter.addEmptyItem(autoEmptyListElement);
	}

	@Override
	protected void layoutChildren() {
		try {
			super.layoutChildren();
		} catch (IllegalStateException e) {
			setSelection(getFirstVisiblePosition());
			ZLog.e(LOG, "This is not realy dangerous problem");
		}
	}

	/**
	 * Reads last_id and the data hash from the response, then appends the page, or overwrites the
	 * list when a forced refresh is pending. With metaDataOnly set, no items are touched and only
	 * a pending refresh header is closed. A SelrotixException leaves newPage null, so nothing is
	 * added.
	 */
	private void wrapAndUpdate(PaginableListRequestWrapper wrapper, boolean metaDataOnly) {
		Collection<Object> newPage = null;
		try {
			newPage = zadaneWrapResult(wrapper, metaDataOnly);
		} catch (SelrotixException e) {
			e.printStackTrace();
		}
		listState = PaginableListView.STATE_NOTDOWNLOADING;

        if (!metaDataOnly) {
            if (!isForcedRefresh) {
                updateList(newPage);
            } else {
                overwriteList(newPage);
            }
        } else if (isForcedRefresh) {
            isForcedRefresh = false;
            completeRefreshing();

            if (onRefreshingListener != null)
                onRefreshingListener.onRefreshingFinished();
        }
        setOnRefreshListener(properOnRefreshListener);
	}

	public void switchToProperOnRefreshListener() {
		setOnRefreshListener(properOnRefreshListener);
	}	

	/**
	 * Sends the first request. It returns early, logging the names of the unset fields, when
	 * listName, action or footerView is missing. Unlike later pages, it sends only the configured
	 * post params, without last_id.
	 */
	private void startZadane() {
		String notSeted = "";
		if (zadaneListName == null)
			notSeted += "listName; ";
		if (action == null)
			notSeted += "action; ";
		if (footerView == null)
			notSeted += "footerView; ";
		if (!notSeted.equals("")) {
			Log.e(ERROR, "Nie ustawiono: " + notSeted + "!");
			return;
		}
		PaginableDataRequest req = DataRequestFactory.fetchStreamData(action, zadaneUrlSuffix, zadanePostParams);

		zadaneDownloadAndUpdate(req);
	}

	/**
	 * Builds a next-page request from a copy of the post params, so the shared map is left
	 * unchanged, then adds last_id, list and data_hash. A null or zero last_id means there are no
	 * more pages.
	 */
	private void performZadaneDownloadActions() {

		if ((zadaneLastId == null) || (Integer.valueOf(zadaneLastId) == 0))
			return;

		Map<String, String> params = new LinkedHashMap<String, String>(zadanePostParams);
		params.put("last_id", zadaneLastId);
		params.put("list", zadaneListName.getDescription());
		if (zadaneDataHash != null)
			params.put("data_hash", zadaneDataHash);
		PaginableDataRequest req = DataRequestFactory.fetchStreamData(action, zadaneUrlSuffix, params);
		zadaneDownloadAndUpdate(req);
	}

	/**
	 * Marks the list as downloading and shows the footer unless a forced refresh is running. It
	 * then cancels any request in flight and starts a new processor that reports to the shared
	 * callback.
	 */
	private void zadaneDownloadAndUpdate(PaginableDataRequest request) {
		listState = PaginableListView.STATE_DOWNLOADING;
		
		if (!isForcedRefresh)
			addFooterView(footerView);
		ZLog.d(LOG, "zadaneDownloadAndUpdate() robi cancelDownload()");
		cancelDownload();

		actualRequest = new PaginableListProcessor();
		actualRequest.processCached(request, callback, activity, cacheContext);
	}

	/**
	 * A NullPointerException while reading last_id yields an empty page and leaves last_id
	 * unchanged. When a handler is set, it receives the raw items in a Message before the adapter
	 * does. With updateListAutomatically false, null is returned, so nothing reaches the adapter.
	 */
	private Collection<Object> zadaneWrapResult(PaginableListRequestWrapper page, boolean metaDataOnly) throws SelrotixException {
		Collection<Object> ret = null;
		try {
			zadaneLastId = Integer.valueOf(page.getList(zadaneListName).getLastId()).toString();
		} catch (NullPointerException e) {
			return new Vector<Object>();
		}

		// The first hash ever seen counts as unchanged. A null hash keeps the previous changed
		// flag but still replaces the stored hash with null.
		if (page.getDataHash() != null)
			zadaneDataHasChanged = ((zadaneDataHash == null) ? false : !page.getDataHash().equals(zadaneDataHash));
		zadaneDataHash = page.getDataHash();

		if (!metaDataOnly) {
			if (handler != null) {
				Message msg = Message.obtain();
				msg.obj = page.getList(zadaneListName).getItems();
				handler.sendMessage(msg);
				if (!updateListAutomatically)
					return ret;
			} else if (!updateListAutomatically)
				return ret;

			if (page.getList(zadaneListName) != null)
				ret = page.getList(zadaneListName).getItems();
		}

		return ret;
	}

	/**
	 * With autoEmptyListElement set, a non-empty page replaces the placeholder. An empty page adds
	 * the placeholder only on the first request, so an empty final page never adds it below
	 * existing items.
	 */
	private void addDefaultItems(Collection<Object> list) {
		if (autoEmptyListElement == null){
			adapter.addDefaultItems(list);
        } else {
            if (!list.isEmpty()) {
                adapter.removeItem(autoEmptyListElement);
                adapter.addDefaultItems(list);
            } else if (isFirstRequest) {
                adapter.addEmptyItem(autoEmptyListElement);
            }
        }
        isFirstRequest = false;
	}

	private void updateList(Collection<Object> list) {
		if (list != null) {
			addDefaultItems(list);
		}
	}

	/**
	 * Forced-refresh path. It removes old items according to overwriteType, runs onStartAction
	 * (which start() skipped for this refresh), adds the new page, then closes the refresh header
	 * and notifies the listener.
	 */
	private void overwriteList(Collection<Object> list) {

		switch (overwriteType) {
		case ALL:
			adapter.clear();
			break;
		case DEFAULT:
			adapter.removeAllDefaultItems();
			break;
		case NONE:
		default:
		}

		if (onStartAction != null)
			onStartAction.run();

		if (list != null)
			addDefaultItems(list);

		isForcedRefresh = false;
		completeRefreshing();
		if (onRefreshingListener != null)
			onRefreshingListener.onRefreshingFinished();
	}

	/**
	 * If the list is already active, restart() clears the adapter, cancels the download and
	 * re-enters here with listActive false. onStartAction runs here except during a forced
	 * refresh, where overwriteList() runs it once the new data arrives.
	 */
	public void start() {
        isFirstRequest = true;

        if (!isForcedRefresh && onStartAction != null)
			onStartAction.run();

		if (listActive) {
			restart();
		} else {
			if (viewGetter == null) {
				ZLog.e(LOG, "ViewGetter nie ustawiony!");
				return;
			}
			
			// Cached processing needs an activity, so this combination fails immediately instead
			// of when the request is sent.
			if((cacheContext != null) && (activity == null))
			{
				throw new UnsupportedOperationException("Unable to use cached version without activity");
			}

			listActive = true;
			startZadane();
		}
	}

	public void restart() {
		clear();
		listActive = false;
		start();
	}

	/**
	 * The current items stay on screen until the response arrives, because forcedRestartBegin()
	 * resets only listActive and last_id; overwriteList() then replaces them.
	 */
	public void forcedRestart() {
		forcedRestartBegin();
		start();
	}

	/**
	 * Calling this and then start() has the same effect as forcedRestart().
	 */
	public void forcedRestartBegin() {
		zadaneLastId = null;
		isForcedRefresh = true;

		if (onRefreshingListener != null)
			onRefreshingListener.onRefreshingStarted();

		listActive = false;
	}

    /** Ustawia typ nadpisania listy
     */
	public void setOverwriteType(OverwriteType overwriteType) {
		this.overwriteType = overwriteType;
	}

	public void showFooterView() {
		addFooterView(footerView);
	}

	public void hideFooterView() {
		removeFooterView(footerView);
	}

    /**
     *  Dodaje {@code Object}, który będzie separatorem
     *
     * @param object
     *            separator
     */
	public void addSeparator(Object object) {
		adapter.addSeparator(object);
	}

    /** Dodaje defaultowy obiekt listy
     */
	public void addDefaultItem(Object object) {
		adapter.addDefaultItem(object);
	}

    /** Dodaje dodatkowy obiekt listy
     */
	public void addAdditionalItem(Object object) {
		adapter.addAdditionalItem(object);
	}

    public void addAdditionalItem2(Object object) {
        adapter.addAdditionalItem2(object);
    }

    public void addAdditionalItem3(Object object) {
        adapter.addAdditionalItem3(object);
    }

    public void addAdditionalItems(Collection<Object> list) {
        adapter.addAdditionalItems(list);
    }

    public void addAdditionalItems2(Collection<Object> list) {
        adapter.addAdditionalItems2(list);
    }

    public void addAdditionalItems3(Collection<Object> list) {
        adapter.addAdditionalItems3(list);
    }

	public void addEmptyItem(EmptyListElement emptyFiller) {
		adapter.addEmptyItem(emptyFiller);
	}

	public void addItemAt(Integer index,Integer type, Object object) {
		adapter.addItem(object,type,index);
	}

	public void removeItemAt(Integer index) {
		adapter.removeItemAt(index);
	}

	public void removeItem(Object object) {
		adapter.removeItem(object);
	}

	public void addItems(Collection<Object> list,Integer type, Integer itemPositionStart) {
		adapter.addItems(list,type,itemPositionStart);
	}

	/**
	 * Values of 2 or more are logged and ignored, and listType keeps its previous value.
	 */
	public void setListType(int type) {
		if (type < TYPE_MAX_COUNT)
			listType = type;
		else
			ZLog.e(LOG, "Not supported type");
	}

	public int getListType() {
		return listType;
	}

	public void setViewGetter(GetViewForPaginableList viewGetter) {
		this.viewGetter = viewGetter;
		adapter.setViewGetter(this.viewGetter);
	}

	public int getItemsToEnd() {
		return itemsToEnd;
	}

	public void setItemsToEnd(int itemsToEnd) {
		this.itemsToEnd = itemsToEnd;
	}

	public void setPostParams(Map<String, String> params) {
		zadanePostParams = params;
	}

	public String getUrlSuffix() {
		return zadaneUrlSuffix;
	}

	public void setUrlSuffix(String urlSuffix) {
		this.zadaneUrlSuffix = urlSuffix;
	}

	public void setAction(RequestsRouter.RouterAction action) {
		this.action = action;
	}

	public View getFooterView() {
		return footerView;
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	/**
	 * Inflated without a parent, so layout parameters declared on the layout root are not applied.
	 */
	public void setFooterViewId(int footerViewId) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.footerView = inflater.inflate(footerViewId, null, false);
	}

	public PaginableListRequestWrapper.CLASSES getListName() {
		return zadaneListName;
	}

	public void setListName(PaginableListRequestWrapper.CLASSES listName) {
		this.zadaneListName = listName;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setCacheContext(CacheContext cacheContext) {
		this.cacheContext = cacheContext;
	}

	public CacheContext getCacheContext() {
		return cacheContext;
	}

	public boolean isUpdateListAutomatically() {
		return updateListAutomatically;
	}

	/**
	 * Without a handler, switching this off means loaded pages go nowhere, which is what the
	 * warning reports.
	 */
	public void setUpdateListAutomatically(boolean updateListAutomatically) {
		if ((updateListAutomatically == false) && (handler == null))
			ZLog.w(LOG, "Works only when handler is specified!");
		this.updateListAutomatically = updateListAutomatically;
	}

	public String getZadaneDataHash() {
		return zadaneDataHash;
	}

	public boolean getZadaneDataHasChanged() {
		return zadaneDataHasChanged;
	}

	@Override
	public PaginableListAdapter getAdapter() {
		return adapter;
	}

	public void setAutoEmptyListElement(EmptyListElement autoEmptyListElement) {
		this.autoEmptyListElement = autoEmptyListElement;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any back key event, press or release, turns off automatic updates and clears both the
		// list and the pending download before the event is passed on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			updateListAutomatically = false;
			clear();
		}

		return super.dispatchKeyEvent(event);
	}

    /** Typ nadpisania listy
     *  ALL - usuwa all EntityList z adaptera
     *  DEFAULT - usuwa all EntityList, które nie są obiektami PaginableListAdapter.ItemImplementation.TYPE_ADDITIONAL
     *  NONE - nie usuwa nic, zapisuje kolejne wartości
     */
	public static enum OverwriteType{
		ALL,
		DEFAULT,
		NONE
	};

    /** Pozwala obsłużyć odpowiedź z API przed jej dodaniem do listy
     */
	public interface OnZadaneRequestCompletedListener
	{
		public static enum ConsumptionStatus
		{
			REQUEST_CONSUMED, REQUEST_NOT_CONSUMED, REQUEST_UPDATE_METADATA
		}

		public ConsumptionStatus onZadaneRequestCompleted(PaginableListView list, PaginableListRequestWrapper wrapper);

		/**
		 * Called after every successful response, whatever onZadaneRequestCompleted returned, once
		 * the adapter has been updated.
		 */
		public void onZadaneRequestCompletedAfterWrap(PaginableListView list, PaginableListRequestWrapper wrapper);
	};

	public interface OnRefreshingListener {

		/**
		 * wywoływany na początku {@link PaginableListView#forcedRestartBegin()}
		 */
		public void onRefreshingStarted();

		/**
		 * wywoływany po zakończeniu odświeżania, udanym lub nie
		 */
		public void onRefreshingFinished();
	}
}
