/*
 * Holds the tasks loaded for a paged task view, keyed by page, alongside an id index and a set of
 * known ids. All insertions go through the fetch-mode put, which ignores pages already present,
 * evicts an end page once the window is full and widens the page and task-id bounds. putMany adds
 * a batch relative to the current page and sends the model one onTasksAdded list, while removals
 * notify onTaskRemoved.
 */
package com.selrotix.model.taskview;

import android.util.SparseArray;

import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.wrappers.TaskViewWrapper;
import com.selrotix.model.ModelTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("serial")
public class TaskViewIndexedTasks extends SparseArray<ModelTask> {

    public static final String LOG = "TaskViewIndexedTasks";

    private TaskViewModel model;
    private Set<Integer> allKnownTaskIds = new HashSet<Integer>();
    private SparseArray<ModelTask> byIds = new SparseArray<ModelTask>();
    private StaticDataProvider staticData;

    public TaskViewIndexedTasks(final TaskViewModel model, StaticDataProvider config) {
        reset();
        this.model = model;
        staticData = config;
    }

    /**
     * Page and task-id bounds; reset sets them to opposite extremes so the first put sets all
     * four.
     */
    private int minPage;
    private int maxPage;
    private int minTaskId;
    private int maxTaskId;

    private void reset() {
        minPage = Integer.MAX_VALUE;
        maxPage = Integer.MIN_VALUE;
        minTaskId = Integer.MAX_VALUE;
        maxTaskId = Integer.MIN_VALUE;
    }

    @Override
    synchronized public void put(int key, ModelTask value) {
        // Inserts must carry a fetch mode so that eviction, bounds and both indexes stay
        // consistent.
        throw new RuntimeException("Bare put prohibited");
    }

    public synchronized boolean put(int page, ModelTask task, TaskViewFetchMode fetchMode, boolean doNotifyModel) {
        ZLog.d(LOG, "Putting page #" + page + ", cur size: " + size());

        // An existing page is never replaced; the call logs and returns false with no other
        // effect.
        boolean willAdd = get(page) == null;

        if (!willAdd) {
            ZLog.d(LOG, "Oops, page #" + page + " already existed");
        } else {
            // Window capacity is the current page plus the preload counts, e.g. 2 previous and 3
            // next give 6; PREV evicts the lowest page and NEXT the highest, while SINGLE and BOTH
            // evict nothing.
            if (willAdd && size() == 1 + staticData.getPreloadPrevTasks() + staticData.getPreloadNextTasks()) {
                if (fetchMode == TaskViewFetchMode.PREV) {
                    remove(minPage);
                } else if (fetchMode == TaskViewFetchMode.NEXT) {
                    remove(maxPage);
                }
            }

            super.put(page, task);

            final int taskId = task.getId();

            // Bounds only widen here; narrowing happens in remove.
            if (page < minPage) minPage = page;
            if (page > maxPage) maxPage = page;

            if (taskId < minTaskId) minTaskId = taskId;
            if (taskId > maxTaskId) maxTaskId = taskId;

            if (doNotifyModel) {
                model.onTaskAdded(page, task);
            }
            allKnownTaskIds.add(task.getId());
            byIds.put(taskId, task);
        }

        return willAdd;
    }

    /**
     * Return whether or not page was actually added 
     */
    public synchronized boolean put(int page, ModelTask task, TaskViewFetchMode fetchMode) {
        return put(page, task, fetchMode, true);
    }

    public synchronized void putMany(TaskViewWrapper taskDatas, TaskViewFetchMode fetchMode, int currPage) {
        final List<PageTaskPair> pageTaskPairsToNotify = new ArrayList<PageTaskPair>();
        final SparseArray<ModelTask> ts = taskDatas.getTasks();
        for (int i = 0; i < ts.size(); i++) {
            final int key = ts.keyAt(i);
            // Incoming keys are negated offsets from currPage, e.g. currPage 10 with key 2 stores
            // page 8.
            final int theirPage = -key;
            final ModelTask taskData = ts.valueAt(i);
            final int page = currPage + theirPage;
            final boolean wasAdded = put(page, taskData, fetchMode, /* doNotifyModel */ false);
            if (wasAdded) {
                pageTaskPairsToNotify.add(new PageTaskPair(page, taskData));
            }
        }
        // Sent once even when nothing was added, carrying only the newly stored pages.
        model.onTasksAdded(pageTaskPairsToNotify);
    }

    @Override
    synchronized public void remove(int page) {
        ZLog.d(LOG, "Page " + page + " will be removed");
        final ModelTask task = get(page);

        // non-null check
        if (task != null) {

            // removal last element?
            if (size() == 1) {
                // is this safe? are singleton-sparse arrays perhaps internally marked?
                super.remove(page);
                // Restores the sentinel bounds so the next put starts fresh.
                reset();
            } else {

                if (page == minPage) {
                    super.remove(page);
                    // SparseArray keys are sorted ascending, so index 0 is the new lowest page;
                    // its task id becomes maxTaskId.
                    minPage = keyAt(0);
                    maxTaskId = get(minPage).getId();
                } else if (page == maxPage) {
                    super.remove(page);
                    // The last index holds the new highest page, whose task id becomes minTaskId.
                    maxPage = keyAt(size() - 1);
                    minTaskId = get(maxPage).getId();
                } else {
                    super.remove(page);
                }
            }

            allKnownTaskIds.remove(task.getId());
            byIds.remove(task.getId());

            model.onTaskRemoved(page, task);
        }
    }

    public int getMinPage() {
        return minPage;
    }

    public int getMaxPage() {
        return maxPage;
    }

    public int getMinTaskId() {
        return minTaskId;
    }

    public int getMaxTaskId() {
        return maxTaskId;
    }

    /**
     * Returns the live set, so caller changes affect this index.
     */
    public Set<Integer> getAllKnownTaskIds() {
        return allKnownTaskIds;
    }

    public ModelTask getById(int id) {
        return byIds.get(id);
    }
}
