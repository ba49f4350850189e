/*
 * Prepares the edit form for a new code snippet. It builds a File in memory from the request's
 * snippetTitle and hands it to the page through the Velocity context.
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

public class AddCodeSnippetHandler extends EditFileHandler {

	public AddCodeSnippetHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected void doDisplayWork(VelocityContext context) throws Exception {
		String snippetTitle = getParamValueWithDefault("snippetTitle", "");
		// The default title replaces only a raw value that is blank, and this check runs before
		// HTML unescaping.
		if (StringUtils.isBlank(snippetTitle)) {
			snippetTitle = "My Code Snippet";
		}
		
		snippetTitle = StringEscapeUtils.unescapeHtml4(snippetTitle);
		
		// Nothing is stored here; the File only seeds the form, carrying the default code-snippet
		// tags, the current time and this system's id.
		File file = new File(-1, snippetTitle, "", "", FileType.CODE_SNIPPET, "",
				0, false, System.currentTimeMillis(), getDefaultTagsArrayForFileType(FileType.CODE_SNIPPET), "", 0l, getDao().getLocalSystemId());
						
		context.put("file", file);
		context.put("allowUrlEdits", "FALSE");
		context.put("header", "New Code Snippet");
	}	
}
