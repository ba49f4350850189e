/*
 * Renders the mobile not-authorised page and, when the request carries a non-blank deviceId
 * parameter, records an authorisation request for that device through the DAO.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class MobileUnAuthHandler extends BaseHandler {

	public MobileUnAuthHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/MobileNoAuth.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		setToEvaluateAllFiles(false);
		setToEvaluateAllTags(false);
		
		String deviceId = getFirstParamValue("deviceId");
		// isBlank is true for null, empty and whitespace-only values, so such requests still get
		// the page but record nothing; a present id is passed to the DAO exactly as read.
		if (!StringUtils.isBlank(deviceId)) {
			getDao().addAuthoriseRequest(deviceId);
		}
	}
}
