/*
 * Normalises YouTube links to the watch-page form, pulls out the video id, and converts between a
 * "&start=" seconds parameter and an "hh:mm:ss" string. sanitiseExtraInfo is the shared step that
 * pads, carries and zero-pads a time string. extractExtraInfoFromYouTubeFullUrl turns seconds into
 * that string, and getYouTubeStartString turns it back into seconds.
 */
package com.zalnozo.linkmonkey.utils;

import org.apache.commons.lang3.StringUtils;

public class YouTubeUtils {
	
	public static String cleanseYouTubeUrl(String url)
	{
		if (StringUtils.isBlank(url))
			return "";
		// The prefix is 16 characters, so everything after it, including any query text, becomes
		// the v value.
		if (url.toLowerCase().startsWith("http://youtu.be/"))
		{
			return "https://www.youtube.com/watch?v=" + url.substring(16);
		}
		// A URL that isYouTubeUrlString rejects gives an empty id, so the result ends with "v=".
		return "https://www.youtube.com/watch?v=" + extractYouTubeMovieId(url);
	}
	
	public static String extractYouTubeMovieId(String url)
	{
		if (StringUtils.isBlank(url))
			return "";
		if (!isYouTubeUrlString(url))
			return "";
		String rv = url.substring(url.indexOf("v=")+2);
		if (rv.indexOf("&") != -1)
		{
			rv = rv.substring(0,rv.indexOf("&"));
		}
		return rv;
	}
	
	/**
	 * Only an "&start=" parameter is found; "...&start=90&x=1" gives "90".
	 */
	static String extractStartTimeSecs(String url)
	{
		if (StringUtils.isBlank(url))
			return "";
		
		final int idx = url.indexOf("&start=");
		if (idx == -1)
			return "";
		
		String start = url.substring(idx+7);
		
		int nextAmpersandIdx = start.indexOf("&");
		
		if (nextAmpersandIdx != -1)
		{
			start = start.substring(0,nextAmpersandIdx);
		}
		
		return start;
	}
	
	public static String sanitiseExtraInfo(String extraInfo)
	{
		// sanitise any extraInformation
		if (StringUtils.isBlank(extraInfo))
			return "00:00:00";
		
		// substringBetween returns the text between the first two colons, or null when there are
		// fewer than two. So "5" becomes "5:00:00" and "5:30" becomes "5:30:00", which makes a
		// lone number hours.
		final String minsTest = StringUtils.substringBetween(extraInfo, ":");
		if (minsTest == null)
		{
			if (extraInfo.indexOf(":") == -1)
				extraInfo += ":00:00";
			else
				extraInfo += ":00";
		}
		
		final String secs     = extraInfo.substring(extraInfo.lastIndexOf(":")+1);
		final String mins     = StringUtils.substringBetween(extraInfo, ":");
		final String hours    = extraInfo.substring(0,extraInfo.indexOf(":"));
		
		int iSecs = 0;
		int iMins = 0;
		int iHours = 0;
		
		// A part that is not a number counts as 0.
		try { iSecs = new Integer(secs); } catch (Exception e) {} 
		try { iMins = new Integer(mins); } catch (Exception e) {}
		try { iHours = new Integer(hours); } catch (Exception e) {}

		// Overflow is carried upwards: "0:0:75" gives 1 minute 15 seconds, printed as "00:01:15".
		// Hours are not capped and print with more digits when above 99.
		if (iSecs >= 60) 
		{
			iMins += iSecs / 60;
			iSecs %= 60;
		}
		
		if (iMins >= 60)
		{
			iHours += iMins / 60;
			iMins  %= 60;
		}
		
		String hoursStr = (iHours > 9) ? new Integer(iHours).toString() : "0"+new Integer(iHours).toString();
		String minsStr = (iMins > 9) ? new Integer(iMins).toString() : "0"+new Integer(iMins).toString();
		String secsStr = (iSecs > 9) ? new Integer(iSecs).toString() : "0"+new Integer(iSecs).toString();
		return hoursStr + ":" + minsStr + ":" + secsStr;
	}
	
	/**
	 * Case-insensitive: watch pages on the www and m hosts match anywhere in the string, while the
	 * http short link must be a prefix.
	 */
	public static boolean isYouTubeUrlString(String str)
	{
		if (StringUtils.isBlank(str)) return false;
		if (str.toLowerCase().indexOf("http://www.youtube.com/watch?") != -1) return true;
		if (str.toLowerCase().indexOf("https://www.youtube.com/watch?") != -1) return true;
		if (str.toLowerCase().indexOf("http://m.youtube.com/watch?") != -1) return true;
		if (str.toLowerCase().indexOf("https://m.youtube.com/watch?") != -1) return true;
		if (str.toLowerCase().startsWith("http://youtu.be/")) return true;
		return false;
	}
	
	public static String extractExtraInfoFromYouTubeFullUrl(String url)
	{
		final String tmp = extractStartTimeSecs(url);
		if (StringUtils.isBlank(tmp))
			return "00:00:00";
		
		// A start value that is not a number throws NumberFormatException here. For example, 3725
		// gives hours 1, mins (3725-3600)/60 = 1 and secs 5, so "01:01:05".
		final int secs = new Integer(tmp);
		final int hours = secs/(3600);
		final int mins = (secs-(hours*3600))/60;
		final int remainingSecs = secs % 60;
		
		return sanitiseExtraInfo(hours+":"+mins+":"+remainingSecs);
	}
	
	public static String getYouTubeStartString(String extraInfo)
	{
		if (StringUtils.isBlank(extraInfo))
			return "";
		
		// Sanitising first means "1:01:05" and "0:61:05" both give "&start=3725".
		final String tmp = sanitiseExtraInfo(extraInfo);
		
		try {
			String[] array = tmp.split(":");
			final int hours = new Integer(array[0]);
			final int mins = new Integer(array[1]);
			final int secs = new Integer(array[2]);
			
			return "&start=" + (hours * 60 * 60 + mins * 60 + secs);
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
