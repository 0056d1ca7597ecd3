/*
 * Keeps a page-indexed set of tasks for a swiping pager and loads more from the server as the
 * current page nears either end. init loads the first batch around the adapter's start position.
 * After that, preparePrev and prepareNext call fetchNew, which uses getRequestBoundary to work out
 * how many tasks are missing and sends a request through addRequest, capped by a per-direction
 * count of pending requests. Each reply passes through flushPendingRequests, which may chain a
 * further request at once if the gap around the current page (pos) is still open. When tasks are
 * added or removed, comet subscriptions and the two push handlers are updated, and presence emits
 * follow the chosen page and ticket state.
 */
package com.selrotix.model.taskview;

import android.util.SparseArray;

import com.selrotix.comet.CometClient;
import com.selrotix.comet.model.presence.AppearTask;
import com.selrotix.comet.model.presence.DisappearTask;
import com.selrotix.comet.model.pubsub.BaseNewsHandler;
import com.selrotix.comet.model.pubsub.News;
import com.selrotix.comet.model.pubsub.PresenceUpdate;
import com.selrotix.comet.model.pubsub.PubSubGroup;
import com.selrotix.comet.model.pubsub.PubSubObject;
import com.selrotix.comet.model.pubsub.PubSubType;
import com.selrotix.comet.model.pubsub.ResponseNewExt;
import com.selrotix.comet.model.pubsub.SubscribeTask;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.processors.TaskViewRequestProcessor;
import com.selrotix.helpers.async.wrappers.TaskViewWrapper;
import com.selrotix.model.ModelResponse;
import com.selrotix.model.ModelTask;
import com.selrotix.model.exceptions.ApiTasksMobileViewException;
import com.selrotix.model.exceptions.ApiTicketsException;
import com.selrotix.model.user.ModelUserPresenceStatus;
import com.selrotix.tr.ITaskViewModelErrors;
import com.selrotix.tr.R;
import com.selrotix.views.TaskViewPagerAdapter;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds the tasks shown by the pager, keyed by page, and fetches more of them in the PREV or NEXT
 * direction as the user swipes. It keeps comet subscriptions and presence announcements in step
 * with the known tasks. The constructor registers two handlers with the shared CometClient;
 * unregisterHandlers removes them.
 */
public class TaskViewModel {
    public static final String LOG = "TaskViewModel";
    /**
     * Task the model is opened on; only init uses it, as the anchor of the first request.
     */
    private int taskId;
    private CometClient comet;
    /**
     * Optional filters that may be null; they are sent with every task_view request together with
     * the border task id.
     */
    private Integer subjectId;
    private Integer gradeId;
    /**
     * Decides whether init asks for neighbours too (BOTH) or just the one task (SINGLE).
     */
    private boolean swipeable;
    private StaticDataProvider config;
    /**
     * Requests still awaiting a reply, per direction; their count both caps new requests and sets
     * the batch size in addRequest.
     */
    private Map<TaskViewFetchMode, List<TaskViewRequestProcessor>> pendingRequests;
    private TaskViewPagerAdapter pagerAdapter;
    /**
     * Number of SubscribeTask emits so far; only the first one goes out with false as its second
     * argument.
     */
    private int subscriptionEventsSent = 0;
    /**
     * Ticket models, keyed by task id.
     */
    private TicketModels ticketModels = new TicketModels();
    /**
     * Task last announced with AppearTask in onTaskChosen, so the next choice can send
     * DisappearTask for it; null until the first choice.
     */
    private Integer oldTaskId;
    private IDataCallback1<TaskViewWrapper, ApiTasksMobileViewException> initCallback;
    public TaskViewModel(int taskId, Integer subjectId, Integer gradeId, boolean swipeable) {
        this.taskId = taskId;
        this.subjectId = subjectId;
        this.gradeId = gradeId;
        this.swipeable = swipeable;

        config = StaticDataProvider.getInstance();
        indexedTasks = new TaskViewIndexedTasks(this, config);

        // Only PREV and NEXT get a list; addRequest and flushPendingRequests look up the list for
        // whatever mode they are given.
        pendingRequests = new HashMap<TaskViewFetchMode, List<TaskViewRequestProcessor>>();
        pendingRequests.put(TaskViewFetchMode.PREV, new ArrayList<TaskViewRequestProcessor>());
        pendingRequests.put(TaskViewFetchMode.NEXT, new ArrayList<TaskViewRequestProcessor>());

        comet = CometClient.getInstance();

        presenceHandler = new PresenceHandler();
        comet.registerEventHandler(presenceHandler);
        newResponseHandler = new NewResponseHandler();
        comet.registerEventHandler(newResponseHandler);
    }

    // task datas
    private TaskViewWrapper taskDatas;

    // tasks indexed by pager page
    private TaskViewIndexedTasks indexedTasks;

    /**
     * Must be set before init, which throws otherwise; the request callbacks also report to this
     * adapter.
     */
    public void setPagerAdapter(TaskViewPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    /**
     * Page of the adapter's start position; the first batch is inserted around it, and it is the
     * first page announced as chosen.
     */
    private int baseOffset;
    public void init() throws SelrotixException{
        if (pagerAdapter == null){
            throw new SelrotixException(R.string.exception_improper_usage);
        }
        baseOffset = pagerAdapter.getStartPosition();
        final TaskViewFetchMode fetchMode =
                swipeable ?
                TaskViewFetchMode.BOTH :
                TaskViewFetchMode.SINGLE;
        DataRequest taskReq = DataRequestFactory.task_view(taskId, fetchMode, 0, subjectId, gradeId);
        initCallback = new BaseDataCallback1<TaskViewWrapper, ApiTasksMobileViewException>() {
            @Override
            public void onSuccess(TaskViewWrapper response) {
                // Tasks are indexed before the adapter hears data is ready, and presence on the
                // start task is announced last.
                indexedTasks.putMany(response, fetchMode, baseOffset);
                pagerAdapter.onInitialDataReady();
                onTaskChosen(baseOffset, response.getCurTask());
            }

            @Override
            public void onException1(ApiTasksMobileViewException e) {
                // A failed first load reaches the user only if the parent fragment implements
                // ITaskViewModelErrors; otherwise the error is dropped.
                if (pagerAdapter.getParentFragment() instanceof ITaskViewModelErrors){
                    ((ITaskViewModelErrors) pagerAdapter.getParentFragment()).handleHardError(e);
                }
            }

            @Override
            public void onUnexpectedFail(Exception e) {
            }
        };
        new TaskViewRequestProcessor().process(taskReq, initCallback);
        ZLog.d(LOG, new Formatter().format(
                "Initializing model, taskId: %d, subjectId: %s, gradeId: %s, prev: %d, next: %d",
                taskId, subjectId, gradeId, config.getPreloadPrevTasks(), config.getPreloadNextTasks())
                .toString());
    }

    public ModelTask getTask(int position){
        return indexedTasks.get(position);
    }

    public ModelTask getTaskById(int taskId){
        return indexedTasks.getById(taskId);
    }

    /**
     * A negative index from indexOfKey means no task is stored for that page.
     */
    public boolean hasTask(int position){
        return !(indexedTasks.indexOfKey(position) < 0);
    }

    /**
     * Maximum requests allowed in flight per direction, taken from config; any mode other than
     * PREV or NEXT gets 0, so addRequest rejects it at once.
     */
    private int getMaxPendingRequests(TaskViewFetchMode fetchMode){
        return fetchMode == TaskViewFetchMode.PREV ? config.getPreloadPrevTasks() :
                fetchMode == TaskViewFetchMode.NEXT ? config.getPreloadNextTasks() : 0;
    }

    /**
     * Where a fetch should start: the edge page to insert at, the task id to page from, and how
     * many pages the preload window lacks.
     */
    class RequestBoundary{
        private int pageId;
        private int taskId;
        private int missing;

        public RequestBoundary(int pageId, int taskId, int missing) {
            this.pageId = pageId;
            this.taskId = taskId;
            this.missing = missing;
        }

        public int getPageId() {
            return pageId;
        }

        public int getTaskId() {
            return taskId;
        }

        public int getMissing() {
            return missing;
        }

        @Override
        public String toString() {
            return new Formatter().format(
                    "Boundary: Page: %d, Task: %d, Missing: %d",
                    pageId, taskId, missing).toString();
        }
    }

    /**
     * Returns the boundary from which more tasks have to be fetched so that the preload
     * window around startPos is filled, or null when enough tasks are already known.
     */
    private RequestBoundary getRequestBoundary(TaskViewFetchMode fetchMode, int startPos) {
        // PREV pages lie above the current one. With preload 3, startPos 10 and max page 11, start
        // is 13, so 2 pages are missing; the request pages back from the smallest known task id
        // and inserts at page 11.
        if (fetchMode == TaskViewFetchMode.PREV){
            int start = startPos +
                    config.getPreloadPrevTasks();
            if (start > indexedTasks.getMaxPage()){
                int missing = startPos +
                        config.getPreloadPrevTasks() -
                        indexedTasks.getMaxPage();
                return new RequestBoundary(indexedTasks.getMaxPage(), indexedTasks.getMinTaskId(), missing);
            }
        } else if (fetchMode == TaskViewFetchMode.NEXT){
            // NEXT pages lie below. With preload 3, startPos 10 and min page 9, start is 7 and
            // missing is -(10-3-9) = 2; the request pages on from the largest known task id at
            // page 9.
            int start = startPos -
                    config.getPreloadNextTasks();
            if (start < indexedTasks.getMinPage()){
                int missing = - (startPos
                        - config.getPreloadNextTasks()
                        - indexedTasks.getMinPage());
                return new RequestBoundary(indexedTasks.getMinPage(), indexedTasks.getMaxTaskId(), missing);
            }
        }
        return null;
    }

    /**
     * Requires a task already stored at reqPosition; forcedLimit, when not null, replaces the
     * batch size addRequest would derive.
     */
    public void fetchNew(final TaskViewFetchMode fetchMode,
                         final int reqPosition,
                         Integer forcedLimit) throws TooFastSwipeException {
        // The requested page is not loaded yet, so the user swiped past the loaded tasks; an
        // end-of-list error stored earlier for this direction is shown as a soft error before the
        // caller is told to back off.
        if (indexedTasks.get(reqPosition) == null){
            ZLog.d(LOG, "FetchNew: too fast");
            ApiTasksMobileViewException eToHandle = lastExceptions.get(fetchMode);
            if (eToHandle != null) {
                if (pagerAdapter.getParentFragment() instanceof ITaskViewModelErrors){
                    pagerAdapter.getParentFragment().handleSoftError(eToHandle);
                } else {
                    ZLog.e(LOG, "Uncaught error");
                    ZLog.printStackTrace(eToHandle);
                }
            }
            throw new TooFastSwipeException(fetchMode);
        }
        // Once the page is present, stored end-of-list errors for both directions are forgotten.
        lastExceptions.clear();
        RequestBoundary boundary = getRequestBoundary(fetchMode, reqPosition);
        if (boundary == null) {
            ZLog.d(LOG, "boundary says, you need no new tasks");
        } else {
            ZLog.d(LOG, boundary.toString());
            // Captured now, so the reply is inserted at the edge page known when the request was
            // made, even if more tasks arrive meanwhile.
            final int insertPosition = boundary.getPageId();
            final TaskViewRequestProcessor taskViewProcessor = new TaskViewRequestProcessor();
            IDataCallback1<TaskViewWrapper, ApiTasksMobileViewException> callback =
                    new BaseDataCallback1<TaskViewWrapper, ApiTasksMobileViewException>() {

                @Override
                public void onException1(ApiTasksMobileViewException e) {
                    // End-of-list errors are kept only if the current page is still at that edge,
                    // so fetchNew can report them on the next too-fast swipe in that direction.
                    switch (e.getCode()) {
                        case NO_PREV_TASK:
                            ZLog.d(LOG, "No previous task found");
                            if (pos == indexedTasks.getMaxPage()) {
                                lastExceptions.put(TaskViewFetchMode.PREV, e);
                            }
                            break;
                        case NO_NEXT_TASK:
                            ZLog.d(LOG, "No next task found");
                            if (pos == indexedTasks.getMinPage()) {
                                lastExceptions.put(TaskViewFetchMode.NEXT, e);
                            }
                            break;
                        default:
                            ZLog.d(LOG, "Task deleted");
                            // nothing to do here, task was deleted
                            break;
                    }

                    // Every outcome ends in flushPendingRequests so the pending list does not stay
                    // full; only a success can count as satisfactory.
                    flushPendingRequests(taskViewProcessor, fetchMode, false);
                }

                @Override
                public void onSuccess(TaskViewWrapper response) {
                    IRequest request = response.getRequest();
                    // The batch size is read back from the request's "limit" post parameter. A
                    // full batch means more tasks may exist, while a shorter one ends the chain in
                    // flushPendingRequests.
                    String strLimit =
                            request.getPostParamsMap().get("limit").toString();
                    int requestedCount = Integer.valueOf(strLimit);
                    // taskDatas keeps the latest fetched batch.
                    taskDatas = response;
                    SparseArray<ModelTask> tasks = taskDatas.getTasks();

                    boolean gotSatisfactoryCount = requestedCount == tasks.size();
                    indexedTasks.putMany(taskDatas, fetchMode, insertPosition);

                    flushPendingRequests(taskViewProcessor, fetchMode, gotSatisfactoryCount);
                }

                @Override
                public void onUnexpectedFail(Exception e) {
                    // sth really wrong happened
                    // let's flush pendings to allow retry
                    flushPendingRequests(taskViewProcessor, fetchMode, false);
                }
            };
            addRequest(boundary.getTaskId(), fetchMode, callback, taskViewProcessor, forcedLimit);

        }
    }

    /**
     * Latest request sent per direction; replies to older requests neither clear the pending list
     * nor chain follow-ups.
     */
    private Map<TaskViewFetchMode, TaskViewRequestProcessor> lastProperRequest =
            new HashMap<TaskViewFetchMode, TaskViewRequestProcessor>();
    public synchronized void setLastProperRequest(TaskViewFetchMode fetchMode,
                                     TaskViewRequestProcessor requestTask) {
        lastProperRequest.put(fetchMode, requestTask);
    }

    /**
     * End-of-list errors per direction, set by failed fetches and cleared by fetchNew.
     */
    private Map<TaskViewFetchMode, ApiTasksMobileViewException> lastExceptions =
            new HashMap<TaskViewFetchMode, ApiTasksMobileViewException>();
    /**
     * Throws when the direction already has its configured maximum in flight. Without forcedLimit
     * the count grows with pending requests: with one already pending, two tasks are asked for, so
     * quick swipes ask for larger batches.
     */
    public synchronized void addRequest(int borderTaskId,
                                        TaskViewFetchMode fetchMode,
                                        IDataCallback1<TaskViewWrapper, ApiTasksMobileViewException> cb,
                                        TaskViewRequestProcessor requestTask,
                                        Integer forcedLimit) throws TooFastSwipeException {
        int tasksInProgress = pendingRequests.get(fetchMode).size();
        if (tasksInProgress >= getMaxPendingRequests(fetchMode)){
            ZLog.d(LOG, "Too many requests pending, tasksInProgress: " + tasksInProgress + ", max pending: "+getMaxPendingRequests(fetchMode));
            throw new TooFastSwipeException(fetchMode);

        }

        int count = forcedLimit == null ? tasksInProgress + 1 : forcedLimit;
        ZLog.d(LOG, "Fetching " + fetchMode + " count: "+count);

        DataRequest taskReq = DataRequestFactory.task_view(
                borderTaskId, fetchMode, count, subjectId, gradeId);

        // The request is started before it is recorded as pending and as the latest one.
        requestTask.process(taskReq, cb);

        pendingRequests.get(fetchMode).add(requestTask);
        setLastProperRequest(fetchMode, requestTask);
    }

    /**
     * Called once per finished request, whatever its outcome.
     */
    public synchronized void flushPendingRequests(TaskViewRequestProcessor dataRequestTask,
                                                  TaskViewFetchMode fetchMode,
                                                  boolean gotSatisfactoryCount) {
        // Only the reply to the latest request clears the list; earlier replies leave it in place,
        // so the cap still counts the newer requests.
        if (dataRequestTask == lastProperRequest.get(fetchMode)) {
            pendingRequests.get(fetchMode).clear();
        }
        // A full batch may still leave the window around the current page short, for example when
        // the user kept swiping while it loaded, so the boundary is recomputed at pos.
        if (gotSatisfactoryCount) {
            RequestBoundary boundary = getRequestBoundary(fetchMode, pos);
            if (boundary == null) {
                return;
            }
            /*
             flushPendingRequests handles a pending gap appearing,
            that needs to be closed early enough for model to fetch more items
             To make it possible, we should forgot previous request
             */
            if (dataRequestTask == lastProperRequest.get(fetchMode)) {
                ZLog.d(LOG, "Weird condition");
                ZLog.d(LOG, boundary.toString());
                // Forgetting the latest request lets the follow-up become the new latest one, and
                // the gap size is passed as forcedLimit so exactly the missing pages are asked
                // for.
                lastProperRequest.remove(fetchMode);
                try {
                    fetchNew(fetchMode, pos, boundary.getMissing());
                } catch (TooFastSwipeException e) {
                    //we just removed all the pendings, so this should never happen
                    ZLog.e(LOG, "TooFastSwipe Should not happen");
                    ZLog.printStackTrace(e);
                }
            }
        }


    }
    public void preparePrev(int position) throws TooFastSwipeException {
        fetchNew(TaskViewFetchMode.PREV, position, null);
    }

    public void prepareNext(int position) throws TooFastSwipeException {
        fetchNew(TaskViewFetchMode.NEXT, position, null);
    }

    /**
     * Current pager page, set from outside; reply handlers compare it with the edges, and
     * flushPendingRequests rebuilds the boundary from it.
     */
    private int pos;
    public void setPos(int pos){
        this.pos = pos;
    }

    private PresenceHandler presenceHandler;
    private NewResponseHandler newResponseHandler;

    /**
     * Keeps the task ids tracked by both handlers in step.
     */
    private void addTaskToHandlers(int taskId) {
        presenceHandler.addObject(taskId);
        newResponseHandler.addObject(taskId);
    }

    private void removeTaskFromHandlers(int taskId) {
        presenceHandler.removeObject(taskId);
        newResponseHandler.removeObject(taskId);
    }

    /**
     * Each single addition re-sends the full list of known task ids, not just the new one.
     */
    public void onTaskAdded(int page, ModelTask task) {
        pagerAdapter.onDataReady(page, task);
        // send emit to subscribe
        comet.emit(new SubscribeTask(indexedTasks.getAllKnownTaskIds(), subscriptionEventsSent > 0));
        subscriptionEventsSent++;

        addTaskToHandlers(task.getId());
    }

    /**
     * A batch notifies the adapter once per task but emits a single subscription covering all
     * known ids.
     */
    public void onTasksAdded(List<PageTaskPair> pageTaskPairs) {
        for (PageTaskPair ptp : pageTaskPairs) {
            pagerAdapter.onDataReady(ptp.getPage(), ptp.getTask());

            addTaskToHandlers(ptp.getTask().getId());
        }
        // send emit to subscribe
        comet.emit(new SubscribeTask(indexedTasks.getAllKnownTaskIds(), subscriptionEventsSent > 0));
        subscriptionEventsSent++;
    }


    public void unregisterHandlers() {
        comet.unregisterEventHandler(presenceHandler);
        comet.unregisterEventHandler(newResponseHandler);
    }

    /**
     * Only the handlers drop the task; no subscription emit is sent on removal.
     */
    public void onTaskRemoved(int page, ModelTask task) {
        removeTaskFromHandlers(task.getId());
    }

    /**
     * The new task is announced before the old one is left; the first choice sends no
     * DisappearTask.
     */
    public void onTaskChosen(int page, ModelTask task) {
        // announce you're on the task
        comet.emit(new AppearTask(task.getId(), ModelUserPresenceStatus.OBSERVING));
        if (oldTaskId != null) {
            comet.emit(new DisappearTask(oldTaskId, ModelUserPresenceStatus.OBSERVING));
        }
        oldTaskId = task.getId();
    }


    public void onTaskPresenceUpdated(int taskId) {
        pagerAdapter.onTaskPresenceUpdated(taskId);
    }

    /**
     * Pushes for tasks no longer indexed are ignored; the index comes from addResponse in
     * NewResponseHandler.
     */
    public void onNewResponseAdded(int taskId, int newResponseIndex) {
        ModelTask task = getTaskById(taskId);
        if (task != null) {
            pagerAdapter.onNewResponseAdded(taskId, task.getResponses().get(newResponseIndex));
        }
    }

    public int getPos() {
        return pos;
    }

    /**
     * Links the ticket model back to this model and files it under the task id.
     */
    public void addTicketModel(ModelTask zadaneTask, TicketModel ticketModel) {
        ticketModel.setTaskViewModel(this);
        ticketModels.put(zadaneTask.getId(), ticketModel);
    }

    public void removeTicketModel(ModelTask zadaneTask) {
        ticketModels.remove(zadaneTask.getId());
    }

    public TicketModel getTicketModel(ModelTask zadaneTask) {
        return ticketModels.get(zadaneTask.getId());
    }

    /**
     * After a solve, presence on the task is set back to observing.
     */
    public void onSuccessfulSolve(ModelTask task) {
        comet.emit(new AppearTask(task.getId(), ModelUserPresenceStatus.OBSERVING));
    }

    /**
     * A return to observing is announced only when the expired ticket's task is the one on the
     * current page.
     */
    public void onTicketExpired(int taskId) {
        pagerAdapter.onTicketExpired(taskId);
        if (getTask(pos).getId() == taskId) {
            comet.emit(new AppearTask(taskId, ModelUserPresenceStatus.OBSERVING));
        }
    }

    /**
     * Granting a ticket switches presence on the task to answering; cancelling switches it back to
     * observing.
     */
    public void onTicketGranted(int taskId) {
        comet.emit(new AppearTask(taskId, ModelUserPresenceStatus.ANSWERING));
    }

    public void onTicketCancelled(int taskId) {
        comet.emit(new AppearTask(taskId, ModelUserPresenceStatus.OBSERVING));
    }

    public void onTicketError(int taskId, ApiTicketsException e) {
        pagerAdapter.onTicketError(taskId, e);
    }

    /**
     * Reacts to "response_new_ext" pushes on the task notify channel: it parses the payload,
     * appends the response to the matching known task and passes the new index to the adapter.
     */
    private class NewResponseHandler extends BaseNewsHandler {

        public NewResponseHandler() {
            super(new PubSubObject(PubSubType.NOTIFY, PubSubGroup.TASK), new String[]{"response_new_ext"});
        }

        @Override
        public synchronized void handleEvent(String event, Object arg) {
            ZLog.e("BaseNewsHandler", "handle event TaskViewModel new message");
            News news = getNews(arg);
            // Events that getNews cannot turn into News are dropped.
            if (news == null) {
                ZLog.e(LOG+".NewResponseHandler", "Strayed presence packet is about to be handled");
                return;
            }
            try {
                ResponseNewExt responseNew = new ResponseNewExt(news.getPayloadObject());
                ModelTask task = getTaskById(news.getChannel().getTaskId());
                if (task == null) {
                    ZLog.d(LOG+".NewResponseHandler", "Task for new response disappeared in the meantime");
                } else {
                    ModelResponse responseToAdd = responseNew.getZadaneResponse();
                    int newResponseIndex = task.addResponse(responseToAdd);
                    ZLog.d(LOG+".NewResponseHandler", "Notifying model about new response");
                    onNewResponseAdded(task.getId(), newResponseIndex);
                }
            } catch (SelrotixException e) {
                ZLog.d(LOG+".NewResponseHandler", "Unparseable response");
                ZLog.printStackTrace(e);
            }
        }
    }

    /**
     * Reacts to "presence_update" pushes on the task presence channel by replacing the task's user
     * presence and asking the adapter to refresh it.
     */
    private class PresenceHandler extends BaseNewsHandler {

        public PresenceHandler() {
            super(new PubSubObject(PubSubType.PRESENCE, PubSubGroup.TASK), new String[]{"presence_update"});
        }

        @Override
        public synchronized void handleEvent(String event, Object arg) {
            News news = getNews(arg);
            if (news == null) {
                ZLog.e(LOG+".PresenceHandler", "Strayed presence packet is about to be handled");
                return;
            }

            try {
                // The presence payload is read as an array, unlike the object payload of new
                // responses.
                PresenceUpdate presenceUpdate = new PresenceUpdate(news.getPayloadArray());
                ModelTask task = getTaskById(news.getChannel().getTaskId());
                if (task == null) {
                    ZLog.d(LOG+".PresenceHandler", "Task for presence disappeared in the meantime");
                } else {
                    task.updatePresence(presenceUpdate.getTaskUsers());
                    onTaskPresenceUpdated(task.getId());
                }
            } catch (JSONException e) {
                ZLog.printStackTrace(e);
            }
        }
    }
}
