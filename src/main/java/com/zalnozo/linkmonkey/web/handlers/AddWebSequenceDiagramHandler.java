/*
 * Prepares the edit form for a new web sequence diagram, naming an in-memory File after the
 * diagramTitle parameter or a default.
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

public class AddWebSequenceDiagramHandler extends EditFileHandler {

	public AddWebSequenceDiagramHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected void doDisplayWork(VelocityContext context) throws Exception {
		String diagramTitle = getParamValueWithDefault("diagramTitle", "");
		// Blankness is tested on the raw parameter, before HTML unescaping.
		if (StringUtils.isBlank(diagramTitle)) {
			diagramTitle = "My Web Sequence Diagram";
		}
		
		diagramTitle = StringEscapeUtils.unescapeHtml4(diagramTitle);
		
		// Each request yields a fresh entry with no URL, the default diagram tags and this
		// system's id; no existing entry is looked up.
		File file = new File(-1, diagramTitle, "", "", FileType.WEB_SEQUENCE_DIAGRAM, "",
				0, false, System.currentTimeMillis(), getDefaultTagsArrayForFileType(FileType.WEB_SEQUENCE_DIAGRAM), "", 0l, getDao().getLocalSystemId());
						
		context.put("file", file);
		// URL edits are turned off for this type, whose URL stays empty.
		context.put("allowUrlEdits", "FALSE");
		context.put("header", "New Web Sequence Diagram");
	}	
}
