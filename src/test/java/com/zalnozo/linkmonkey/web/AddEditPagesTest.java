/*
 * Drives a running TestProgram over HTTP the way a browser would: fetch an add or edit page,
 * scrape its form fields with form, change some, post them back with submit, then check the stored
 * item through lm.dao. Every submission goes to the edit action, whichever page produced the form.
 * One program instance serves all tests in the class, so items added by one test stay in the
 * database; each test therefore uses its own URLs.
 */
package com.zalnozo.linkmonkey.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each add page opens with its defaults and saves what its form sends back; editing and deleting.
 */
public class AddEditPagesTest {

	/**
	 * Created once in start and shared by every test, along with its database.
	 */
	private static TestProgram lm;

	@BeforeClass
	public static void start() throws Exception {
		lm = new TestProgram();
	}

	/** The fields the page's form sends, as a browser would send them unchanged. */
	private static Map<String, String> form(String page) {
		// A LinkedHashMap keeps the fields in page order. A later put for the same name replaces
		// the value without moving it.
		Map<String, String> fields = new LinkedHashMap<>();
		// Only matches inputs whose type comes before name and whose value comes after; inputs of
		// other types, or with other attribute orders, are not collected.
		Matcher input = Pattern.compile("<input type=\"(hidden|text)\" name=\"([^\"]+)\"[^>]*? value=\"([^\"]*)\"").matcher(page);
		while (input.find()) {
			// Values are unescaped so that, for example, &quot; goes back to a plain quote, as a
			// browser would send it.
			fields.put(input.group(2), StringEscapeUtils.unescapeHtml4(input.group(3)));
		}
		// Textarea content is matched up to the first '<', so a textarea whose content holds '<'
		// is not collected.
		Matcher textarea = Pattern.compile("<textarea name=\"([^\"]+)\"[^>]*>([^<]*)</textarea>").matcher(page);
		while (textarea.find()) {
			fields.put(textarea.group(1), StringEscapeUtils.unescapeHtml4(textarea.group(2)));
		}
		return fields;
	}

	/**
	 * Changes are name/value pairs that overwrite or add entries in the given map, which is itself
	 * modified. The map is then flattened into an alternating name, value array for lm.post. An
	 * odd number of changes throws ArrayIndexOutOfBoundsException.
	 */
	private static TestProgram.Response submit(Map<String, String> fields, String... changes) throws Exception {
		for (int i = 0; i < changes.length; i += 2) {
			fields.put(changes[i], changes[i + 1]);
		}
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			pairs.add(e.getKey());
			pairs.add(e.getValue());
		}
		return lm.post("/lm/files?action=edit", pairs.toArray(new String[0]));
	}

	@Test
	public void addsALink() throws Exception {
		Map<String, String> f = form(lm.get("/lm/files?action=addsinglelink").body);
		// A new item's form carries id -1.
		assertEquals("-1", f.get("id"));
		assertEquals("URL", f.get("fileType"));
		// The quoted name checks that escaping survives the round trip, and "one, Two" must be
		// stored as two lowercased tags.
		submit(f, "url", "https://example.com/added", "name", "Added \"quoted\"", "tags", "one, Two");

		File saved = lm.dao.getFileFromUrl("https://example.com/added");
		assertEquals("Added \"quoted\"", saved.getName());
		assertEquals(Arrays.asList("one", "two"), saved.getTagsStringList());
	}

	@Test
	public void addsAnEmailAddress() throws Exception {
		Map<String, String> f = form(lm.get("/lm/files?action=addemailaddress&emailAddress=ann%40example.com").body);
		assertEquals("ann@example.com", f.get("name"));
		assertEquals("email-address", f.get("tags"));
		submit(f);

		assertEquals(FileType.EMAIL_ADDRESS, lm.dao.getFileFromUrl("ann@example.com").getFileType());
	}

	@Test
	public void addsALocalFolderAndSendsBackAPathThatDoesNotExist() throws Exception {
		// The folder lives under the program's root so it is a real existing path.
		Path folder = Files.createTempDirectory(lm.root, "projects");
		Map<String, String> f = form(lm.get("/lm/files?action=addlocalfile&localFileOrFolderName=" + TestProgram.enc(folder.toString())).body);
		assertEquals(folder.getFileName().toString(), f.get("name"));
		assertEquals("on-my-computer", f.get("tags"));
		submit(f);
		assertEquals(FileType.LOCAL_FILE_OR_FOLDER, lm.dao.getFileFromUrl(folder.toString()).getFileType());

		Path mail = folder.resolve("hello.eml");
		// The stored extraInfo must hold the mail's headers, read from this file.
		Files.write(mail, "From: Ann <ann@example.com>\r\nTo: bob@example.com\r\nSubject: Hello\r\n\r\nBody\r\n".getBytes(StandardCharsets.UTF_8));
		submit(form(lm.get("/lm/files?action=addlocalfile&localFileOrFolderName=" + TestProgram.enc(mail.toString())).body));
		assertTrue(lm.dao.getFileFromUrl(mail.toString()).getExtraInfo().contains("Subject: Hello"));
		// /proc/self/fd lists the descriptors open in this process. None may resolve to the mail
		// file once it has been read, which checks that reading it left no handle open.
		for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().equals(mail.toRealPath().toString()));
		}

		String missing = folder.resolve("missing").toString();
		// A path that does not exist is reported on the add page itself.
		assertTrue(lm.get("/lm/files?action=addlocalfile&localFileOrFolderName=" + TestProgram.enc(missing)).body.contains("does not exist"));
		// Posting that form still answers 200 with the same message, and no item is saved.
		TestProgram.Response r = submit(form(lm.get("/lm/files?action=addlocalfile&localFileOrFolderName=" + TestProgram.enc(missing)).body));
		assertEquals(200, r.code);
		assertTrue(r.body.contains("does not exist"));
		assertNull(lm.dao.getFileFromUrl(missing));
	}

	@Test
	public void addsABookmarkletLinkWithItsYouTubeStartTime() throws Exception {
		// The bookmarklet URL carries a YouTube start parameter that the page must split off.
		String page = lm.get("/lm/files?action=bookmarklet&name=Talk&url=" + TestProgram.enc("https://www.youtube.com/watch?v=abc123&start=75")).body;
		Map<String, String> f = form(page);
		// The form holds the URL without start=75 and the time as 00:01:15 in extraInfo.
		assertEquals("https://www.youtube.com/watch?v=abc123", f.get("url"));
		assertEquals("00:01:15", f.get("extraInfo"));
		assertEquals("true", f.get("addedFromBookmarklet"));

		TestProgram.Response r = submit(f);
		// A save from the bookmarklet redirects to the saved address itself.
		assertEquals("https://www.youtube.com/watch?v=abc123", r.location);
		File saved = lm.dao.getFileFromUrl("https://www.youtube.com/watch?v=abc123");
		// The external URL is rebuilt from extraInfo, turning 00:01:15 back into start=75.
		assertEquals("https://www.youtube.com/watch?v=abc123&start=75", saved.getExternalUrl());

		// Bookmarking the same address again warns instead of offering a fresh form.
		assertTrue(lm.get("/lm/files?action=bookmarklet&name=Talk&url=" + TestProgram.enc("https://www.youtube.com/watch?v=abc123")).body.contains("already bookmarked"));
		// A dueDateTime in milliseconds is carried into the form unchanged.
		assertEquals("1800000000000", form(lm.get("/lm/files?action=bookmarklet&name=Later&dueDateTime=1800000000000&url=" + TestProgram.enc("https://example.com/later")).body).get("dueDateTime"));
	}

	@Test
	public void addsADiagramASnippetAndNotes() throws Exception {
		Map<String, String> diagram = form(lm.get("/lm/files?action=addwebsequencediagram").body);
		assertEquals("My Web Sequence Diagram", diagram.get("name"));
		// Each of these types keeps its body in extraInfo, supplied here as if typed into the
		// form.
		submit(diagram, "extraInfo", "Alice->Bob: hello");
		Map<String, String> snippet = form(lm.get("/lm/files?action=addcodesnippet&snippetTitle=Loop").body);
		assertEquals("Loop", snippet.get("name"));
		submit(snippet, "extraInfo", "for (int i = 0; i < n; i++) {}");
		Map<String, String> notes = form(lm.get("/lm/files?action=addmarkdownnotes").body);
		assertEquals("My Notes", notes.get("name"));
		submit(notes, "extraInfo", "# Heading");

		// The three filter prefixes combine, and each body is shown inside <pre>. The '<' in the
		// loop is HTML-escaped to &lt;.
		String page = lm.get("/lm/textsearch?searchTerm=" + TestProgram.enc("=diagram =code =notes")).body;
		assertTrue(page.contains("<pre>Alice->Bob: hello</pre>"));
		assertTrue(page.contains("<pre>for (int i = 0; i &lt; n; i++) {}</pre>"));
		assertTrue(page.contains("<pre># Heading</pre>"));
	}

	@Test
	public void editsAndDeletesAnItem() throws Exception {
		// The item is created through the dao, so only the edit form is under test.
		File file = lm.dao.addOrUpdate(FileType.URL, "https://example.com/edit-me", "Before", "", "", Arrays.asList("old"), 0, "", -1, "test");
		// cancelUrl comes back in the form as the hidden returnUrl field.
		Map<String, String> f = form(lm.get("/lm/files?action=edit&id=" + file.getId() + "&cancelUrl=" + TestProgram.enc("/lm/home?&page=1")).body);
		assertEquals("Before", f.get("name"));
		assertEquals("/lm/home?&page=1", f.get("returnUrl"));
		TestProgram.Response r = submit(f, "name", "After", "notes", "changed", "tags", "new");
		// Location is an absolute URL, so only its path is compared with the returnUrl.
		assertEquals("/lm/home", new java.net.URL(r.location).getPath());

		File edited = lm.dao.getFileInfo(file.getId());
		assertEquals("After", edited.getName());
		assertEquals("changed", edited.getNotes());
		assertEquals(Arrays.asList("new"), edited.getTagsStringList());

		// A javascript: cancelUrl is not echoed; the Cancel link falls back to "/".
		assertTrue(lm.get("/lm/files?action=edit&id=" + file.getId() + "&cancelUrl=" + TestProgram.enc("javaScript:alert(1)")).body.contains("<a href=\"/\">Cancel</a>"));

		// Deleting goes through a GET carrying the xsrf code, and the answer is the home page.
		String home = lm.get("/lm/files?action=delete&id=" + file.getId() + "&xsrfCode=" + TestProgram.xsrf()).body;
		assertNull(lm.dao.getFileInfo(file.getId()));
		assertFalse(home.contains(">After</a>"));
	}
}
