package com.zalnozo.linkmonkey.web;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.fileprocessor.FileProcessor;
import com.zalnozo.linkmonkey.utils.Config;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Jetty implementation: the local server for the browser on this machine, and the public server
 * for mobile devices on the network.
 */
public class JettyController implements IWebServer {
	
	private final Config config;
	private Server localHostServer;
	private Server publicServer;
	
	public JettyController(Config config)
	{
		this.config = config;
	}
	

	public void startLocalWebServer(IDao dao, FileProcessor fileProcessor) throws Exception
	{
	    // start() returns once the server is listening, so the caller goes on to start the other
	    // server or join.
	    localHostServer = new Server();
	    ServerConnector connector = new ServerConnector(localHostServer);
	    connector.setPort(config.getPrivateWebPort());
	    connector.setHost("127.0.0.1");
	    localHostServer.setConnectors(new Connector[] {connector});

	    ResourceHandler resourceHandler = new ResourceHandler();
	    resourceHandler.setDirectoriesListed(true);
	    String webDir = config.getLinkMonkeyRootDir();
	    resourceHandler.setResourceBase(webDir);
	    HandlerList handlers = new HandlerList();
	    // HandlerList offers a request to each handler in order until one marks it handled.
	    // Application routes go first, then files under the root directory, with directory
	    // listings on, and DefaultHandler answers whatever is left.
	    handlers.setHandlers(new Handler[] {
	    		new LocalTeamSearchServletRequestHandler(dao, fileProcessor, config),
			    resourceHandler,
			    new DefaultHandler() 
	    });
	    localHostServer.setHandler(handlers);
	    localHostServer.start();
	}


	public void startPublicWebServer(IDao dao, FileProcessor fileProcessor) throws Exception
	{
	    publicServer = new Server();
	    ServerConnector connector = new ServerConnector(publicServer);
	    connector.setPort(config.getPublicWebPort());
	    // No host is set, so devices on the network reach it on every interface.
	    publicServer.setConnectors(new Connector[] {connector});
	    publicServer.setHandler(new PublicTeamSearchServletRequestHandler(dao, fileProcessor, config));
	    publicServer.start();
	}
	
	public void joinServerThread() throws Exception
	{
		// Blocks until the local server stops; it throws NullPointerException if
		// startLocalWebServer has not run.
		localHostServer.join();
	}
}
