/*
 * Formats an epoch timestamp as a relative age: "just now", minutes or hours ago, or a localized
 * medium date for anything a day or older. A single instance holds the context used for string
 * resources and the date format.
 */
package com.solbelix.jericho.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.solbelix.jericho.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils
{
	/**
	 * Millisecond units, matching Date and the diff computed in getTime.
	 */
	public static final int ONE_SECOND = 1000;
	public static final int ONE_MIN = 60 * ONE_SECOND;
	public static final int ONE_HOUR = 60 * ONE_MIN;
	public static final int ONE_DAY = 24 * ONE_HOUR;

	private Context mContext;

	private static TimeUtils instance;

	/**
	 * The context from the first call is kept for the life of the process.
	 */
	public static TimeUtils getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new TimeUtils(context);
		}
		return instance;
	}

	private TimeUtils(Context context)
	{
		mContext = context;
	}

	// time is in seconds since the epoch
	public String getTime(long time)
	{
		String s = "";
		Date date = new Date(time * ONE_SECOND);
		Calendar c = Calendar.getInstance(Locale.getDefault());
		Date currentDate = c.getTime();
		// Milliseconds from the timestamp to now; this is negative for future times, which also
		// show as "just now".
		long diff = currentDate.getTime() - date.getTime();
		if(diff >= 0)
		{
			if(diff < ONE_HOUR)
			{
				// The cast applies before the division, which is fine because diff is under one
				// hour here. For example, 150000 ms gives 2 minutes, and anything under 60000
				// gives 0 and "just now".
				int min = (int) diff / ONE_MIN;
				if(min == 0)
				{
					s = mContext.getString(R.string.time_just_now);
				}
				else
				{
					s = min + " " + mContext.getString(R.string.time_min_ago);
				}
			}
			else if(diff < ONE_DAY)
			{
				// For example, 7200000 ms gives 2 hours; the cast holds because diff is under one
				// day.
				int h = (int) diff / ONE_HOUR;
				s = h + " " + mContext.getString(R.string.time_h_ago);
			}
			else
			{
				s = DateFormat.getMediumDateFormat(mContext).format(date);
			}
		}
		else
		{
			s = mContext.getString(R.string.time_just_now);
		}
		return s;
	}
}
