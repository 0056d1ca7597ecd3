/*
 * Stores small values as private files in the app's internal storage, with one file per key named
 * by attr. A read returns at most maxAttrBytesCnt bytes from a single read call, or null when the
 * file is missing. A write replaces the whole file and reports success as a boolean. Strings are
 * converted with the platform default charset in both directions.
 */
package com.selrotix.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class InternalStorageHelper {

	public static final String LOG = "InternalStorageHelper";
	
	/**
	 * @return key value as bytes if exists, null - otherwise
	 */
	public static byte[] getValueBytes(
			Context context,
			String attr,
			int maxAttrBytesCnt,
			boolean showErrorIfLessBytesRead
	) {
		byte[] result = null;
		
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(attr);
		} catch (FileNotFoundException e) {
			return result;
		}
		
		// try to read 'maxAttrBytesCnt' bytes
		byte[] buf = new byte[maxAttrBytesCnt];
		// Result length is the full buffer, or, when showErrorIfLessBytesRead is false, the count
		// actually read. Example: with a max of 16 and a 5-byte file, false gives 5 bytes, while
		// true gives all 16 bytes, 11 of them zero, plus a warning.
		int realAttrBytesCnt = maxAttrBytesCnt;
		try {
			// A single read may return fewer bytes than the file holds; bytes past maxAttrBytesCnt
			// are never read.
			int readBytesCnt = fis.read(buf);
			if (readBytesCnt < maxAttrBytesCnt) {
				if (showErrorIfLessBytesRead) {
					ZLog.w(InternalStorageHelper.LOG, "Read less than " + maxAttrBytesCnt + " bytes");
				} else {
					// read() returns -1 for an empty file
					realAttrBytesCnt = Math.max(readBytesCnt, 0);
				}
			}
			
			if (realAttrBytesCnt >= maxAttrBytesCnt) {
				result = buf;
			} else {
				result = new byte[realAttrBytesCnt];
				System.arraycopy(buf, 0, result, 0, realAttrBytesCnt);
			}
			
		} catch (IOException e) {
			// A failed read leaves result null, the same as a missing file.
			ZLog.printStackTrace(e);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				ZLog.printStackTrace(e);
			}
		}

		return result;
	}	
	
	/**
	 * @return key value as string if exists, null - otherwise
	 */
	public static String getValue(
			Context context,
			String attr,
			int maxAttrBytesCnt,
			boolean showErrorIfLessBytesRead
	) {
		byte[] buf = getValueBytes(context, attr, maxAttrBytesCnt, showErrorIfLessBytesRead);
		
		if (buf == null) {
			return null;
		} else {
			// Decodes with the platform default charset, matching setValue(String).
			return new String(buf, 0, buf.length);
		}
	}
	
	public static String getValue(
			Context context,
			String attr,
			int maxAttrBytesCnt
	) {
		return getValue(context, attr, maxAttrBytesCnt, false);
	}
		
	public static boolean setValue(Context context, String attr, String value) {
		return setValue(context, attr, value.getBytes());
	}
	
	public static boolean setValue(Context context, String attr, byte[] value) {
		boolean result = false;
		
		FileOutputStream fos = null;
		try {
			// Without the append flag the file is truncated, so the new value replaces the old one
			// whole.
			fos = context.openFileOutput(attr, Context.MODE_PRIVATE);
			fos.write(value);
			fos.close();
			result = true;
		} catch (FileNotFoundException e) {
			ZLog.w(LOG, "setValue FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			ZLog.w(LOG, "setValue IOException");
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns false when there was no such file or it could not be deleted.
	 */
	public static boolean cleanValue(Context context, String attr) {
		return context.deleteFile(attr);
	}
	
	/**
	 * Deletes every file in the app's private files directory, not only those written through this
	 * class.
	 */
	public static void removeAll(Context context) {
		for (String fileName : context.fileList()) {
			context.deleteFile(fileName);
		}
	}
	
	public static boolean exists(Context context, String attr) {
		final File f = new File(context.getFilesDir() + "/" + attr);
		return f.exists();
	}
}
