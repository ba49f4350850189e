/*
 * Feeds shortcut text to the two readers as UTF-8 byte streams and checks which URL= line each
 * returns, or that it refuses.
 */
package com.drarorel.webshortcututil.read;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ShortcutReaderTest {

	private static ByteArrayInputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsTheUrlOfTheInternetShortcutSectionOnly() throws Exception {
		// The first section also holds a URL= line, so a reader taking the first URL= anywhere
		// would return the wrong address.
		String website = "[{000214A0-0000-0000-C000-000000000046}]\r\nURL=https://wrong.example\r\n[InternetShortcut]\r\nIconIndex=0\r\nURL=https://example.com/site\r\n";
		assertEquals("https://example.com/site", new WebsiteShortcutReader().readUrlString(text(website)));
	}

	@Test(expected = ShortcutReadException.class)
	public void refusesAShortcutWithoutOne() throws Exception {
		// The only URL= line is under [Other], so UrlShortcutReader reaches the end and throws its
		// no-URL exception.
		new UrlShortcutReader().readUrlString(text("[Other]\r\nURL=https://example.com\r\n"));
	}
}
