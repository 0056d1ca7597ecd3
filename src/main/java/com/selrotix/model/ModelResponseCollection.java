/*
 * A list of ModelResponse objects built from a JSON array or JSON text, where one element that
 * fails to parse aborts the whole build with JSONException.
 */
package com.selrotix.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ModelResponseCollection extends ArrayList<ModelResponse> {

	private static final long serialVersionUID = -6299673428433324439L;

	public ModelResponseCollection(Object jsonArray) throws JSONException {
		JSONArray respArr;
		if (!(jsonArray instanceof JSONArray)) {
			respArr = new JSONArray(jsonArray.toString());
		} else {
			respArr = (JSONArray) jsonArray;
		}
		for (int i=0; i<respArr.length(); i++) {
			this.add(new ModelResponse(respArr.get(i)));
		}
	}
	
	
}
