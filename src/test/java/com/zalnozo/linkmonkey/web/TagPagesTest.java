/*
 * Drives the tag pages of a running TestProgram over HTTP and checks the outcome through its dao.
 * Small helpers seed links with tags, look up a tag's id by name, and post edit or bulk requests
 * carrying the XSRF code. All three tests share one static program, so its data persists between
 * them, and each test uses its own URLs and tag names.
 */
package com.zalnozo.linkmonkey.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.model.FileType;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every tag job: the all-tags page, editing a tag, deleting, and the bulk changes.
 */
public class TagPagesTest {

	private static TestProgram lm;

	@BeforeClass
	public static void start() throws Exception {
		lm = new TestProgram();
	}

	private static void add(String url, String... tags) throws Exception {
		// Adds or updates a URL-type file whose URL also fills the next argument, with the given
		// tags in their given order.
		lm.dao.addOrUpdate(FileType.URL, url, url, "", "", Arrays.asList(tags), 0, "", -1, "test");
	}

	private static List<String> tagsOf(String url) throws Exception {
		return lm.dao.getFileFromUrl(url).getTagsStringList();
	}

	/**
	 * Throws NullPointerException if the tag does not exist, since getTagFromName returns null for
	 * a missing name.
	 */
	private static int id(String tag) throws Exception {
		return lm.dao.getTagFromName(tag).getId();
	}

	private static String edit(String tag, String newName) throws Exception {
		// Looks up the id first, so the old tag must still exist when this is called.
		return lm.post("/lm/tags?action=edit", "saving", "true", "xsrfCode", TestProgram.xsrf(), "id", Integer.toString(id(tag)), "name", newName).body;
	}

	private static String bulk(String action, String tag1, String tag2) throws Exception {
		return lm.post("/lm/tags", "action", action, "xsrfCode", TestProgram.xsrf(), "tag1", tag1, "tag2", tag2).body;
	}

	@Test
	public void viewAllAndEditATag() throws Exception {
		add("https://example.com/e1", "colour", "paint");
		add("https://example.com/e2", "color");
		add("https://example.com/e3", "doomed");

		String all = lm.get("/lm/tags?action=viewAll").body;
		// Links in the page are HTML-escaped, so the test matches &amp; rather than a bare
		// ampersand.
		assertTrue(all.contains("/lm/tags?action=edit&amp;id=" + id("colour")));
		assertTrue(all.contains("/lm/tags?action=deleteFiles&amp;id=" + id("doomed") + "&amp;xsrfCode=" + TestProgram.xsrf()));
		assertTrue(lm.get("/lm/tags?action=edit&id=" + id("paint")).body.contains("value=\"paint\""));

		edit("paint", "Painting");
		// Tag names are stored in lower case, and the rename keeps the tag's place in the file's
		// list.
		assertEquals(Arrays.asList("colour", "painting"), tagsOf("https://example.com/e1"));
		int painting = id("painting");
		// Renaming through the dao keeps the same id, so files stay attached to the same tag.
		lm.dao.updateTag(painting, "Oil-Painting", 0, true);
		assertEquals(painting, id("oil-painting"));

		edit("color", "colour");
		assertNull(lm.dao.getTagFromName("color"));
		assertEquals(Arrays.asList("colour"), tagsOf("https://example.com/e2"));
		// Renaming onto an existing name merges the two tags. The weight of 2 counts e1 and the
		// merged e2.
		assertEquals(2, lm.dao.getTagFromName("colour").getWeight());

		// A blank name deletes the tag and returns the all-tags page.
		String page = edit("doomed", " ");
		assertNull(lm.dao.getTagFromName("doomed"));
		assertTrue(tagsOf("https://example.com/e3").isEmpty());
		assertTrue(page.contains("<h2>All tags</h2>"));
	}

	@Test
	public void deleteATagOrATagWithItsFiles() throws Exception {
		add("https://example.com/d1", "drop-tag", "keep");
		add("https://example.com/d2", "purge");

		lm.get("/lm/tags?action=delete&id=" + id("drop-tag") + "&xsrfCode=" + TestProgram.xsrf());
		assertEquals(Arrays.asList("keep"), tagsOf("https://example.com/d1"));

		lm.get("/lm/tags?action=deleteFiles&id=" + id("purge") + "&xsrfCode=" + TestProgram.xsrf());
		assertNull(lm.dao.getFileFromUrl("https://example.com/d2"));
		assertNull(lm.dao.getTagFromName("purge"));

		// Without xsrfCode the delete is not carried out, so d1 keeps its tag.
		lm.get("/lm/tags?action=delete&id=" + id("keep"));
		assertEquals(Arrays.asList("keep"), tagsOf("https://example.com/d1"));
	}

	@Test
	public void bulkChangesCountTheItemsTheyChange() throws Exception {
		add("https://example.com/b1", "fruit");
		add("https://example.com/b2", "fruit", "sweet");
		add("https://example.com/b3", "veg");
		add("https://example.com/untagged");

		// Adds tag1 to every file tagged tag2. Here b1 and b2 match, giving 2, and the new tag is
		// appended.
		assertTrue(bulk("addTagToExisting", "food", "fruit").contains("2 items changed"));
		assertEquals(Arrays.asList("fruit", "food"), tagsOf("https://example.com/b1"));

		// Only b2 carries sweet, so the count is 1: it counts files actually changed, not files
		// matched.
		assertTrue(bulk("removeTagFromExisting", "sweet", "fruit").contains("1 items changed"));
		assertEquals(Arrays.asList("fruit", "food"), tagsOf("https://example.com/b2"));

		assertTrue(bulk("mergeTagAnother", "veg", "produce").contains("1 items changed"));
		assertEquals(Arrays.asList("produce"), tagsOf("https://example.com/b3"));
		assertNull(lm.dao.getTagFromName("veg"));

		// Deletes files with no tags at all, while tagged b3 survives.
		assertTrue(lm.post("/lm/tags", "action", "deleteTagless", "xsrfCode", TestProgram.xsrf()).body.contains("1 items changed"));
		assertNull(lm.dao.getFileFromUrl("https://example.com/untagged"));
		assertEquals(Arrays.asList("produce"), tagsOf("https://example.com/b3"));
	}
}
