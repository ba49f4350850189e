/*
 * Runs one TestProgram, whose user.home points at a temporary folder, so bookmark import reads
 * browser files planted there. The tests share the program and its database and run in name order.
 * The first-run test therefore sees an empty database and counts exactly 30 items, and the later
 * tests add to what earlier ones left. Items are added through lm.dao, and pages are checked by
 * counting HTML markers with count.
 */
package com.zalnozo.linkmonkey.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The home page, bookmark import, text search, search by tag and opening an item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeAndSearchPagesTest {

	private static TestProgram lm;
	/**
	 * Temporary home folder. It is set as user.home before the program is created so that import
	 * finds files under it.
	 */
	private static Path home;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("lm-home");
		System.setProperty("user.home", home.toString());
		lm = new TestProgram();
	}

	/**
	 * Counts occurrences of part. The limit -1 keeps trailing empty pieces, so a match at the very
	 * end still counts: "aXbX" split on X gives ["a","b",""], which is 3 pieces and 2 matches.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Adds a plain URL item with the given tags straight through the dao, bypassing the web form.
	 */
	private static File add(String name, String url, String... tags) throws Exception {
		return lm.dao.addOrUpdate(FileType.URL, url, name, "", "", Arrays.asList(tags), 0, "", -1, "test");
	}

	@Test
	public void firstRunThenHomePageWithDemoLinksTagCloudAndPaging() throws Exception {
		// With an empty database the root page offers exactly two first-run choices: import
		// bookmarks or start without them.
		TestProgram.Response first = lm.get("/");
		assertTrue(first.body.contains("/lm/home?importBookmarks=true"));
		assertTrue(first.body.contains("/lm/home?noBookmarks=true"));

		// Starting without bookmarks loads five demo links and a tag cloud whose links search by
		// tag.
		String demo = lm.get("/lm/home?noBookmarks=true").body;
		assertEquals(5, count(demo, "class=\"file\""));
		assertTrue(demo.contains(">Wikipedia</a>"));
		assertTrue(demo.contains("class=\"tag5 notfavorite\" href=\"/lm/search?tag=programming\""));
		// Asking again does not add the demo links a second time.
		assertEquals(5, count(lm.get("/lm/home?noBookmarks=true").body, "class=\"file\""));

		// 25 more items make 30. Page one shows 25 with a link to page 2, page two shows the
		// remaining 5, and compact view shows all 30 on one page.
		for (int i = 0; i < 25; i++) {
			add("Paged " + i, "https://example.com/paged/" + i);
		}
		String page1 = lm.get("/lm/home").body;
		assertEquals(25, count(page1, "class=\"file\""));
		assertTrue(page1.contains("href=\"/lm/home?&amp;page=2\""));
		assertEquals(5, count(lm.get("/lm/home?&page=2").body, "class=\"file\""));
		assertEquals(30, count(lm.get("/lm/home?compactView=true").body, "class=\"file\""));
		// Compact view is switched back off so later home-page requests are paged again.
		lm.get("/lm/home?compactView=false");
	}

	@Test
	public void importsChromeBookmarksAndFavoritesOnce() throws Exception {
		// Chrome's profile layout under the home folder, where the import looks for its Bookmarks
		// file.
		Path chrome = home.resolve("AppData/Local/Google/Chrome/User Data/Default");
		Files.createDirectories(chrome);
		// One link sits on the bar, and a "Work Stuff" folder holds a second link and a
		// javascript: address.
		Files.write(chrome.resolve("Bookmarks"), ("{\"roots\": {\"bookmark_bar\": {\"type\": \"folder\", \"name\": \"Bookmarks bar\", \"children\": ["
				+ "{\"type\": \"url\", \"name\": \"Chrome Top\", \"url\": \"https://example.com/chrome-top\"},"
				+ "{\"type\": \"folder\", \"name\": \"Work Stuff\", \"children\": [{\"type\": \"url\", \"name\": \"Chrome Work\", \"url\": \"https://example.com/chrome-work\"},"
				+ "{\"type\": \"url\", \"name\": \"Script\", \"url\": \"javascript:alert(1)\"}]}]}}}").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(home.resolve("Favorites"));
		// A .url shortcut's file name, minus the extension, becomes the item's name.
		Files.write(home.resolve("Favorites/Daily News.url"), "[InternetShortcut]\r\nURL=https://example.com/news\r\n".getBytes(StandardCharsets.UTF_8));
		// Written in windows-1252 with a non-ASCII icon path, so the importer must read a shortcut
		// that is not UTF-8.
		Files.write(home.resolve("Favorites/Cafe.url"), "[InternetShortcut]\r\nURL=https://example.com/cafe\r\nIconFile=C:\\Caf\u00e9\\icon.ico\r\n".getBytes("windows-1252"));

		String page = lm.get("/lm/home?importBookmarks=true").body;
		assertTrue(page.contains("bookmarks were imported"));
		// Chrome items get the from:chrome tag. A subfolder adds its cleansed name as a tag, while
		// the bookmark bar itself adds none.
		assertEquals(Arrays.asList("from:chrome"), lm.dao.getFileFromUrl("https://example.com/chrome-top").getTagsStringList());
		assertEquals(Arrays.asList("from:chrome", "work-stuff"), lm.dao.getFileFromUrl("https://example.com/chrome-work").getTagsStringList());
		assertEquals("Daily News", lm.dao.getFileFromUrl("https://example.com/news").getName());
		assertEquals("Cafe", lm.dao.getFileFromUrl("https://example.com/cafe").getName());
		// The javascript: bookmark is not imported.
		assertEquals(null, lm.dao.getFileFromUrl("javascript:alert(1)"));

		// Importing a second time must add no items.
		int files = lm.dao.getAllFiles().size();
		lm.get("/lm/home?importBookmarks=true");
		assertEquals(files, lm.dao.getAllFiles().size());
	}

	@Test
	public void textSearchRanksFiltersAndShowsOneItem() throws Exception {
		// The tagged item whose name matches must rank above one that matches only by address.
		add("Kotlin coroutines guide", "https://example.com/guide", "kotlin");
		add("Misc", "https://example.com/kotlin-misc");
		lm.dao.createFile(FileType.CODE_SNIPPET, "", "Kotlin snippet", "", "", Arrays.asList("code-snippet"), System.currentTimeMillis(), "fun main() {}", -1, "test");

		String results = lm.get("/lm/textsearch?searchTerm=kotlin").body;
		int guide = results.indexOf(">Kotlin coroutines guide</a>");
		int misc = results.indexOf(">Misc</a>");
		assertTrue(guide > 0 && misc > guide);
		assertTrue(results.contains("score "));

		// The =code prefix narrows the results to the one snippet, shown with its body.
		String code = lm.get("/lm/textsearch?searchTerm=" + TestProgram.enc("=code kotlin")).body;
		assertEquals(1, count(code, "class=\"file\""));
		assertTrue(code.contains("<pre>fun main() {}</pre>"));

		File guideFile = lm.dao.getFileFromUrl("https://example.com/guide");
		// top=<id> shows only that item, whatever the search term.
		String top = lm.get("/lm/textsearch?searchTerm=anything&top=" + guideFile.getId()).body;
		assertEquals(1, count(top, "class=\"file\""));
		assertFalse(top.contains("notfavorite"));

		// The auto-jump flag turns the search into a redirect to the first result's address;
		// without it the page answers 200.
		TestProgram.Response jump = lm.get("/lm/textsearch?searchTerm=coroutines&autoJumpToFirstLink=true");
		assertEquals("https://example.com/guide", jump.location);
		assertEquals(200, lm.get("/lm/textsearch?searchTerm=coroutines").code);
		// An empty search term redirects to the root.
		assertEquals("/", new java.net.URL(lm.get("/lm/textsearch?searchTerm=").location).getPath());
	}

	@Test
	public void searchByTagShowsRelatedTags() throws Exception {
		add("Trail map", "https://example.com/trail", "hiking", "maps");
		add("Boots", "https://example.com/boots", "hiking", "gear");
		add("City map", "https://example.com/city", "maps");

		// Two items carry hiking. Their other tags, maps and gear, appear as links to related
		// searches.
		String page = lm.get("/lm/search?tag=hiking").body;
		assertEquals(2, count(page, "class=\"file\""));
		assertTrue(page.contains("href=\"/lm/search?tag=maps\""));
		assertTrue(page.contains("href=\"/lm/search?tag=gear\""));

		// The related-tags answer is plain text, one tag per line, and excludes the tag asked
		// about.
		String related = lm.get("/lm/search/related?tags=hiking").body;
		assertTrue(related.contains("maps\n") && related.contains("gear\n"));
		assertFalse(related.contains("hiking"));
	}

	@Test
	public void openingAnItemCountsTheVisitAndLeadsToIt() throws Exception {
		File link = add("Visited", "https://example.com/visited");
		// Viewing a link redirects to its address and raises its votes from 0 to 1.
		TestProgram.Response r = lm.get("/lm/files?action=view&id=" + link.getId());
		assertEquals("https://example.com/visited", r.location);
		assertEquals(1, lm.dao.getFileInfo(link.getId()).getVotes());

		// A file dropped into the drop folder is archived as an item once the folder has been
		// processed.
		Files.write(lm.root.resolve("drop/served.txt"), "from the archive".getBytes(StandardCharsets.UTF_8));
		lm.waitForDropFolder();
		File archived = null;
		for (File f : lm.dao.getAllFiles()) {
			if ("served.txt".equals(f.getName()))
				archived = f;
		}
		String location = lm.get("/lm/files?action=view&id=" + archived.getId()).location;
		String path = new java.net.URL(location).getPath();
		// An archived file is served from /archive/<localUrl>/<name> with its original content.
		assertEquals("/archive/" + archived.getLocalUrl() + "/served.txt", path);
		assertEquals("from the archive", lm.get(path).body);
	}

	@Test
	public void theTagSortRequestAloneFailsOnADatabaseError() throws Exception {
		// A second connection inserts a HomePageSortOrder row in a transaction it leaves
		// uncommitted. While that row is held, the program's own write of the sort order answers
		// 500.
		try (Connection other = lm.database()) {
			other.setAutoCommit(false);
			PreparedStatement insert = other.prepareStatement("insert into MetaData(lookupKey, metadata) values (?, ?)");
			insert.setString(1, "HomePageSortOrder");
			insert.setString(2, "favourites");
			insert.execute();
			assertEquals(500, lm.get("/lm/home?tagSort=weighted").code);
			// After the rollback the same request succeeds and stores "weighted".
			other.rollback();
		}
		assertEquals(200, lm.get("/lm/home?tagSort=weighted").code);
		assertEquals("weighted", lm.dao.getMetaData("HomePageSortOrder"));
	}
}
