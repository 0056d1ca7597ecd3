/*
 * Parses one JSON object into an optional label and a required content string. The result is a
 * serializable value with getters and a readable toString.
 */
package com.selrotix.model;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreParagraph implements Serializable {
	private static final long serialVersionUID = 8664539268618606803L;

	private String label;
	private String content;

	public MoreParagraph(JSONObject jo) throws SelrotixException {
		super();
		try {
			// The label is optional. When the key is absent the field stays null, and toString
			// then leaves the label out.
			if (jo.has("label")) {
				label = jo.getString("label");
			}
			// A missing content key makes getString throw, so every built paragraph has content.
			content = jo.getString("content");
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			// JSON errors are logged and then rethrown as SelrotixException, which carries a
			// string resource id instead of the parser message.
			throw new SelrotixException(R.string.exception_json);
		}
	}

	public String getLabel() {
		return label;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return label == null ? "MoreParagraph [content=" + content + "]"
				: "MoreParagraph [content=" + content + ", label=" + label + "]";
	}
}
