/*
 * Turns a past timestamp into a localized "time ago" label or a date, choosing the unit from how
 * far the timestamp lies behind the current time. All patterns come from ResourceHelper string
 * resources and are filled with String.format. The one Calendar is reused across calls, so an
 * instance should not be shared between threads calling it at the same time.
 */
package com.wiyun.game.util;

import android.content.Context;

import com.wiyun.game.ResourceHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Formats and returns a relative time
 */
public class RelativeTimeFormatter {
	/** Whether the relative formatter should include hour and minute */
	private boolean includeTime;
	/**
	 * Re-pointed with setTimeInMillis on each call, first at now and then at the target time.
	 */
	private Calendar calendar;
	
	public RelativeTimeFormatter(boolean includeHourMinute) {
		includeTime = includeHourMinute;
		calendar = GregorianCalendar.getInstance();
	}
	
	/**
	 * Formats and returns a relative time
	 * @param milli time since Jan 1, 1970 in milliseconds
	 */
	public String formatRelative(Context context, long milli) {
		String ret = null;
		long now = System.currentTimeMillis();
		long diff = now - milli;
		// Gaps up to one second, and any timestamp in the future (negative diff), show as one
		// second.
		if (diff <= 1000) {
			ret = String.format(ResourceHelper.getString("wy_label_before_x_second"), 1);
		} else if (diff < 60000) {
			ret = String.format(ResourceHelper.getString("wy_label_before_x_second"), diff / 1000);
		} else if (diff < 3600000) {
			ret = String.format(ResourceHelper.getString("wy_label_before_x_minute"), diff / 60000);
		} else if (diff < 24 * 3600000) {
			// Example: diff 5,400,000 ms gives hours 1 and mins 30, so the hour-minute pattern is
			// used; exactly 7,200,000 ms gives mins 0 and the hour-only pattern.
			long hours = diff / 3600000;
			long mins = (diff % 3600000) / 60000;
			if (mins == 0) {
				ret = String.format(ResourceHelper.getString("wy_label_before_x_hour"), hours);
			} else {
				ret = String.format(ResourceHelper.getString("wy_label_before_x_hour_minute"), hours, mins);
			}
		} else {
			// From one day on, calendar fields decide the label: within the same year and month it
			// is the difference of day-of-month values, e.g. the 20th minus the 18th gives 2.
			calendar.setTimeInMillis(now);
			int nowYear = calendar.get(Calendar.YEAR);
			int nowMonth = calendar.get(Calendar.MONTH) + 1;
			int nowDay = calendar.get(Calendar.DATE);
			calendar.setTimeInMillis(milli);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);
			if (nowYear == year && nowMonth == month) {
				ret = String.format(ResourceHelper.getString("wy_label_before_x_day"), nowDay - day);
			} else if (nowYear == year) {
				// The calendar still holds milli here, so hour and minute are those of the target
				// time; the patterns without time ignore the extra arguments.
				ret = String.format(
						includeTime ? ResourceHelper.getString("wy_date_format_MMddHHmm") : ResourceHelper.getString("wy_date_format_MMdd"), 
								month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));				
			} else {
				ret = String.format(
						includeTime ? ResourceHelper.getString("wy_date_format_yyyyMMddHHmm") : ResourceHelper.getString("wy_date_format_yyyyMMdd"), 
								year, month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			}
		}
		
		return ret;
	}
}
