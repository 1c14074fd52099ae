/*
 * Opens the device calendar's event editor with fields filled from the script's expanded
 * attributes. exec builds an ACTION_EDIT intent for the event MIME type and adds a title,
 * location, notes, begin and end times, and an all-day flag. Start and end strings are parsed with
 * the date_format pattern and read as GMT unless local is true. The end comes from end_date or,
 * failing that, from the start plus a duration in minutes.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AddCalendarEventScript extends Script {

	public static final String EVENT_TITLE = "title", EVENT_BEGIN_TIME = "beginTime", EVENT_END_TIME = "endTime",
			EVENT_LOCATION = "eventLocation", EVENT_DESCRIPTION = "description", EVENT_ALL_DAY = "allDay";
	private static final String TAG = AddCalendarEventScript.class.getSimpleName();
	
	private static final String CALENDAR_INTENT = "vnd.android.cursor.item/event";
	
	/**
	 * Both formats use the same pattern: localFormat uses the device's default time zone and
	 * gmtFormat uses GMT. initTimeFormats builds them once per instance.
	 */
	private DateFormat localFormat;
	private DateFormat gmtFormat;
	
	@Override
	public String getType() {
		return "event_add";
	}
	
	@Override
	public boolean exec(Activity activity, View target) {
		// Must run before getStartDate and getStopTime, which both use the two formats.
		initTimeFormats();
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType(CALENDAR_INTENT);
		Long startTime = null;
		if(getStartDate() != null) {
			startTime = getStartDate().getTime();
		}
		// No begin time is added when start_date is empty or fails to parse.
		if(startTime != null) {
			intent.putExtra(EVENT_BEGIN_TIME, startTime);
		}
		Long endTime = null;
		
		endTime = this.getStopTime();
		if(endTime != null) {
			intent.putExtra(EVENT_END_TIME, endTime);			
		}
		
		// All-day is set only when neither end_date nor duration is given.
		intent.putExtra(EVENT_ALL_DAY, this.isAllDay());
		intent.putExtra(EVENT_TITLE, getTitle());
		intent.putExtra(EVENT_LOCATION, getLocation());
		intent.putExtra(EVENT_DESCRIPTION, getNotes());
		
		activity.startActivity(intent);
		return true;
	}
	
	private String getDuration() {
		return expandKey("duration");
	}
	
	private String getEndDate() {
		return expandKey("end_date");
	}
	
	private String getTitle() {
		return Util.blankIfNull(expandKey("title"));
	}
	
	private String getNotes() {
		return Util.blankIfNull(expandKey("notes"));
	}
	
	private String getLocation() {
		return Util.blankIfNull(expandKey("location"));
	}
	
	private String getDateFormat() {
		return Util.blankIfNull(expandKey("date_format"));
	}
	
	private boolean isLocalTimeZone() {
		return Util.getBool(expandKey("local"));
	}
	
	private Date getStartDate() {
		Date date = null;
		
		String startDateString = expandKey("start_date");
		String useDate = startDateString;
		// An empty or missing start_date yields null.
		if(!TextUtils.isEmpty(startDateString)) {
			try {
				// GMT input is parsed as GMT, printed in local time, then parsed back as local
				// time, which gives the same instant. With pattern HH:mm on a GMT+2 device,
				// "10:00" becomes "12:00" local.
				if(!isLocalTimeZone()) {
					Date gmtDate = gmtFormat.parse(startDateString);
					useDate = localFormat.format(gmtDate);
				}
				date = localFormat.parse(useDate);
			}
			catch (ParseException e) {
				LogMgr.error(TAG, e);
			}
		}		
		
		return date;
	}
	
	private Long getStopTime() {
		Long stop = null;
		
		String enddate = getEndDate();
		// With no end_date, the end is the start plus the duration in minutes: duration "90" gives
		// start + 90 minutes, and invalid duration text adds 0. Without a duration or a start, the
		// result stays null.
		if(TextUtils.isEmpty(enddate)) {
			String duration = getDuration();
			Date start = getStartDate();
			if(!TextUtils.isEmpty(duration) && start != null) {
				int minutes = Util.zeroIfNotValid(duration);
				Calendar cal = Calendar.getInstance();
				cal.setTime(start);
				cal.add(Calendar.MINUTE, minutes);
				stop = cal.getTimeInMillis();
			}			
		}
		else if(!TextUtils.isEmpty(enddate)) {
			Date date = null;
			String useDate = enddate;
			try {
				// Applies the same GMT-to-local conversion as getStartDate.
				if(!isLocalTimeZone()) {
					Date gmtDate = gmtFormat.parse(enddate);
					useDate = localFormat.format(gmtDate);
				}
				date = localFormat.parse(useDate);
				
				stop = date.getTime();
			}
			catch (ParseException e) {
				LogMgr.error(TAG, e);
			}
		}
		
		return stop;
	}
	
	private boolean isAllDay() {
		String end = getEndDate();
		String duration = getDuration();
		// Tests for null rather than empty, so an attribute set to an empty string still turns
		// all-day off.
		return end == null && duration == null;
	}
	
	private void initTimeFormats() {
		// Runs only on the first call for this instance. Later calls reuse the formats even if
		// date_format now expands differently.
		if(gmtFormat == null && localFormat == null) {
			gmtFormat = new SimpleDateFormat(getDateFormat());
			gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			localFormat = new SimpleDateFormat(getDateFormat());
			localFormat.setTimeZone(Calendar.getInstance().getTimeZone());
		}
	}
}
