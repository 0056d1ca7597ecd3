/*
 * Describes a grade with an id, a name and two icon URLs chosen for the device's screen density.
 * The icon bitmaps are transient and filled lazily from StaticDataProvider's cache on first
 * request. getKey returns the id, so a ModelCollection of grades can be looked up by id, and
 * toString returns the name.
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

public class ModelGrade implements IKeyable, Serializable
{
	private static final long serialVersionUID = 2802043768421409074L;

	private int id;
	private String name;
	private String iconUrl;
	private String iconWhiteUrl;

	/**
	 * Skipped by default serialization. iconBitmap is written separately in writeObject, while
	 * iconWhiteBitmap is fetched from the cache again after deserialization.
	 */
	private transient Bitmap iconBitmap = null;
	private transient Bitmap iconWhiteBitmap = null;

	public ModelGrade(final int id, final String name, final String icon)
	{
		this.id = id;
		this.name = name;
	}

	public ModelGrade(final JSONObject json) throws SelrotixException
	{
		try
		{
			// icon and icon_white are objects keyed by density name. A missing key for this
			// device's density throws, and that is rethrown as SelrotixException.
			final String density = DeviceHelper.getScreenDensity();

			id = json.getInt("id");
			name = json.getString("name");
			iconUrl = json.getJSONObject("icon").getString(density);
			iconWhiteUrl = json.getJSONObject("icon_white").getString(density);
		}
		catch (final JSONException e)
		{
			ZLog.printStackTrace(e);
			throw new SelrotixException(R.string.exception_json);
		}
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public int getKey()
	{
		return getId();
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public String getIconWhiteUrl()
	{
		return iconWhiteUrl;
	}

	public Bitmap getIconBitmap()
	{
		// A null result from the cache is not remembered, so the next call asks the cache again.
		if (iconBitmap == null)
			iconBitmap = StaticDataProvider.getIconFromCache(iconUrl);

		return iconBitmap;
	}

	public Bitmap getIconWhiteBitmap()
	{
		if (iconWhiteBitmap == null)
			iconWhiteBitmap = StaticDataProvider.getIconFromCache(iconWhiteUrl);

		return iconWhiteBitmap;
	}

	// deserialize object deserializing bitmap too, the rest is done by default way
	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		// Must read in the same order writeObject wrote: default fields first, then the bitmap.
		iconBitmap = BitmapSerializator.unserialize(stream);
	}

	// serialize object serializing bitmap too, the rest is done by default way
	private void writeObject(final ObjectOutputStream stream) throws IOException
	{
		stream.defaultWriteObject();
		BitmapSerializator.serialize(stream, iconBitmap);
	}
}
