/*
 * Helpers for device display values, text width and a storage folder, all read through a Context
 * that initialize stores in static fields. initialize must run before any other method here,
 * because each one reads that context or the Paint without a null check, except getStringWidth.
 */
package com.selrotix.helpers;

import android.content.Context;
import android.graphics.Paint;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;

public class DeviceHelper {
	public static final String LOG = "DeviceHelper";

	private static Context context;
	private static Paint paint;
	
	private static Integer screenWidth;
	
	public static void initialize(Context _context) {
		context = _context;		
		paint = new Paint();
	}
	
	public static String getScreenDensity() {
		String ret;
		
		// Only the low, medium and high buckets get their own names; every other densityDpi,
		// whether lower or higher, falls to "xhdpi".
		switch (context.getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_HIGH: ret = "hdpi"; break;
			case DisplayMetrics.DENSITY_MEDIUM: ret = "mdpi"; break;
			case DisplayMetrics.DENSITY_LOW: ret = "ldpi"; break;
			default: ret = "xhdpi";
		}
		
		return ret;
	}
	
	public static int getScreenWidth() {
		// Read once and cached, so later changes such as rotation do not update the value.
		if (screenWidth == null)
			screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		
		return screenWidth;
	}
	
	public static int getStringWidth(String string, float textSize) {
		int ret;
		// Before initialize this returns 0 instead of throwing; otherwise the float width is
		// truncated, so 41.9 px gives 41.
		if (paint == null) {
			ZLog.d(LOG, "paint is null");
			
			ret = 0;
		}
		else {
			paint.setTextSize(textSize);

			ret = (int)paint.measureText(string);
		}

		return ret;
	}
	
	public static int convertDpToPx(int dp)
	{
	   // Scales by the display density, so 10 dp at density 1.5 gives 15 px, truncated toward
	   // zero.
	   return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
    public static File getZadaneDirectory() {
        File ret;
        
        // Any state except removed, even unmounted or read-only, picks external storage; mkdir's
        // result is not checked, so an existing folder is returned as is.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            ret = new File(Environment.getExternalStorageDirectory(), "ZadaneStorage");
            ret.mkdir();
        }
        else {
            ret = context.getFilesDir();
        }
        
        return ret;
    }
}
