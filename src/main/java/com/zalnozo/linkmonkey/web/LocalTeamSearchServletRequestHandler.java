/*
 * Routes each request on the local Jetty server. "/" and "/lm/..." paths go to a new handler
 * object chosen by path prefix and, under files and tags, by the "action" parameter; each is built
 * from config, dao and the request objects, then run with doWork(). "/static-web..." paths are
 * streamed from the classpath, and all other paths are left for the later handlers in Jetty's
 * HandlerList. Failures are mapped as follows: an XSRF check sends the caller home, a database
 * held by another process ends the program, and other errors give status 500.
 */
package com.zalnozo.linkmonkey.web;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.fileprocessor.FileProcessor;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.web.handlers.AddCodeSnippetHandler;
import com.zalnozo.linkmonkey.web.handlers.AddEmailAddressHandler;
import com.zalnozo.linkmonkey.web.handlers.AddFromBookmarkletHandler;
import com.zalnozo.linkmonkey.web.handlers.AddLinksHandler;
import com.zalnozo.linkmonkey.web.handlers.AddLocalFileFolderHandler;
import com.zalnozo.linkmonkey.web.handlers.AddMarkdownNotesHandler;
import com.zalnozo.linkmonkey.web.handlers.AddRemoveTagFromFilesHandler;
import com.zalnozo.linkmonkey.web.handlers.AddSingleLinkHandler;
import com.zalnozo.linkmonkey.web.handlers.AddWebSequenceDiagramHandler;
import com.zalnozo.linkmonkey.web.handlers.ChooseFileHandler;
import com.zalnozo.linkmonkey.web.handlers.ConfigurableHelpPageHandler;
import com.zalnozo.linkmonkey.web.handlers.DeleteAllFilesWithTagHandler;
import com.zalnozo.linkmonkey.web.handlers.DeleteTagHandler;
import com.zalnozo.linkmonkey.web.handlers.EditFileHandler;
import com.zalnozo.linkmonkey.web.handlers.EditTagHandler;
import com.zalnozo.linkmonkey.web.handlers.ExportItemsHandler;
import com.zalnozo.linkmonkey.web.handlers.FilesProcessingHandler;
import com.zalnozo.linkmonkey.web.handlers.HomePageHandler;
import com.zalnozo.linkmonkey.web.handlers.RedirectToUpgradePageHandler;
import com.zalnozo.linkmonkey.web.handlers.RelatedTagsHandler;
import com.zalnozo.linkmonkey.web.handlers.SearchByTagsHandler;
import com.zalnozo.linkmonkey.web.handlers.SettingsHandler;
import com.zalnozo.linkmonkey.web.handlers.TextSearchHandler;
import com.zalnozo.linkmonkey.web.handlers.UpgradePageHandler;
import com.zalnozo.linkmonkey.web.handlers.ViewAllTagsHandler;
import com.zalnozo.linkmonkey.web.handlers.ViewItemHandler;
import com.zalnozo.linkmonkey.web.handlers.XsrfException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.h2.api.ErrorCode;
import org.h2.jdbc.JdbcSQLException;

public class LocalTeamSearchServletRequestHandler extends AbstractHandler {

	private static final Logger log = Logger.getLogger(LocalTeamSearchServletRequestHandler.class);
	private final IDao dao;
	private final FileProcessor fileProcessor;
	private final Config config;
	/**
	 * Resolved once, at construction, so that requests from this machine's own network address
	 * count as local in requestIsLocal.
	 */
	private final String localIPAddress;

	public LocalTeamSearchServletRequestHandler(IDao dao, FileProcessor fileProcessor, Config config)
	{
		this.dao = dao;
		this.fileProcessor = fileProcessor;
		this.config = config;
		try {
		    InetAddress ip = InetAddress.getLocalHost();
		    localIPAddress = ip.getHostAddress();
		}
		catch (Exception ex)
		{
			log.error(ex);
			// Throwing here makes startLocalWebServer fail, so the server does not start without
			// this address.
			throw new RuntimeException("Cannot determine local IP address");
		}
	}

	/**
	 * Logs elapsed milliseconds at debug level; if handleInternal throws, the exception propagates
	 * and the timing line is not logged.
	 */
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		log.debug("************** Starting Request **************");
		long start = System.currentTimeMillis();
		handleInternal(target, baseRequest, request, response);
		long end = System.currentTimeMillis();
		long diff = end - start;
		log.debug("************** Request took: " + diff + "ms **************");
	}
	
	public void handleInternal(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Only "/" and paths under "/lm/" go through routing; "/lmx" does not.
		if (target != null && (target.equals("/") || target.startsWith("/lm/")))
		{
			try
			{
				// The upgrade page is tested before the trial and locality checks, so it is served
				// after the trial ends and to any host.
				if (target.startsWith("/lm/upgrade"))
				{
					new UpgradePageHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (ServletUtils.trialPeriodIsOver(dao))
				{
					new RedirectToUpgradePageHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (requestIsLocal(request.getRemoteAddr()) == false)
				{
					// Caught by the generic catch below and answered with status 500.
					throw new RuntimeException("This call is not allowed from an external host.");
				}
				else if (target.equals("/") || target.startsWith("/lm/home"))
				{
					new HomePageHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (target.startsWith("/lm/search/related"))
				{
					new RelatedTagsHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (target.startsWith("/lm/textsearch"))
				{
					new TextSearchHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (target.startsWith("/lm/search"))
				{
					new SearchByTagsHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (target.startsWith("/lm/files/addlinks"))
				{
					new AddLinksHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (target.startsWith("/lm/files"))
				{
					// A missing or unknown action matches no branch and falls through to the
					// redirect to "/".
					String action = request.getParameter("action");
					if ("view".equals(action))
					{
						new ViewItemHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("edit".equals(action))
					{
						new EditFileHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("delete".equals(action))
					{
						// Delete is the one action that receives the FileProcessor, and
						// addlocalfile receives only its file system.
						new FilesProcessingHandler(config, fileProcessor, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("bookmarklet".equals(action))
					{
						new AddFromBookmarkletHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addsinglelink".equals(action))
					{
						new AddSingleLinkHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addemailaddress".equals(action))
					{
						new AddEmailAddressHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addlocalfile".equals(action))
					{
						new AddLocalFileFolderHandler(config, dao, fileProcessor.getFileSystem(), target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addwebsequencediagram".equals(action))
					{
						new AddWebSequenceDiagramHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addcodesnippet".equals(action))
					{
						new AddCodeSnippetHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addmarkdownnotes".equals(action))
					{
						new AddMarkdownNotesHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
				}
				else if (target.startsWith("/lm/tags"))
				{
					String action = request.getParameter("action");
					// No action goes to AddRemoveTagFromFilesHandler, like five of the named
					// actions; only viewAll, edit, delete and deleteFiles go elsewhere.
					if (action == null)
					{
						new AddRemoveTagFromFilesHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("viewAll".equals(action))
					{
						new ViewAllTagsHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("edit".equals(action))
					{
						new EditTagHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("delete".equals(action))
					{
						new DeleteTagHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("deleteFiles".equals(action))
					{
						new DeleteAllFilesWithTagHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("deleteTagless".equals(action))
					{
						new AddRemoveTagFromFilesHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("mergeTagAnother".equals(action))
					{
						new AddRemoveTagFromFilesHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addRemoveTagFromFiles".equals(action))
					{
						new AddRemoveTagFromFilesHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("addTagToExisting".equals(action))
					{
						new AddRemoveTagFromFilesHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if ("removeTagFromExisting".equals(action))
					{
						new AddRemoveTagFromFilesHandler(config, dao, target, baseRequest, request, response).doWork();
						return;
					}
				}
				else if (target.startsWith("/lm/export"))
				{
					new ExportItemsHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (target.startsWith("/lm/settings"))
				{
					new SettingsHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				else if (target.startsWith("/lm/help"))
				{
					// The bookmarklet path must be tested before "/lm/help/setup", which is also
					// its prefix.
					if (target.startsWith("/lm/help/setup/bookmarklet"))
					{
						new ConfigurableHelpPageHandler("vm/common/help/BookMarkletLM.vm", config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if (target.startsWith("/lm/help/setup"))
					{
						new ConfigurableHelpPageHandler("vm/common/help/SetupLM.vm", config, dao, target, baseRequest, request, response).doWork();
						return;
					}
					else if (target.startsWith("/lm/help/subscribe"))
					{
						new ConfigurableHelpPageHandler("vm/common/help/Subscribe.vm", config, dao, target, baseRequest, request, response).doWork();
						return;
					}
				}
				else if (target.startsWith("/lm/choosefile"))
				{
					new ChooseFileHandler(config, dao, target, baseRequest, request, response).doWork();
					return;
				}
				
				// nothing handled the request
				response.sendRedirect("/");
			}
			catch (XsrfException xsrfEx)
			{
				// An XSRF failure sends the caller to the home page instead of an error status.
				response.sendRedirect("/");
			}
			catch (JdbcSQLException sqlEx)
			{
				// Only a database held by another LinkMonkey process ends this one; any other
				// database error fails just this request.
				if (sqlEx.getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1)
				{
					log.debug("Exiting as the database is already in use by another LinkMonkey process");
					System.exit(-1);
				}
				log.error(sqlEx);
				// sendError is skipped once the response is committed, because status and headers
				// can no longer change then.
				if (!response.isCommitted())
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			catch (Exception e)
			{
				log.error(e);
				if (!response.isCommitted())
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}		
		}
		else if (target != null && target.startsWith("/static-web"))
		{
			// Serves the resource if it exists; otherwise the request stays unhandled for the next
			// handler.
			serveStaticContent(target, baseRequest, response);
		}
		else if (target != null && target.equals("/favicon.ico"))
		{
		}
		
		// requests from external hosts are sent elsewhere
		if (requestIsLocal(request.getRemoteAddr()) == false)
		{
			// Reached only when no branch above returned: static content, other paths, /lm/
			// requests that no route took, and requests that ended in a catch.
			response.sendRedirect("https://www.google.com");
		}
	}
	
	/**
	 * Sets the content type from the extension and status 200 before looking up the resource. If
	 * the resource is absent, nothing is written and the request is not marked handled, so the
	 * next handler in the chain answers it.
	 */
	private void serveStaticContent(String target, Request baseRequest, HttpServletResponse response) throws IOException
	{
		response.setContentType(evalContentType(target));
        response.setStatus(HttpServletResponse.SC_OK);
        // The target begins with "/", so it is looked up from the classpath root; for example,
        // "/static-web/app.js" maps to that resource path.
        final InputStream in = this.getClass().getResourceAsStream(target);
        if (in != null) {
        	ServletOutputStream out = response.getOutputStream();
			try {
				// Copies in 1000-byte chunks; an I/O error mid-copy is printed to standard error,
				// the input is closed in the finally block and the request is still marked
				// handled.
				byte[] buffer = new byte[1000];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				System.err.println(e);
			} finally {
				in.close();
			}
			baseRequest.setHandled(true);
        }
	}
	
	private static String evalContentType(String path){
		// Lowercasing first makes every test case-insensitive: "/static-web/app.JS" gives
		// "application/javascript", and unknown extensions give "text/plain".
		path = path.toLowerCase();
        if(path.endsWith(".html") || path.endsWith(".htm")){
            return "text/html";
        }else if(path.endsWith(".xml") || path.endsWith(".XML")){
            return "application/xml";
        }else if(path.endsWith(".txt") || path.endsWith(".java")){
            return "text/plain";
        }else if(path.endsWith(".css")){
            return "text/css";
        }else if(path.endsWith(".js")){
            return "application/javascript";
        }else if(path.endsWith(".ico")){
            return "image/x-icon";
        }else if(path.endsWith(".svg")){
            return "image/svg+xml";
        }else if(path.endsWith(".gif")){
            return "image/gif";
        }else if(path.endsWith(".class")){
            return "application/octet-stream";
        }else if(path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".JPG") || path.endsWith(".JPEG")){
            return "image/jpeg";
        }else if(path.endsWith(".png") || path.endsWith(".PNG")){
            return "image/png";
        }else if(path.endsWith(".json")){
            return "application/json";
        }
		return "text/plain";
	}
	
	private boolean requestIsLocal(String remoteAddr)
	{
		if ("0000:0000:0000:0000:0000:0000:0000:0001".equals(remoteAddr))
		{
			return true;
		}
		else if ("::1".equals(remoteAddr))
		{
			return true;
		}
		else if ("127.0.0.1".equals(remoteAddr))
		{
			return true;
		}
		else if ("0:0:0:0:0:0:0:1".equals(remoteAddr))
		{
			return true;
		}
		else if (this.localIPAddress.equals(remoteAddr))
		{
			return true;
		}
		return false;
	}
}
