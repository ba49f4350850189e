package com.drarorel.webshortcututil.read;

import java.io.InputStream;

/**
 * Reads the address a web shortcut points to.
 */
public abstract class ShortcutReader {

	/**
	 * Implementations report a missing or unreadable address with ShortcutReadException. The
	 * caller owns the stream and closes it.
	 */
	public abstract String readUrlString(InputStream is) throws ShortcutReadException;

}
