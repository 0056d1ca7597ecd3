/*
 * Turns a past timestamp in milliseconds into localized relative text, and parses date strings.
 * niceAgo and shortAgo both measure elapsed time against the current clock, split it into whole
 * weeks, days, hours, minutes and seconds by integer division, and pick the largest nonzero unit.
 * Plural forms go through getQuantityString, which uses PluralResources when that helper can be
 * built. niceAgo adds the remainder in the next smaller unit. shortAgo shows a single unit, a
 * yesterday label, or an absolute date for older times.
 */
package com.selrotix.helpers;

import android.content.Context;
import android.text.format.DateUtils;

import com.selrotix.tr.R;
import com.seppius.i18n.plurals.PluralResources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper functions to format relative times and parse dates
 */

public class TimeHelper {
	public static final String LOG = "TimeHelper";
	/**
	 * Set by niceAgo on each call and read only by that method.
	 */
	private static Context context = null;
	
    /**
     * A future timestamp gives a negative ago, so every count is zero or below and the result is
     * the just_now string.
     */
    public static String niceAgo(long time, Context cont) {
        context = cont;

    	PluralResources plurals = null;
		try {
			plurals = new PluralResources(cont.getResources());
		} catch (SecurityException e) {
			ZLog.printStackTrace(e);
		} catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}

        long now = System.currentTimeMillis() ;
        long ago = now - time;

        // Each count is a truncated quotient of the same ago, not a remainder, so smaller units
        // include the larger ones; the branches subtract the larger unit to get the rest.
        long numberOfWeeks = ago / DateUtils.WEEK_IN_MILLIS;
        long numberOfDays = ago / DateUtils.DAY_IN_MILLIS;
        long numberOfHours = ago / DateUtils.HOUR_IN_MILLIS;
        long numberOfMinutes = ago / DateUtils.MINUTE_IN_MILLIS;
        long numberOfSeconds = ago / DateUtils.SECOND_IN_MILLIS;
        long restOfNumber = 0;
        String resultString = null;

        if (numberOfWeeks > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_weeks, 
            		(int) numberOfWeeks,
            		(int) numberOfWeeks);
            // Example: an ago of 9 days 5 hours gives 1 week and 9 days, so rest is 9 - 7 = 2. The
            // week plural for 1 and the day plural for 2 are joined by a comma and passed through
            // the ago pattern. A rest of 0 adds nothing.
            restOfNumber = numberOfDays - numberOfWeeks * 7;
            if (restOfNumber > 0) {
                resultString += ", " + getQuantityString(plurals, context,
                		R.plurals.number_of_days, 
                		(int) restOfNumber,
                		(int) restOfNumber);
            };
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        
        else if (numberOfDays > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_days,
            		(int) numberOfDays,
            		(int) numberOfDays);
            // Example: 50 hours gives 2 days, and rest is 50 - 48 = 2 hours.
            restOfNumber = numberOfHours - numberOfDays * 24;
            if (restOfNumber > 0) {
                resultString += ", " + getQuantityString(plurals, context,
                		R.plurals.number_of_hours,
                		(int) restOfNumber,
                		(int) restOfNumber);
            }
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        else if (numberOfHours > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_hours,
            		(int) numberOfHours,
            		(int) numberOfHours);
            restOfNumber = numberOfMinutes - numberOfHours * 60;
            if (restOfNumber > 0) {
                resultString += ", " + getQuantityString(plurals, context,
                		R.plurals.number_of_minutes,
                		(int) restOfNumber,
                		(int) restOfNumber);
            }
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        else if (numberOfMinutes > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_minutes,
            		(int) numberOfMinutes,
            		(int) numberOfMinutes);
            restOfNumber = numberOfSeconds - numberOfMinutes * 60;
            if (restOfNumber > 0) {
                resultString += ", " + getQuantityString(plurals, context,
                		R.plurals.number_of_seconds,
                		(int) restOfNumber,
                		(int) restOfNumber);
            }
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        else if (numberOfSeconds > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_seconds,
            		(int) numberOfSeconds,
            		(int) numberOfSeconds);
            // Below one minute there is no smaller unit, so only the seconds count is shown.
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        else {
        	resultString = context.getResources().getString(R.string.just_now);
        }
        return resultString;
    } 

    /**
     * Through the plural rules, or through the resources' own where they could not be built.
     */
    public static String getQuantityString(PluralResources plurals, Context context, int id, int quantity, Object... formatArgs) {
        return plurals != null ? plurals.getQuantityString(id, quantity, formatArgs)
                : context.getResources().getQuantityString(id, quantity, formatArgs);
    }

    /**
     * Unlike niceAgo, this shows one unit only, uses the _short plural resources and leaves the
     * static context field untouched.
     */
    public static String shortAgo(long time, Context context) {
        long now = System.currentTimeMillis() ;

    	PluralResources plurals = null;
		try {
			plurals = new PluralResources(context.getResources());
		} catch (SecurityException e) {
			ZLog.printStackTrace(e);
		} catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}
        long ago = now - time;
        long numberOfWeeks = ago / DateUtils.WEEK_IN_MILLIS;
        long numberOfDays = ago / DateUtils.DAY_IN_MILLIS;
        long numberOfHours = ago / DateUtils.HOUR_IN_MILLIS;
        long numberOfMinutes = ago / DateUtils.MINUTE_IN_MILLIS;
        long numberOfSeconds = ago / DateUtils.SECOND_IN_MILLIS;
        String resultString = null;

        // More than 4 whole weeks means at least 35 days. Such times print as an absolute
        // day.month.year in the device's default time zone.
        if (numberOfWeeks > 4) {
           final Date date = new Date(time);
           final SimpleDateFormat formatter;
           formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
           resultString = formatter.format(date);
        }
        else if (numberOfWeeks > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_weeks_short,
            		(int) numberOfWeeks,
            		(int) numberOfWeeks);
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        } 
        else if (numberOfDays > 1) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_days_short,
            		(int) numberOfDays,
            		(int) numberOfDays);
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        
        else if (numberOfDays == 1) {
            resultString = context.getString(R.string.yesterday);
        }
        
        else if (numberOfHours > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_hours_short,
            		(int) numberOfHours,
            		(int) numberOfHours);
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        else if (numberOfMinutes > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_minutes_short,
            		(int) numberOfMinutes,
            		(int) numberOfMinutes);
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        else if (numberOfSeconds > 0) {
            resultString = getQuantityString(plurals, context,
            		R.plurals.number_of_seconds_short,
            		(int) numberOfSeconds,
            		(int) numberOfSeconds);
            resultString = String.format(
            		context.getResources().getString(R.string.ago), 
            		resultString);
        }
        else {
        	// Reached when ago is under one second, including future times, which give zero or
        	// negative counts.
        	ZLog.i(LOG, "Evaled to now: " + ago);
            resultString = context.getResources().getString(R.string.just_now_short);
        }
        return resultString;
    }

    /**
     * Expects the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone and returns null
     * when parsing fails. SimpleDateFormat is lenient by default and ignores text after the parsed
     * part.
     */
    public static Date dateFromString(String dateToConv) {
        final SimpleDateFormat myFormatter;
        myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date result = null;
        try { 
            result = myFormatter.parse(dateToConv);
        }
        catch(ParseException e) {
        	ZLog.printStackTrace(e);
            ZLog.e(LOG, "Wrong date format");
        }
        return result;

    }
}
