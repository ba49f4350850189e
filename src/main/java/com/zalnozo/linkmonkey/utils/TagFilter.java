/*
 * Suggests tags for an item by finding words from a list inside its URL and name, and maps a
 * FileType to one default tag. The word list is read once from the classpath resource
 * /suggestedtags.txt into a static field, on the first call to updateWithSuggestedStaticTags. That
 * method is synchronized, so only one thread loads the list and no thread reads it while it is
 * being filled. Matching is by substring on lowercased text, so a listed word is found anywhere
 * inside a longer word.
 */
package com.zalnozo.linkmonkey.utils;

import com.zalnozo.linkmonkey.model.FileType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TagFilter {
	
	private static final Logger log = Logger.getLogger(TagFilter.class);
	/**
	 * Lowercased, de-duplicated, non-blank words from the resource; null until the first call to
	 * updateWithSuggestedStaticTags.
	 */
	private static List<String> tags = null;
	
	/**
	 * Returns false only for null, empty or whitespace-only values; any other text is allowed.
	 */
	public boolean isAllowedTag(String val)
	{
		if (val == null || val.trim().equals(""))
			return false;
		return true;
	}
	
	/**
	 * Adds to the caller's list each listed word found in the lowercased URL or name, skipping
	 * words the list already holds. For example, the name "Learning Java Basics" becomes "learning
	 * java basics", which contains a listed word "java".
	 */
	public synchronized static void updateWithSuggestedStaticTags(String url, String name, List<String> existingTags)
	{
		if (tags == null)
			initTags();
		// Blank inputs become "", which contains no non-blank word, so they add nothing.
		url = (StringUtils.isBlank(url)) ? "" : url.toLowerCase();
		name = (StringUtils.isBlank(name)) ? "" : name.toLowerCase();
		if (existingTags == null)
			existingTags = new ArrayList<String>();
		for (final String tag : tags)
		{
			if ((url.indexOf(tag) != -1 || name.indexOf(tag) != -1) && !existingTags.contains(tag))
			{
					existingTags.add(tag);
			}
		}
	}
	
	private static void initTags() 
	{
		log.debug("initTags() called");
		// The list is assigned before reading, so if the resource is missing or unreadable the
		// error is logged and the list stays as read so far; it is never loaded again.
		tags = new ArrayList<String>();
		try {
			final InputStream in = TagFilter.class.getResourceAsStream("/suggestedtags.txt");
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	    	final StringBuilder sb = new StringBuilder();
	    	String line  = null;
	    	while ((line = reader.readLine()) != null) {
	    		// Lines are joined with spaces and then split on runs of whitespace, so the file
	    		// may hold any number of words per line.
	    		sb.append(line + " ");
	    	}
	    	reader.close();
	    	final String tagString = sb.toString().toLowerCase();
	    	final String[] suggestedTags = tagString.split("\\s+");
			for (final String tag : suggestedTags) {
				if (!StringUtils.isBlank(tag) && !tags.contains(tag))
					tags.add(tag);
			}
		} catch (Exception e) {
			log.error(e);
		}
		log.debug("initTags() exited");	
	}

	/**
	 * Returns a new list holding zero or one tag.
	 */
	public static List<String> getDefaultTagsArrayForFileType(final FileType fileType)
	{
		final List<String> rv = new ArrayList<>();
		final String s = getTagStringForFileType(fileType);
		if (s != null)
		{
			rv.add(s);
		}
		return rv;
	}
	
	private static String getTagStringForFileType(final FileType fileType)
	{
		// A null fileType throws NullPointerException here, as a switch on an enum does in Java.
		switch (fileType)
		{
			case URL:
				// URL and UNKNOWN have no default tag; both image kinds share "mobile-image" and
				// both local-file kinds share "on-my-computer".
				return null;
			case MOBILE_IMAGE:
				return "mobile-image";
			case SERVER_NORMALISED_MOBILE_IMAGE:
				return "mobile-image";
			case EMAIL_ADDRESS:
				return "email-address";
			case LOCAL_FILE_OR_FOLDER:
				return "on-my-computer";
			case LINK_MONKEY_OWNED_FILE:
				return "on-my-computer";
			case WEB_SEQUENCE_DIAGRAM:
				return "web-sequence-diagram";
			case CODE_SNIPPET:
				return "code-snippet";
			case MARKDOWN_NOTES:
				return "markdown-notes";
			case UNKNOWN:
				return null;
			default:
				return null;
		}
	}
}
