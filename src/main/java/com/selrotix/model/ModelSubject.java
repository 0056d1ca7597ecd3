/*
 * Holds a subject's id and name, its icon URLs chosen for the current screen density, and an
 * optional positive solved count. The icon bitmaps are transient: they are filled lazily from
 * StaticDataProvider's cache. Custom writeObject and readObject methods carry them through
 * serialization after the default fields, in the same order.
 */
package com.selrotix.model;

import android.graphics.Bitmap;

import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.BitmapSerializator;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.DeviceHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelSubject implements IKeyable, Serializable{

	private static final long serialVersionUID = -4616182205612365983L;
	private int id;
	private String name;

	private String iconUrl;
	private String iconWhiteUrl;
	/**
	 * Null unless the JSON supplied a positive value.
	 */
	private Integer solved;
	
	/**
	 * Transient, so default serialization skips them; writeObject and readObject handle them by
	 * hand.
	 */
	private transient Bitmap iconBitmap = null;
	private transient Bitmap iconWhiteBitmap = null;
	
	/**
	 * This constructor leaves iconWhiteUrl and solved null.
	 */
	public ModelSubject(int id, String name, String icon) {
		this.id = id;
		this.name = name;
		this.iconUrl = icon;
	}
	
	public ModelSubject(JSONObject json) throws SelrotixException {
		try {
			solved = null;
			// Icon URLs are picked by the current screen density key. A missing key throws and is
			// reported as SelrotixException.
			String screenDensity = DeviceHelper.getScreenDensity();
			id = json.getInt("id");
			name = json.getString("name");
			// Both icon objects must contain the density key, or the constructor fails.
			iconUrl = json.getJSONObject("icon").getString(screenDensity); 
			iconWhiteUrl = json.getJSONObject("icon_white").getString(screenDensity);
			if (json.has("solved")) {
				// optInt yields 0 for a non-numeric value, so 0, negative and non-numeric values
				// all leave solved null. For example, 3 is stored as 3, while 0 is not stored.
				if (json.optInt("solved") > 0) {
					solved = json.getInt("solved");
				}
			}
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			throw new  SelrotixException(R.string.exception_json);
		}
	}


	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return getName();
	}	

	@Override
	public int getKey() {
		return getId();
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

	public String getIconWhiteUrl() {
		return iconWhiteUrl;
	}

	/**
	 * Gets the "solved" number.
	 * @return solved number, or NULL if no positive solved number was supplied.
	 */
	public Integer getSolved() {
		return solved;
	}
	
	public Bitmap getIconBitmap() {
		// The cache is asked again on each call for as long as it keeps returning null.
		if (iconBitmap == null) {
			iconBitmap = StaticDataProvider.getIconFromCache(iconUrl);
		}
		return iconBitmap;
	}
	public Bitmap getIconWhiteBitmap() {
		if (iconWhiteBitmap == null) {
			iconWhiteBitmap = StaticDataProvider.getIconFromCache(iconWhiteUrl);
		}
		return iconWhiteBitmap;
	}
	
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Must read in the same order writeObject writes: default fields, then the icon, then the
		// white icon.
		in.defaultReadObject();
		iconBitmap = BitmapSerializator.unserialize(in);
		iconWhiteBitmap = BitmapSerializator.unserialize(in);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Writes whatever bitmaps are loaded at the moment, so icons never fetched are written in
		// their null state.
		BitmapSerializator.serialize(out, iconBitmap);
		BitmapSerializator.serialize(out, iconWhiteBitmap);
	}

	
}
