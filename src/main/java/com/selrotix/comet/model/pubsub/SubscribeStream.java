/*
 * A resubscription request for the notify.subject channel. Its value is a settings object holding
 * "subjects" and "grades" arrays, which SubjectGradeHelper builds from the given ids. If building
 * them fails, the error is logged and the members already put are still sent.
 */
package com.selrotix.comet.model.pubsub;

import com.selrotix.helpers.ZLog;
import com.selrotix.model.SubjectGradeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeStream extends Subscribe {

    private static final long serialVersionUID = -4411442169681146506L;
    private PubSubObject pso;

    public SubscribeStream (Integer subjectId, Integer gradeId) {
        super();
        super.setResubscription(true);
        JSONObject json = new JSONObject();
        JSONArray subjects;
        JSONArray grades;

        try {
            subjects = new JSONArray (SubjectGradeHelper.getSubjectsList(subjectId));
            grades = new JSONArray (SubjectGradeHelper.getGradesList(gradeId));
            json.put("subjects", subjects);
            json.put("grades", grades);
        } catch (JSONException e) {
            ZLog.printStackTrace(e);
        }

        // Uses the JSONObject overload because the id-set overload rejects notify.subject.
        pso = new PubSubObject (PubSubType.NOTIFY, PubSubGroup.SUBJECT);
        super.setSubscriptionObject(pso, json);
    }
}
