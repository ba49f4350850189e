/*
 * Sends the client straight to the target getRedirectString derives from the id parameter,
 * rendering no page of its own.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class ViewItemHandler extends BaseHandler
{
	
	public ViewItemHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
	{
		super(config, dao, target, baseRequest, request, response);
	}
	
	
	@Override
	protected String getTemplateName()
	{
		// No template is needed, since the response is always a redirect.
		return null;
	}
	
	
	@Override
	protected void updateContext(VelocityContext context) throws Exception 
	{
		String sId = this.getFirstParamValue("id");
		
		String redirectUrl = this.getRedirectString(sId);
		
		this.getResponse().sendRedirect(redirectUrl);
 	}
	
	
}
