/*
 * Renders the all-tags page without evaluating every file and asks the base handler for
 * alphabetical tag order.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class ViewAllTagsHandler extends BaseHandler
{
	
	public ViewAllTagsHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
	{
		super(config, dao, target, baseRequest, request, response);
	}
	
	
	@Override
	protected String getTemplateName()
	{
		return "vm/AllTags.vm";
	}
	
	
	@Override
	protected void updateContext(VelocityContext context) throws Exception 
	{
		setToEvaluateAllFiles(false);
 	}
	
	
	/**
	 * Returning true requests alphabetical tag order on this page.
	 */
	@Override
	protected boolean alwaysAlphabeticalTagSortOrder()
	{
		return true;
	}
}
