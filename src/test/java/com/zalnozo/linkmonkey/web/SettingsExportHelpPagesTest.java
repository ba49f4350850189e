/*
 * Uses one running TestProgram to test export and re-import through the drop folder, settings that
 * change what the home page shows, the help pages, the file chooser's empty answer and static
 * resources. The database and the export folder are shared across tests, so files and items
 * accumulate in them.
 */
package com.zalnozo.linkmonkey.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.model.FileType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Export and re-import, the settings, the help pages, the file chooser's answer and static files.
 */
public class SettingsExportHelpPagesTest {

	private static TestProgram lm;

	@BeforeClass
	public static void start() throws Exception {
		lm = new TestProgram();
		lm.get("/");
	}

	@Test
	public void exportByTagWritesAnLmkThatTheDropFolderImportsBack() throws Exception {
		lm.dao.addOrUpdate(FileType.URL, "https://example.com/rome", "Rome", "", "ancient", Arrays.asList("travel", "italy"), 0, "", -1, "test");
		lm.dao.addOrUpdate(FileType.URL, "https://example.com/oslo", "Oslo", "", "", Arrays.asList("travel"), 0, "", -1, "test");
		lm.dao.addOrUpdate(FileType.URL, "https://example.com/tax", "Tax", "", "", Arrays.asList("money"), 0, "", -1, "test");

		// Exporting the travel tag writes trips.lmk with Rome and Oslo but not Tax.
		lm.post("/lm/export", "action", "createFile", "xsrfCode", TestProgram.xsrf(), "tagNames", "travel", "exportFileName", "trips.lmk");
		Path export = lm.root.resolve("export/trips.lmk");
		assertTrue(Files.exists(export));

		// Deleting both items first means any match found afterwards must come from the re-import.
		lm.dao.deleteFile(lm.dao.getFileFromUrl("https://example.com/rome").getId());
		lm.dao.deleteFile(lm.dao.getFileFromUrl("https://example.com/oslo").getId());
		Files.copy(export, lm.root.resolve("drop/trips.lmk"));
		lm.waitForDropFolder();

		// Re-import restores notes and every tag, not only the exported one.
		assertEquals("ancient", lm.dao.getFileFromUrl("https://example.com/rome").getNotes());
		assertEquals(new HashSet<>(Arrays.asList("travel", "italy")), new HashSet<>(lm.dao.getFileFromUrl("https://example.com/rome").getTagsStringList()));
		assertEquals(Arrays.asList("travel"), lm.dao.getFileFromUrl("https://example.com/oslo").getTagsStringList());

		// With no tag and no name, everything is exported under a default LinkMonkey-….lmk name.
		// The folder then holds exactly that file and trips.lmk.
		lm.post("/lm/export", "action", "createFile", "xsrfCode", TestProgram.xsrf(), "tagNames", "", "exportFileName", "");
		try (Stream<Path> files = Files.list(lm.root.resolve("export"))) {
			List<String> names = files.map(p -> p.getFileName().toString()).collect(Collectors.toList());
			assertEquals(2, names.size());
			assertTrue(names.stream().anyMatch(n -> n.startsWith("LinkMonkey-") && n.endsWith(".lmk")));
		}
		// A name that climbs out of the export folder must not create a file in its parent.
		lm.post("/lm/export", "action", "createFile", "xsrfCode", TestProgram.xsrf(), "exportFileName", "../outside.lmk");
		assertFalse(Files.exists(lm.root.resolve("outside.lmk")));
	}

	@Test
	public void settingsChangeWhatThePagesShow() throws Exception {
		lm.dao.addOrUpdate(FileType.URL, "https://example.com/tagged", "Tagged", "", "", Arrays.asList("shown"), 0, "", -1, "test");
		String before = lm.get("/lm/home").body;
		// By default tags show an icon, and neither the add-links toolbar nor the auto-jump
		// checkbox appears.
		assertTrue(before.contains("<span class=\"tagicon\">&#35;</span>shown"));
		assertFalse(before.contains("action=addsinglelink"));
		assertFalse(before.contains("name=\"autoJumpToFirstLink\""));

		// Settings are posted with the xsrf code and take effect on the next page.
		lm.post("/lm/settings", "action", "changeSettings", "xsrfCode", TestProgram.xsrf(), "showTagIcon", "false", "openHomePageOnStartup", "false",
				"showAddLinksToolbar", "true", "showAutoJumpCheckbox", "true");
		String after = lm.get("/lm/home").body;
		assertFalse(after.contains("tagicon"));
		assertTrue(after.contains(">shown</a>"));
		assertTrue(after.contains("href=\"/lm/files?action=addsinglelink\""));
		assertTrue(after.contains("name=\"autoJumpToFirstLink\" value=\"true\" checked"));
		// openHomePageOnStartup is stored as the text "false", and the settings page shows it as
		// the checked choice.
		assertEquals("false", lm.dao.getMetaData("openHomePageOnStartup"));
		assertTrue(lm.get("/lm/settings").body.contains("name=\"openHomePageOnStartup\" value=\"false\" checked"));
	}

	@Test
	public void helpPages() throws Exception {
		assertTrue(lm.get("/lm/help/setup").body.contains("href=\"/lm/help/setup/bookmarklet\""));
		// The bookmarklet embeds the private port, and its '&' appears as &amp; inside the HTML.
		assertTrue(lm.get("/lm/help/setup/bookmarklet").body
				.contains("javascript:(function(){window.open('http://127.0.0.1:" + lm.config.getPrivateWebPort() + "/lm/files?action=bookmarklet&amp;url='"));
		assertTrue(lm.get("/lm/help/subscribe").body.contains("href=\"/lm/upgrade\""));
	}

	@Test
	public void chooseFileAnswersAnUnknownRequestWithNothing() throws Exception {
		// An unknown request id gets an empty body.
		assertEquals("", lm.get("/lm/choosefile?requestId=12345").body.trim());
	}

	@Test
	public void staticFilesAreServed() throws Exception {
		TestProgram.Response r = lm.get("/static-web/icons/mstile-150x150.png");
		assertEquals(200, r.code);
		// The served bytes must equal the resource on the test classpath.
		assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/static-web/icons/mstile-150x150.png").toURI())), r.bytes);
	}
}
