/*
 * Renders the mobile about page from the MobileAbout template, putting the DAO's last-modified
 * timestamp into the template context under dbLastModifiedTimestamp.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class MobileAboutHandler extends BaseHandler {

	public MobileAboutHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/MobileAbout.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		// Both flags are cleared before the context is filled, so this page opts out of the
		// all-files and all-tags evaluation that BaseHandler offers and only adds the timestamp
		// below.
		setToEvaluateAllFiles(false);
		setToEvaluateAllTags(false);
		
		//Update context with info for about page, such as DB last modified
		context.put("dbLastModifiedTimestamp", new Long(getDao().getLastModifiedTimestamp()));
		
	}
}
