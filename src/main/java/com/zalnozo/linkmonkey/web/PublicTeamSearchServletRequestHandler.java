/*
 * Routes every HTTP request that Jetty passes in. Paths outside /lm/ are redirected to Google's
 * home page. Paths under /lm/ first pass a trial check that can divert them to the upgrade page,
 * and only /lm/mobile paths go further. There the deviceId parameter must be authorised through
 * the DAO before the action parameter picks one of four mobile handlers; an unauthorised device
 * gets the unauthorised handler instead. Each handler is built fresh per request around the shared
 * DAO and config and runs through doWork. Failures are logged rather than rethrown, except for a
 * locked database, which stops the process.
 */
package com.zalnozo.linkmonkey.web;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.fileprocessor.FileProcessor;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.web.handlers.MobileAboutHandler;
import com.zalnozo.linkmonkey.web.handlers.MobileImageUploadHandler;
import com.zalnozo.linkmonkey.web.handlers.MobileUnAuthHandler;
import com.zalnozo.linkmonkey.web.handlers.RedirectToUpgradePageHandler;
import com.zalnozo.linkmonkey.web.handlers.SyncReceiveHandler;
import com.zalnozo.linkmonkey.web.handlers.SyncSendHandler;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.h2.api.ErrorCode;
import org.h2.jdbc.JdbcSQLException;

public class PublicTeamSearchServletRequestHandler extends AbstractHandler {
	
	private static final Logger log = Logger.getLogger(PublicTeamSearchServletRequestHandler.class);
	
	private final IDao dao;
	private final FileProcessor fileProcessor;
	private final Config config;
	/**
	 * Resolved once at construction from the local host; if that fails the constructor throws a
	 * RuntimeException, so no handler exists without this value.
	 */
	private final String localIPAddress;

	public PublicTeamSearchServletRequestHandler(IDao dao, FileProcessor fileProcessor, Config config) {
		this.dao = dao;
		this.fileProcessor = fileProcessor;
		this.config = config;
		
		try {
			InetAddress ip = InetAddress.getLocalHost();
			localIPAddress = ip.getHostAddress();
		} catch (Exception ex) {
			log.error(ex);
			throw new RuntimeException("Cannot determine local IP address");
		}
	}
	
	/**
	 * Wraps handleInternal only to log its wall-clock duration; an exception escaping
	 * handleInternal skips the second log line.
	 */
	@Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response)
        throws IOException, ServletException
    {
		log.debug("************** Starting Request **************");
		
		long start = System.currentTimeMillis();
		
		handleInternal(target, baseRequest, request, response);
		
		long end = System.currentTimeMillis();
		long diff = (end - start);

		log.debug("************** Request took: " + diff + "ms **************");
		
	}
	
	public void handleInternal(String target,
            Request baseRequest,
            HttpServletRequest request,
            HttpServletResponse response)
		throws IOException, ServletException {
		
		if (target != null && target.startsWith("/lm/")) {
			try {			
				// The trial check runs before the mobile path check, so an expired trial redirects
				// every /lm/ path, mobile requests included.
				if (ServletUtils.trialPeriodIsOver(dao)) {
					new RedirectToUpgradePageHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				
				// Other /lm/ paths return here, after the trial check, without this handler
				// writing a response.
				if (!target.startsWith("/lm/mobile")) {
					return;
				}
			
				String deviceId = request.getParameter("deviceId");			
							
				// A device the DAO does not authorise always gets MobileUnAuthHandler, whatever
				// action it requests.
				if (deviceIsAuthorised(deviceId)) {
					String action = request.getParameter("action");
										
					// An authorised device with a missing or unknown action matches none of these
					// branches and leaves without this handler writing a response.
					if ("sync-send".equals(action)) {
						new SyncSendHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					} else if ("sync-receive".equals(action)) {
						new SyncReceiveHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					} else if ("send-image".equals(action)) {
						new MobileImageUploadHandler(config, dao, fileProcessor.getFileSystem(), target, baseRequest, request, response).doWork();
						return;
					} else if ("about".equals(action)) {
						new MobileAboutHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
				} else {
					new MobileUnAuthHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				
			} catch (JdbcSQLException sqlEx) {
				// Only a database held by another LinkMonkey process ends this one; any other
				// database error fails just this request.
				if (sqlEx.getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1) {
					log.debug("Exiting as the database is already in use by another LinkMonkey process");
					System.exit(-1);
				}
				log.error(sqlEx);
			}		
			catch (Exception e) {
				log.error(e);
			}
		} else {
			// Anything outside /lm/, including a null target, is redirected rather than served.
			response.sendRedirect("https://www.google.com");
		}	
	} 
	
	private boolean deviceIsAuthorised(String deviceId) {
		return dao.deviceIsAuthorised(deviceId);
	}
}
