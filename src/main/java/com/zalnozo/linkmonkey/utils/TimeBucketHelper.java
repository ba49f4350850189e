/*
 * Returns an HTML heading for a date's age bucket only when that bucket differs from the one
 * returned on the previous call, so a caller walking dates in order prints each heading once. The
 * age is counted against the date fixed when the object was made.
 */
package com.zalnozo.linkmonkey.utils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class TimeBucketHelper 
{
	private String currentMessage = "";
	private LocalDate nowDate = LocalDate.now();
	/**
	 * Upper day limits, in order, for the first four messages; ages past the last limit use the
	 * final message.
	 */
	private int[] daysInterval = {0,2,7,30}; 
	private String[] messages = {
			"<div class='timeBucket'>Just Now/Recent:</div>", 
			"<div class='timeBucket'>Last 48 hours:</div>", 
			"<div class='timeBucket'>This Week:</div>", 
			"<div class='timeBucket'>Within A Month:</div>", 
			"<div class='timeBucket'>Older:</div>"};
	
	public String printIfNewBucket(LocalDate date)
	{
		try
		{
			// For example, 5 days ago passes no limit until 7, giving "This Week"; 40 days gives
			// no match and so "Older". A future date gives a negative count and lands in the first
			// bucket.
			long daysBetween = ChronoUnit.DAYS.between(date, nowDate);
			int idx = -1;
			for (int i = 0; i < daysInterval.length; i++)
			{
				if (daysBetween <= daysInterval[i])
				{
					idx = i; 
					break;
				}
			}
			
			String message = "";
			if (idx == -1) 
			{
				message = messages[messages.length-1]; 
			}
			else 
			{
				message = messages[idx];
			}
	
			if (currentMessage.equals(message)) return "";
			
			currentMessage = message;
			return currentMessage;
		}
		catch (Exception e)
		{
			// Any failure, such as a null date, returns "" and leaves the current bucket
			// unchanged.
			return "";
		}
	}
}
