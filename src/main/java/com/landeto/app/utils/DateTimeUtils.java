/*
 * Computes midnight of yesterday, today, tomorrow and the day after once at construction, and also
 * offers a static same-day comparison and an hours:minutes:seconds duration formatter.
 */
package com.landeto.app.utils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

	/**
	 * Each ID constant is the index of one boundary in dateBoundaries.
	 */
	private final int ID_TODAY = 0;
	private final int ID_YESTERDAY = 1;
	private final int ID_TOMORROW = 2;
	private final int ID_DAYAFTERTOMORROW = 3;

	private Date[] dateBoundaries;

	public DateTimeUtils() {
		// Boundaries are fixed at construction, so an instance kept past midnight still returns
		// the previous day's values.
		dateBoundaries = getDateObjects();
	}

	/**
	 * Returns the start of the day after tomorrow.
	 * 
	 * @return
	 */
	public Date getDateBoundaryDayAfterTomorrow() {
		return dateBoundaries[ID_DAYAFTERTOMORROW];
	}

	/**
	 * Returns the start of tomorrow.
	 * @return
	 */
	public Date getDateBoundaryTomorrow() {
		return dateBoundaries[ID_TOMORROW];
	}

	public Date getDateBoundaryToday() {
		return dateBoundaries[ID_TODAY];
	}

	public Date getDateBoundaryYesterday() {
		return dateBoundaries[ID_YESTERDAY];
	}

	private Date[] getDateObjects() {
		Date[] boundaries = new Date[4];

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		// HOUR_OF_DAY, HOUR and AM_PM are all cleared so the time of day drops to midnight.
		// Milliseconds are cleared as well.
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.AM_PM);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		// This will represent today
		Date dateToday = cal.getTime();
		// Each add moves from the previous result: -1 gives yesterday, then +2 gives tomorrow,
		// then +1 gives the day after.
		cal.add(Calendar.DATE, -1);
		// This will represent yesterday
		Date dateYesterday = cal.getTime();
		cal.add(Calendar.DATE, 2);
		// This will represent tomorrow
		Date dateTommorrow = cal.getTime();
		cal.add(Calendar.DATE, 1);
		// This will represent Dayaftertommorrow
		Date dateDayAfterTommorrow = cal.getTime();

		boundaries[ID_TODAY] = dateToday;
		boundaries[ID_YESTERDAY] = dateYesterday;
		boundaries[ID_TOMORROW] = dateTommorrow;
		boundaries[ID_DAYAFTERTOMORROW] = dateDayAfterTommorrow;

		return boundaries;
	}
	
	/**
	 * Compares day, month and year in the default time zone and calendar, ignoring the time of
	 * day.
	 */
	public static boolean isSameDay(Date currentCallDate, Date previousCallDate) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(currentCallDate);
		c2.setTime(previousCallDate);
		return (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) 
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
	}
	
	/**
	 * duration is in seconds; for example 3725 splits into 62 minutes 5 seconds, then 1 hour 2
	 * minutes, giving 01:02:05.
	 */
	public String formatDuration(long duration){
		
		long elapsedSeoncds = duration;
		long elapsedMinutes = 0;
		long elapsedHours = 0;
		
		// Minutes stay 0 under 60 seconds, so the hours step is then skipped as well.
		if(elapsedSeoncds >= 60){
			elapsedMinutes = elapsedSeoncds / 60;
			elapsedSeoncds = elapsedSeoncds - (60 * elapsedMinutes);
		}
		
		if(elapsedMinutes >= 60){
			elapsedHours = elapsedMinutes / 60;
			elapsedMinutes = elapsedMinutes - (60 * elapsedHours);
		}
		
		String timeFormat = "";
		
		// Each field is zero-padded to two digits; hours of 100 or more print in full, such as
		// 100:00:00.
		if(elapsedHours < 10)
			timeFormat += "0" + elapsedHours;
		else
			timeFormat += elapsedHours;
		
		if(elapsedMinutes < 10)
			timeFormat += ":" + "0" + elapsedMinutes;
		else 
			timeFormat += ":" + elapsedMinutes;
		
		if(elapsedSeoncds < 10)
			timeFormat += ":" + "0" + elapsedSeoncds;
		else
			timeFormat += ":" + elapsedSeoncds;
				
		return timeFormat;
	}
}
