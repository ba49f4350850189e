/*
 * Supplies the writePlist step of WeblocShortcutWriter by saving the plist as XML, rethrowing any
 * IOException as ShortcutWriteException with it as cause; here the method is public.
 */
package com.drarorel.webshortcututil.write;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.OutputStream;

public class WeblocXmlShortcutWriter extends WeblocShortcutWriter {
	
	@Override
	public void writePlist(OutputStream os, NSObject plist) throws ShortcutWriteException {
		try {
			PropertyListParser.saveAsXML(plist, os);
		} catch (IOException e) {
			throw new ShortcutWriteException(e);
		}
	}

}
