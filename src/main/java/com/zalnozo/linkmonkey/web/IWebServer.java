/*
 * Contract for starting the local and public web servers over shared data access and file
 * processing, then blocking on the server thread.
 */
package com.zalnozo.linkmonkey.web;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.fileprocessor.FileProcessor;

public interface IWebServer {
	
	public void startLocalWebServer(IDao dao, FileProcessor fileProcessor) throws Exception;

	public void startPublicWebServer(IDao dao, FileProcessor fileProcessor) throws Exception;
	
	public void joinServerThread() throws Exception;

}
