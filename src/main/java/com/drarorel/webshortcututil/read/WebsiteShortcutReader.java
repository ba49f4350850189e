/*
 * Reads the URL from a website shortcut by handing the stream to a UrlShortcutReader, so both
 * parse the same way.
 */
package com.drarorel.webshortcututil.read;

import java.io.InputStream;

public class WebsiteShortcutReader extends ShortcutReader {

	UrlShortcutReader urlReader = new UrlShortcutReader();
	
	@Override
	public String readUrlString(InputStream is) throws ShortcutReadException {
		return urlReader.readUrlString(is);
	}

}
