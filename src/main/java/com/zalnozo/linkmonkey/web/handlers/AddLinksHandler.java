/*
 * Renders the AddLinks page, passing the requested link type and the platform type from config to
 * the template.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class AddLinksHandler extends BaseHandler {

	public AddLinksHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/AddLinks.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		// Without a linkType parameter, the template receives the string none.
		context.put("linkType", getParamValueWithDefault("linkType", "none"));
		
		context.put("addLinks", "TRUE");
		context.put("platformType", getConfig().getPlatformType());
	}
	
}
