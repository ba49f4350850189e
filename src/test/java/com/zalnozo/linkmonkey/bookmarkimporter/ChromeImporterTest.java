/*
 * Writes a one-bookmark Chrome Bookmarks JSON file to a temporary file and checks that
 * ChromeImporter turns its date_added into the bookmark's createdTime.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.Test;

public class ChromeImporterTest {

	@Test
	public void aBookmarkKeepsTheTimeChromeAddedIt() throws Exception {
		Path bookmarks = Files.createTempFile("Bookmarks", "");
		// The bookmark sits in a folder under roots, and date_added is given as a JSON string, not
		// a number.
		Files.write(bookmarks, ("{\"roots\": {\"bookmark_bar\": {\"type\": \"folder\", \"name\": \"Bookmarks bar\", \"children\": ["
				+ "{\"type\": \"url\", \"name\": \"Old\", \"url\": \"https://example.com/old\", \"date_added\": \"13300000000000000\"}]}}}").getBytes(StandardCharsets.UTF_8));

		List<UrlInfo> urls = new ChromeImporter(FileSystems.getDefault(), bookmarks.toString()).getUrlList();
		// The expected value is an ISO instant converted to epoch milliseconds, so createdTime
		// must be in those units.
		assertEquals(Instant.parse("2022-06-18T04:26:40Z").toEpochMilli(), urls.get(0).createdTime);
	}
}
