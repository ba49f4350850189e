/*
 * Builds the edit form for a page sent from the bookmarklet. It reads url, name, tags, notes,
 * extraInfo and dueDateTime from the request and normalises YouTube links. It then shows either
 * the entry already saved for that URL or a new in-memory File built from those parameters.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.YouTubeUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class AddFromBookmarkletHandler extends EditFileHandler {

	public AddFromBookmarkletHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected void doDisplayWork(VelocityContext context) throws Exception {
		String url = getFirstParamValue("url");

		String name = getParamValueWithDefault("name", "No Name Given");
		
		name = StringEscapeUtils.unescapeHtml4(name);
		
		List<String> tags = Tag.cleanseManyTagsStringToList(getFirstParamValue("tags"));
		// When no usable tags are given, the DAO suggests tags from the name and URL.
		if (tags.size() == 0) {
			tags = getDao().getSuggestedTags(name, url);
		}
				
		String notes = getParamValueWithDefault("notes", "");
		
		notes = StringEscapeUtils.unescapeHtml4(notes);
		
		String extraInfo = getParamValueWithDefault("extraInfo", "");
		String sDueDateTime = getParamValueWithDefault("dueDateTime", "-1");
		// A dueDateTime that is not a whole number makes the Long constructor throw
		// NumberFormatException.
		long dueDateTime = new Long(sDueDateTime).longValue();
		
		if (YouTubeUtils.isYouTubeUrlString(url)) {
			// extraInfo is extracted from the URL as it was before cleansing, and it replaces any
			// extraInfo the request sent.
			String origUrl = url;
			url = YouTubeUtils.cleanseYouTubeUrl(url);
			extraInfo = YouTubeUtils.extractExtraInfoFromYouTubeFullUrl(origUrl);
		}
		
		File file = getDao().getFileFromUrl(url);
		if (file == null) {
			List<Tag> tagsFromStrings = getDao().getTagsFromStrings(tags, false);
			
			file = new File(-1, name, "", notes, FileType.URL, url,
							0, false, System.currentTimeMillis(), tagsFromStrings, extraInfo, dueDateTime, 
							getDao().getLocalSystemId());
		} else {
			// For a saved URL the stored entry is shown unchanged, so the name, notes and tags
			// sent with the request are not applied to it.
			context.put("alreadyBookmarked", "TRUE");
		}
						
		context.put("file", file);
		context.put("header", "New Bookmark");
		context.put("addedFromBookmarklet", "TRUE");
	}	
}
