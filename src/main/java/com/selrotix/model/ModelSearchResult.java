/*
 * Parses one search hit into its type, id, abstract and title. A TASK hit also builds a ModelTask
 * from the same JSON object. Any other type treats model_id as a user id and looks that user up
 * through UserDataProvider. Setters let callers replace any field after construction.
 */
package com.selrotix.model;

import android.text.Html;
import android.text.Spanned;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelSearchResult {
	public static final String LOG = "ModelSearchResult";
	
	private ModelType modelType;
	private int modelId;
	private String abstractContent;
	private String title;
	private ModelUser user;
	private ModelTask task;
	
	/**
	 * Key names shared by the parser and toString().
	 */
	private static final String JSON_TAG_ABSTRACT = "abstract";
	private static final String JSON_TAG_MODEL_ID = "model_id";
	private static final String JSON_TAG_MODEL_TYPE_ID = "model_type_id";
	private static final String JSON_TAG_TITLE = "title";
	
	/**
	 * Accepts a JSONObject or JSON text. The keys model_type_id, model_id, abstract and title are
	 * required, and a JSONException becomes a SelrotixException.
	 */
	public ModelSearchResult(Object jsonObject) throws SelrotixException {
		try {
			JSONObject json;
			// Parsing JSONObject
			if (!(jsonObject instanceof JSONObject)) {
				json = new JSONObject(jsonObject.toString());	
			} else {
				json = (JSONObject) jsonObject;
			}
			
			modelType = ModelType.fromInt(json.getInt(JSON_TAG_MODEL_TYPE_ID));
			modelId = json.getInt(JSON_TAG_MODEL_ID);			
			abstractContent = json.getString(JSON_TAG_ABSTRACT);
			title = json.getString(JSON_TAG_TITLE);
			
			// Logs the whole JSON object at debug level.
			ZLog.d(LOG, "ZadaneSearchResult, rozbieram JSONA: "+json.toString());
			
			// The same JSON object is passed on, so ModelTask reads whatever task keys the search
			// hit carries.
			if (modelType == ModelType.TASK) {
				task = new ModelTask(json);
			} else {
				// For every type other than TASK, modelId is treated as a user id.
				user = UserDataProvider.getInstance().getUser(modelId);
			}
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			throw new  SelrotixException(R.string.exception_json);
		}
	}

	public ModelType getModelType() {
		return modelType;
	}

	public void setModelType(ModelType modelType) {
		this.modelType = modelType;
	}

	public int getModelId() {
		return modelId;
	}

	public void setModelId(int modelId) {
		this.modelId = modelId;
	}

	public String getAbstractContent() {
		return abstractContent;
	}
	
	public Spanned getAbstractHtml() {
		// Parsed again on every call; abstractContent itself stays raw HTML.
		return Html.fromHtml(abstractContent);
	}

	public void setAbstractContent(String abstractContent) {
		this.abstractContent = abstractContent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ModelTask getTask() {
		return task;
	}

	public void setTask(ModelTask task) {
		this.task = task;
	}

	public ModelUser getUser() {
		return user;
	}

	public void setUser(ModelUser user) {
		this.user = user;
	}

	@Override
	public String toString() {
		// Pairs are joined with no delimiter, so a value runs straight into the next key name.
		return JSON_TAG_MODEL_TYPE_ID+": "+this.modelType.toString()+JSON_TAG_MODEL_ID+": "+Integer.toString(this.modelId)+JSON_TAG_ABSTRACT+": "+this.abstractContent+JSON_TAG_TITLE+": "+this.title;
	}
	
}
