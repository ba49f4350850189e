/*
 * Supplies the writePlist step of WeblocShortcutWriter by saving the plist as a binary property
 * list, rethrowing any IOException as ShortcutWriteException with it as cause.
 */
package com.drarorel.webshortcututil.write;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.OutputStream;

public class WeblocBinaryShortcutWriter extends WeblocShortcutWriter {

	@Override
	protected void writePlist(OutputStream os, NSObject plist) throws ShortcutWriteException {
		try {
			PropertyListParser.saveAsBinary(plist, os);
		} catch (IOException e) {
			throw new ShortcutWriteException(e);
		}
	}

}
