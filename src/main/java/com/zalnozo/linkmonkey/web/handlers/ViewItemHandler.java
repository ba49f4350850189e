package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class ViewItemHandler extends BaseHandler
{
	
	public ViewItemHandler(Config conf,IDao dao, String s, Request r, HttpServletRequest req, HttpServletResponse resp)
	{
		super(conf,dao,s,r,req,resp);
	}
	
	
	@Override
	protected String getTemplateName()
	{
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
