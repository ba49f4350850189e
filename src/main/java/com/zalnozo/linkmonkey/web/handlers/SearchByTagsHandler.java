package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class SearchByTagsHandler extends BaseHandler {

	public SearchByTagsHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/SearchTags.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		setToEvaluateAllFiles(false);
		// The one tag searched for is wrapped in a list because the DAO search methods take many
		// tags.
		String tagStr = getFirstParamValue("tag");
		
		//If no tag is given, redirect to the default page
		if (StringUtils.isBlank(tagStr)) {
			// Return at once so nothing else is put into the context for a redirected request.
			sendRedirectTo("/");
			return;
		}
		List<String> tagStringsList = new ArrayList<String>();
		tagStringsList.add(tagStr);
		
		//Get the page number from the URL
		String pageNum = getParamValueWithDefault("page", "0");
		// The page defaults to 1. The parameter's default "0" is clamped up to 1, so page=-3 or
		// page=abc both give 1.
		int iPageNum = 1;
		try {
			iPageNum = new Integer(pageNum);
			if (iPageNum<1) {
				iPageNum = 1;
			}
		} catch (Exception e) {
			//ignore
		}

		//Get the files for this page
		context.put("files", getDao().searchFiles(tagStringsList, iPageNum, getFilePageSize()));
		
		//Get the number of pages available for this search so the pagination links can be rendered
		context.put("pageCount", getDao().getSearchFilesPagesCount(tagStringsList, getFilePageSize()));
		context.put("page", new Integer(iPageNum));
		
		//Urls used by the pagination links and to return to the current page
		String pagingRootUrl = "/lm/search?tag=" + URLEncoder.encode(tagStr, "UTF-8");
		context.put("pagingRootUrl", pagingRootUrl);
		// The "&amp;" is used because the URL is written into HTML.
		String currentPageUrl = pagingRootUrl + "&amp;page=" + new Integer(iPageNum);
		context.put("cancelUrl", currentPageUrl);
		context.put("pagingRootUrl", pagingRootUrl);
				
		
		List<Tag> tagList = getDao().getTagsFromStrings(tagStringsList, false);
		List<Tag> relatedTags = new ArrayList<Tag>();
		// Related tag ids seen so far. A tag related to several searched tags is listed once, at
		// its first occurrence.
		Set<Integer> tagIds = new HashSet<Integer>();
		for(Tag tag : tagList) {
			List<Tag> tmpRelatedTags = getDao().getTagsRelatingTo(tag);
			for (Tag relatedTag : tmpRelatedTags) {
				if (!tagIds.contains(relatedTag.getId())) {
					tagIds.add(relatedTag.getId());
					relatedTags.add(relatedTag);
				}
			}
		}
		
		//Sort by weight, highest first
		Collections.sort(relatedTags, (t1,t2) -> {
			// Equal weights return 0, and Collections.sort is stable, so ties keep the order in
			// which they were first seen.
			if (t1.getWeight() == t2.getWeight()) {
				return 0;
			}
			if (t1.getWeight() > t2.getWeight()) {
				return -1;
			}
			return 1;
		});
		
		// Runs on the sorted list, so its input is ordered from highest weight down.
		calculateCSSClasses(relatedTags);
		
		
		Tag tagFromName = getDao().getTagFromName(tagStr);
		// Related tags are only exposed when the searched tag exists; otherwise the template gets
		// neither entry.
		if (tagFromName!=null) {
			context.put("searchTag", tagFromName);
			context.put("relatedTags", relatedTags);
		}
	}
}
