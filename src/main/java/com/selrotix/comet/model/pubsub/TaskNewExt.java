/*
 * Wraps a task_new_ext event by building a ModelTask from the whole event JSON, with no wrapper
 * member as in ResponseNewExt. Any JSONException goes to the caller.
 */
package com.selrotix.comet.model.pubsub;

import com.selrotix.model.ModelTask;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskNewExt implements Serializable {
    public final static String EVENT_NAME = "task_new_ext";
    private static final long serialVersionUID = -3367696227359696402L;
    private ModelTask zadaneTask;

    public TaskNewExt(JSONObject json) throws JSONException {
        this.zadaneTask = new ModelTask(json);
    }

    public ModelTask getZadaneTask() {
        return zadaneTask;
    }


}
