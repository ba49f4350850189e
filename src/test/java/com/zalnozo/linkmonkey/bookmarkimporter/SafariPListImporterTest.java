/*
 * Builds a Safari bookmarks tree in memory, saves it as a binary property list, and checks which
 * bookmarks SafariPListImporter keeps, what names they get and which folder tags they carry.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SafariPListImporterTest {

	/**
	 * A null title leaves out URIDictionary altogether, giving a bookmark that has only its
	 * URLString.
	 */
	private static NSDictionary bookmark(String url, String title) {
		NSDictionary d = new NSDictionary();
		d.put("URLString", url);
		if (title != null) {
			NSDictionary uri = new NSDictionary();
			uri.put("title", title);
			d.put("URIDictionary", uri);
		}
		return d;
	}

	private static NSDictionary folder(String title, NSDictionary... children) {
		NSDictionary d = new NSDictionary();
		d.put("Title", title);
		d.put("Children", new NSArray(children));
		return d;
	}

	@Test
	public void readsBookmarksTaggedByTheirFolders() throws Exception {
		// The root folder holds two folders: one with a normal and a javascript: bookmark, and a
		// reading list with one untitled bookmark.
		NSDictionary root = folder("", folder("Travel Plans", bookmark("https://example.com/trip", "Trip"), bookmark("javascript:void(0)", "Script")),
				folder("com.apple.ReadingList", bookmark("https://example.com/later", null)));
		File plist = File.createTempFile("Bookmarks", ".plist");
		PropertyListParser.saveAsBinary(root, plist);

		List<UrlInfo> urls = new SafariPListImporter(plist.getPath()).getUrlList();
		// Three bookmarks go in and two come out: the javascript: one is left out.
		assertEquals(2, urls.size());
		assertEquals("Trip", urls.get(0).name);
		assertTrue(urls.get(0).tagStrings.containsAll(Arrays.asList("from:safari", "travel-plans")));
		// With no title the name falls back to the URL itself.
		assertEquals("https://example.com/later", urls.get(1).name);
		// The folder title becomes a tag: "Travel Plans" gives "travel-plans" and
		// "com.apple.ReadingList" gives "readinglist".
		assertTrue(urls.get(1).tagStrings.containsAll(Arrays.asList("from:safari", "readinglist")));

		// A file that does not exist yields null, not an empty list or an exception.
		assertNull(new SafariPListImporter(plist.getPath() + ".missing").getUrlList());
	}
}
