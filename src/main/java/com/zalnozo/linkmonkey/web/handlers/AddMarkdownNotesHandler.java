/*
 * Prepares the edit form for new Markdown notes, titling an in-memory File from the notesTitle
 * parameter and passing it to the page.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class AddMarkdownNotesHandler extends EditFileHandler {

	public AddMarkdownNotesHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected void doDisplayWork(VelocityContext context) throws Exception {
		String notesTitle = getParamValueWithDefault("notesTitle", "");
		// The My Notes default replaces only a raw value that is blank before unescaping.
		if (StringUtils.isBlank(notesTitle)) {
			notesTitle = "My Notes";
		}
		
		notesTitle = StringEscapeUtils.unescapeHtml4(notesTitle);
		
		// No DAO lookup is made, so each call offers a fresh entry with empty text fields, the
		// default Markdown tags and this system's id.
		File file = new File(-1, notesTitle, "", "", FileType.MARKDOWN_NOTES, "",
				0, false, System.currentTimeMillis(), getDefaultTagsArrayForFileType(FileType.MARKDOWN_NOTES), "", 0l, getDao().getLocalSystemId());
						
		context.put("file", file);
		context.put("allowUrlEdits", "FALSE");
		context.put("header", "New Markdown Notes");
	}	
}
