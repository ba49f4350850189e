/*
 * Scans a .url file line by line as UTF-8, tracking which bracketed section it is in, and returns
 * the first URL= value found inside [InternetShortcut].
 */
package com.drarorel.webshortcututil.read;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the URL= value of the [InternetShortcut] section of a Windows .url file.
 */
public class UrlShortcutReader extends ShortcutReader {

	@Override
	public String readUrlString(InputStream is) throws ShortcutReadException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			boolean inSection = false;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Any bracketed line starts a new section, so a URL= line under another header,
				// such as [Other], is skipped.
				if (line.startsWith("[")) {
					inSection = line.equalsIgnoreCase("[InternetShortcut]");
				} else if (inSection && line.regionMatches(true, 0, "URL=", 0, 4)) {
					return line.substring(4).trim();
				}
			}
		} catch (IOException e) {
			throw new ShortcutReadException(e);
		}
		throw new ShortcutReadException("No URL in the [InternetShortcut] section");
	}

}
