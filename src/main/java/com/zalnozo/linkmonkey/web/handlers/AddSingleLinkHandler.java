/*
 * Prepares the edit form for a new, empty URL bookmark.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class AddSingleLinkHandler extends EditFileHandler {

	public AddSingleLinkHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected void doDisplayWork(VelocityContext context) throws Exception {		
		
		// The File is blank apart from the URL type, the default URL tags, the current time and
		// this system's id, and it lives only in memory for the form.
		File file = new File(-1, "", "", "", FileType.URL, "",
				0, false, System.currentTimeMillis(), getDefaultTagsArrayForFileType(FileType.URL), "", 0l, getDao().getLocalSystemId());
		
		context.put("file", file);
				
		context.put("allowUrlEdits", "TRUE");
		
		context.put("header", "New Bookmark");
	}	
}
