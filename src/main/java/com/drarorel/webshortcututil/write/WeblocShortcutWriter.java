package com.drarorel.webshortcututil.write;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.OutputStream;

/**
 * Writes a macOS .webloc shortcut: a property list holding the address under the key URL.
 */
public abstract class WeblocShortcutWriter {

	/**
	 * Subclasses choose the plist encoding. FileProcessor reads the address back under the exact
	 * key URL.
	 */
	public void write(OutputStream os, String url) throws ShortcutWriteException {
		NSDictionary plist = new NSDictionary();
		plist.put("URL", url);
		writePlist(os, plist);
	}

	protected abstract void writePlist(OutputStream os, NSObject plist) throws ShortcutWriteException;

}
