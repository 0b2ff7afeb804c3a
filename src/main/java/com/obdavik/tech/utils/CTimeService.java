/*
 * Time helpers: a blocking sleep, zero-padded "HH:mm" and "mm:ss" formatting, minute arithmetic on
 * "HH:mm" strings that wraps at midnight, and comparisons of two such strings. The string methods
 * parse with SimpleDateFormat, so both sides of a comparison land on the same day and only the
 * time of day decides. Parse failures give a fixed fallback value rather than an exception.
 */
package com.obdavik.tech.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CTimeService 
{
	public void wait(double seconds)
	{
	    try 
	    {
	    	// 1.5 seconds becomes 1500 ms. Thread.sleep blocks the calling thread, and its
	    	// exceptions, including interruption or a negative duration, are swallowed, so the
	    	// method simply returns.
	    	int mSeconds = (int)Math.floor(1000*seconds);
			Thread.sleep(mSeconds);
	    } 
	    catch (Exception e) 
	    {
	    }
	}
	
	public String formatTime(Date time)
	{
		String temp = "";
		// Uses the deprecated Date getters, which read the time in the default time zone.
		int hours = time.getHours();
		int minutes = time.getMinutes();
    	if (hours < 10)
    	{
    		temp += "0";
    	}
    	temp += hours + ":";
    	if (minutes < 10)
    	{
    		temp += "0";
    	}
    	temp += minutes;
    	return temp;
	}
	
	public String addMinutes(String timeString, int minutesToAdd)
	{
		SimpleDateFormat timeStringParser = new SimpleDateFormat("HH:mm");
		Date currentTime;
		int hours;
		int referenceMinutes;
		int minutes;
		String modTime;
		try 
		{
			currentTime = timeStringParser.parse(timeString);
			hours = currentTime.getHours();
			minutes = currentTime.getMinutes();
			// Example: "23:50" plus 20 gives 1450 minutes, so hours 24 and minutes 10, and the
			// hours wrap to 0, giving "00:10". "00:10" minus 30 gives -20, so hours -1 and minutes
			// 40, which wrap to "23:40".
			referenceMinutes = hours * 60 + minutes;
			minutes = referenceMinutes + minutesToAdd;
			// Floor, rather than integer division, keeps the minutes within 0..59 when the total
			// is negative.
			hours = (int)Math.floor(minutes / 60.0);
			minutes = minutes - (hours * 60);
			hours = Math.floorMod(hours, 24); 
			modTime = fromatTime(hours, minutes);
		}
		catch (ParseException pe)
		{
			System.out.println("Got an exception " + pe.toString() + 
							   " while trying to parse a time string; return 00:00!");
			modTime = "00:00";
		}
		return modTime;
	}
	
	// returns true if a is after b (in hourly format "HH:mm"), false otherwise or if exception occurs
	boolean isAAfterB(String a, String b)
	{
		SimpleDateFormat timeStringParser = new SimpleDateFormat("HH:mm");
		Date timeA;
		Date timeB;
		boolean res = false;
		try
		{
			timeA = timeStringParser.parse(a);
			timeB = timeStringParser.parse(b);
			// Both strings parse onto the same day, so "00:30" counts as before "23:00"; there is
			// no wrap past midnight.
			res = timeA.after(timeB);
		}
		catch (ParseException pe)
		{
			System.out.println("Got an exception " + pe.toString() + 
					   " while trying to parse a time string; return false from isAAfterB!");
		}
		return res;
	}
	
	// returns true if a is before b (in hourly format "HH:mm"), false otherwise
	// or if exception occurs
	boolean isABeforeB(String a, String b)
	{
		SimpleDateFormat timeStringParser = new SimpleDateFormat("HH:mm");
		Date timeA;
		Date timeB;
		boolean res = false;
		try
		{
			timeA = timeStringParser.parse(a);
			timeB = timeStringParser.parse(b);
			res = timeA.before(timeB);
		}
		catch (ParseException pe)
		{
			System.out.println("Got an exception " + pe.toString() + 
					   " while trying to parse a time string; return false from isABeforeB!");
		}
		return res;
	}
	
	// returns true if a is equal to b (in hourly format "HH:mm"), false otherwise
	// or if exception occurs
	boolean areEqual(String a, String b)
	{
		SimpleDateFormat timeStringParser = new SimpleDateFormat("HH:mm");
		Date timeA;
		Date timeB;
		boolean res = false;
		try
		{
			timeA = timeStringParser.parse(a);
			timeB = timeStringParser.parse(b);
			res = timeA.equals(timeB);
		}
		catch (ParseException pe)
		{
			System.out.println("Got an exception " + pe.toString() + 
					   " while trying to parse a time string; return false from areEqual!");
		}
		return res;
	}
	
	public String fromatTimeInMinutesSeconds(float timeInMilliSeconds)
	{
		// Example: 125400 ms is 125 s, giving "02:05". Whole hours are dropped, so 3725000 ms also
		// gives "02:05".
		int seconds = (int) (timeInMilliSeconds / 1000); // round down and cast
		int minutes = seconds / 60;
		minutes = minutes % 60;
		seconds = seconds % 60; 
		return fromatTime(minutes, seconds);
	}
	
	private String fromatTime(int hours, int minutes)
	{
		// Pads each value below 10 with one zero, and values of 100 or more print in full. The
		// same helper serves both hours:minutes and minutes:seconds.
		String res="";
    	if (hours < 10)
    	{
    		res += "0";
    	}
    	res += hours + ":";
    	if (minutes < 10)
    	{
    		res += "0";
    	}
    	res += minutes;
    	return res;
	}
}
