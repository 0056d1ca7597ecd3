/*
 * Builds a task from a server JSON object. Fields such as id, content, points and subject come
 * from the nested "task" object, while responses, presence, can_response and is_closed come from
 * the root. The subject and grade are looked up in StaticDataProvider, and the asker is looked up
 * in UserDataProvider. Display strings are produced on demand and mostly cached in fields.
 * addResponse and updatePresence keep the presence collection's responder list in step with the
 * responses collection.
 */
package com.selrotix.model;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.StringHelper;
import com.selrotix.helpers.TimeHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.wrappers.TexTaskLoader;
import com.selrotix.tr.R;
import com.selrotix.tr.provider.SelrotixContract;
import com.seppius.i18n.plurals.PluralResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selrotix model for representing a task.
 */
public class ModelTask implements Serializable, SelrotixContract, TexTaskLoader.TexLoadable
{
    public static final String
        CONTENT_TYPE = "vnd.android.cursor.dir/com.selrotix.tr.task",
        CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.selrotix.tr.task",
        LOG = "ModelTask";
    private static final String TASKS_PATH = "/tasks";
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrotix.tr" + TASKS_PATH);
    private static final long serialVersionUID = 2724325318403290302L;
    /**
     * The formatted strings start as null and are filled by their getters. A non-null value is
     * reused, so a setter can override what a getter would compute.
     */
    private String content, contentFormatted = null, createdFormatted = null, askerFormatted = null, gradeFormatted = null;
    /**
     * Being transient, this is not serialized and is null after deserialization; it holds only
     * what setContentSpanned stored.
     */
    private transient Spanned contentSpanned = null;
    private int id;
    private ModelSubject subject;
    private ModelUser asker;
    private ModelGrade grade;
    private ModelResponseCollection responses;
    private ModelAttachmentCollection attachments;
    private ModelTaskUsersCollection presence;
    private Date created;
    private ZadanePoints points;
    private int responsesCount, tickets, answeringCount, observingCount;
    private Boolean isClosed, canResponse;
    /**
     * Did it come from Comet
     */
    private boolean fromComet = false;
    
    /**
     * Accepts a JSONObject directly or any object whose toString() is JSON text. Any required key
     * that is missing makes the getX calls throw JSONException, so no partial task is returned.
     */
    public ModelTask(Object jsonObj) throws JSONException
    {
        JSONObject root;
        
        if(!(jsonObj instanceof JSONObject)) {
            root = new JSONObject(jsonObj.toString());
        } else {
            root = (JSONObject) jsonObj;
        }
        
        // The task's own fields live under the "task" key; the other keys are read from root.
        JSONObject json = root.getJSONObject("task");
        
        UserDataProvider udp = UserDataProvider.getInstance();
        StaticDataProvider sdp = StaticDataProvider.getInstance();
        
        id = json.getInt("id");
        content = json.getString("content");
        
        created = TimeHelper.dateFromString(json.getString("created"));
        points = new ZadanePoints(json.getJSONObject("points"));
        // The optional counters default to 0 when their key is absent.
        responsesCount = json.has("responses") ? json.getInt("responses") : 0;
        tickets = json.has("tickets") ? json.getInt("tickets") : 0;
        // Three states: null when the root has no "can_response" object, otherwise the boolean
        // found under its "result" key.
        canResponse = root.has("can_response") ? Boolean.valueOf(root.getJSONObject("can_response").getBoolean("result")) : null;
        
        subject = sdp.getSubjects().getByKey(json.getInt("subject_id")); 
        
        // The asker is resolved in one of two ways. With "user_id", the user is taken from the
        // cache. With an embedded "asker" object, the cache is updated first and then queried by
        // id, so the task holds the cached instance. With neither key, construction fails.
        if(json.has("user_id")) {
            asker = udp.getUser(json.getInt("user_id"));
        } else if(json.has("asker")) {
            JSONObject askerJson = json.getJSONObject("asker");
            udp.updateWithUser(askerJson);
            asker = udp.getUser(askerJson.getInt("id"));
        } else {
            throw new JSONException("No asker information supplied");
        }
        
        grade = sdp.getGrades().getByKey(json.getInt("grade_id"));
        
        // responses is empty when the root carries no responses array.
        if(root.has("responses")) {
            responses = new ModelResponseCollection(root.getJSONArray("responses"));
        } else {
            responses = new ModelResponseCollection(new JSONArray());
        }

        // Unlike responses and presence, attachments stays null when the key is absent, so callers
        // of getAttachments must expect null.
        if(json.has("attachments")) {
            attachments = new ModelAttachmentCollection(json.getJSONArray("attachments"));
        }
        
        if(root.has("presence")) {
            presence = new ModelTaskUsersCollection(root.getJSONArray("presence"));
        } else {
            presence = new ModelTaskUsersCollection();
        }
        
        // These counts are taken once, here. The collection's lists leave out the authenticated
        // user, so the counts only cover other users.
        answeringCount = presence.getAnswering().size();
        observingCount = presence.getObserving().size();
        // Fills presence's responder list from the responses collection, which is empty when the
        // root has no "responses" array.
        presence.setResponses(responses);
        
        // isClosed stays null when "is_closed" is absent, which is why it is a Boolean rather than
        // a boolean.
        if(root.has("is_closed")) {
            isClosed = root.getBoolean("is_closed");
        }
    }

    public Spanned getContentSpanned() {
        return contentSpanned;
    }

    public void setContentSpanned(Spanned contentSpanned) {
        this.contentSpanned = contentSpanned;
    }
    
    /**
     * Recomputed on every call because a relative time like "5 min ago" changes. The field is
     * overwritten but never read back.
     */
    public String getCreatedFormatted(Context con) {
        createdFormatted = TimeHelper.shortAgo(created.getTime(), con);
        return createdFormatted;
    }
    
    /**
     * Html.fromHtml parses the markup and toString() drops the styling, leaving plain text. The
     * result is cached after the first call.
     */
    public String getContentFormatted()
    {
        if(contentFormatted == null) {
            contentFormatted = Html.fromHtml(content).toString();
        }
        
        return contentFormatted;
    }

    public void setContentFormatted(String contentFormatted) {
        this.contentFormatted = contentFormatted;
    }

    /**
     * Sets where it came from
     * @param b true if it came from Comet
     */
    public void setFromComet(boolean b)
    {
        fromComet = b;
    }
    /**
     * Check, if the model was received through Comet.
     * @return did it come from comet?
     */
    public boolean isFromComet()
    {
        return fromComet;
    }
    
    public String getGradeFormatted()
    {        
        if(gradeFormatted == null) {
            gradeFormatted = getGrade().getName();
        }
        
        return gradeFormatted;
    }
    
    public String getSubjectFormatted()
    {
        return subject.getName();
    }
    
    public String getAskerFormatted()
    {
        if(askerFormatted == null) {
            askerFormatted = getAsker().getNick();
        }
        
        return askerFormatted;
    }
    
    /**
     * True when any of the three counters is positive, which are the cases where
     * getPresenceFormatted has something to show.
     */
    public boolean hasInterestingPresence()
    {
        return responsesCount + answeringCount + observingCount > 0;
    }
    
    /**
     * Each non-zero counter adds one plural phrase, in the fixed order responses, answering,
     * observing. For example, 2 responses, 0 answering and 1 observing give two phrases joined by
     * SEPARATOR. If PluralResources cannot be created, the exception is logged and pluralRes stays
     * null.
     */
    public String getPresenceFormatted(Context con)
    {
        PluralResources pluralRes = null;
        
        try {
            pluralRes = new PluralResources(con.getResources());
        } catch(SecurityException e) {
            ZLog.printStackTrace(e);
        } catch(NoSuchMethodException e) {
            ZLog.printStackTrace(e);
        }
        
        // Two spaces, a bullet (U+2022), then two more spaces.
        final String SEPARATOR = "  \u2022  ";
        
        List<String> glueParts = new ArrayList<String>(3);
        
        if(responsesCount > 0) {
            glueParts.add(TimeHelper.getQuantityString(pluralRes, con, R.plurals.responses, responsesCount, responsesCount));
        }
        
        if(answeringCount > 0) {
            glueParts.add(TimeHelper.getQuantityString(pluralRes, con, R.plurals.answering, answeringCount, answeringCount));
        }
        
        if(observingCount > 0) {
            glueParts.add(TimeHelper.getQuantityString(pluralRes, con, R.plurals.observing, observingCount, observingCount));
        }
        
        return StringHelper.implode(glueParts, SEPARATOR);
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    
    public Date getCreated() {
        return created;
    }

    public ModelSubject getSubject() {
        return subject;
    }

    public ModelUser getAsker() {
        return asker;
    }

    public ModelGrade getGrade() {
        return grade;
    }

    /**
     * Only the points for the task itself; the other two values are reached through
     * getAdvancedPoints.
     */
    public int getPoints() {
        return points.getForTask();
    }
    
    public ZadanePoints getAdvancedPoints() {
        return points;
    }

    public int getResponsesCount() {
        return responsesCount;
    }

    public ModelResponseCollection getResponses() {
        return responses;
    }

    public int getTickets() {
        return tickets;
    }

    public Boolean getIsClosed()
    {
        return isClosed;
    }

    public ModelAttachmentCollection getAttachments() {
        return attachments;
    }

    public ModelTaskUsersCollection getTaskUsers() {
        return presence;
    }
    
    /**
     * The new collection gets the current responders before it replaces the old one. The answering
     * and observing counts are not recalculated.
     */
    public synchronized void updatePresence(ModelTaskUsersCollection pres)
    {
        pres.setResponses(responses);
        presence = pres;
    }

    /**
     * Appends under the lock of the responses object, bumps responsesCount and refreshes
     * presence's responders. It returns the new element's index: with 3 existing responses it
     * returns 3.
     */
    public int addResponse(ModelResponse responseToAdd)
    {
        synchronized(responses)
        {
            responses.add(responseToAdd);
            responsesCount++;
            presence.setResponses(responses);
            return responses.size() - 1;
        }
    }

    public Boolean getCanResponse() {
        return canResponse;
    }
    
    @Override
    public String toString()
    {
        return "id: " + id + "; content: " + content + "; subject: " + subject.toString() + "; asker: " + asker.toString() + "; grade: " + grade.toString() + "; points: " + points + "; responsesCount: " + responsesCount + "; tickets: " + tickets + ";";
    }
    
    /**
     * Point values for the task, for a response and for the best response. All three keys are
     * required, so a missing one throws JSONException.
     */
    private class ZadanePoints implements Serializable
    {
        private int forTask, forResp, forBest;

        public ZadanePoints(JSONObject json) throws JSONException {
            forTask = json.getInt("ptsForTask");
            forResp = json.getInt("ptsForResp");
            forBest = json.getInt("ptsForBest");
        }

        private static final long serialVersionUID = 58396336231309842L;

        public int getForTask() {
            return forTask;
        }

        public int getForResp() {
            return forResp;
        }

        public int getForBest() {
            return forBest;
        }
    }
}
