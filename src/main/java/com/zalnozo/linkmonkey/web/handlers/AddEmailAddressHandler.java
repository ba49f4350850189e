/*
 * Prepares the edit form for an email address bookmark, reusing the stored entry when the address
 * is already saved.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class AddEmailAddressHandler extends EditFileHandler {

	public AddEmailAddressHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected void doDisplayWork(VelocityContext context) throws Exception {
		String emailAddress = getParamValueWithDefault("emailAddress", "");
				
		emailAddress = StringEscapeUtils.unescapeHtml4(emailAddress);
		
		// The unescaped address is looked up as a URL, so an entry already saved for it is shown
		// for editing instead of a new one.
		File file = getDao().getFileFromUrl(emailAddress);
		
		if (file == null) {		
			 // A new entry uses the address both as its name and as its URL.
			 file = new File(-1, emailAddress, "", "", FileType.EMAIL_ADDRESS, emailAddress,
						0, false, System.currentTimeMillis(), getDefaultTagsArrayForFileType(FileType.EMAIL_ADDRESS), "", 0l, getDao().getLocalSystemId());
		}
				
		context.put("file", file);
		context.put("allowUrlEdits", "TRUE");
		context.put("header", "New Email Address");
	}	
}
