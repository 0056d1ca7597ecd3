/*
 * Keeps one random identifier per installation. getUuid returns a statically cached copy if there
 * is one; otherwise it reads the value from internal storage, and if none is stored, creates a
 * random UUID, stores it and reads it back. initialize must supply the context first.
 */
package com.selrotix.model;

import android.content.Context;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.InternalStorageHelper;

import java.util.UUID;

public class InstallationInformation
{
	private static final String uuidFile = "installation_uuid";
	/**
	 * 36 is the length of a UUID in its standard text form, as produced by UUID.toString.
	 */
	private static final int uuidLength = 36;

	private static Context context;
	private static String uuid = null;

	public static void initialize(final Context context)
	{
		InstallationInformation.context = context;
	}

	public static void removeInstance()
	{
		uuid = null;
	}

	public static Context getContext()
	{
		return context;
	}

	public static String getUuid() throws SelrotixException
	{
		if (uuid != null)
			return uuid;

		uuid = InternalStorageHelper.getValue(context, uuidFile, uuidLength);

		if (uuid == null)
		{
			// creating uuid
			setUuid();
			uuid = InternalStorageHelper.getValue(context, uuidFile, uuidLength);
		}

		return uuid;
	}

	private static void setUuid() throws SelrotixException
	{
		final String newUuid = UUID.randomUUID().toString();
		InternalStorageHelper.setValue(context, uuidFile, newUuid);
	}

	public static void resetUuid()
	{
		// Deletes only the stored value. The cached uuid stays, and getUuid keeps returning it
		// until removeInstance clears it.
		InternalStorageHelper.cleanValue(context, uuidFile);
	}
}
