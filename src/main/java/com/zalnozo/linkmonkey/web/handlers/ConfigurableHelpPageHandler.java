/*
 * Renders whichever Velocity template name it was constructed with, adding the current platform
 * type and that same template name to the page context. Every other page value comes from
 * BaseHandler.doWork, so one class can serve several help pages that differ only by template.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.platform.PlatformFactory;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class ConfigurableHelpPageHandler extends BaseHandler {
	private final String velocityPageName;
	
	public ConfigurableHelpPageHandler(String velocityPageName, Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
		this.velocityPageName = velocityPageName;
	}

	@Override
	protected String getTemplateName() {
		return velocityPageName;
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		context.put("platformType", PlatformFactory.getPlatform().getPlatformType());
		context.put("helpPage", velocityPageName);
	}

}
