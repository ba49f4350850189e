/*
 * Runs one TestProgram for the class and checks what a first start leaves: the database file, no
 * tags or synced devices, a seven-day trial, a local system id starting "LinkMonkeyDesktop:", and
 * a stored licence key tied to this machine. It then checks the maintenance runner's effect on
 * search text and the XSRF check on the edit form.
 */
package com.zalnozo.linkmonkey.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.LicenceValidator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * First start, the maintenance pass and the XSRF guard.
 */
public class StartTest {

	/**
	 * Shared by all tests in the class, so data one test adds is visible to the others.
	 */
	private static TestProgram lm;

	@BeforeClass
	public static void start() throws Exception {
		lm = new TestProgram();
	}

	@Test
	public void firstStartCreatesTheSchemaAndASevenDayTrialForThisMachine() throws Exception {
		assertTrue(java.nio.file.Files.exists(lm.root.resolve("LinkMonkeyDB.mv.db")));
		assertTrue(lm.dao.getAllTags().isEmpty());
		assertTrue(lm.dao.getAllSyncedDeviceRows().isEmpty());
		assertEquals(LocalDate.now().plusDays(7), lm.dao.getTrialPeriodExpiry());
		assertFalse(lm.dao.userHasPurchased());
		assertTrue(lm.dao.getLocalSystemId().startsWith("LinkMonkeyDesktop:"));

		String stored = lm.dao.getMetaData("LicenseKeyString");
		assertEquals(LicenceValidator.getLicenseKeyString(), stored);
		assertTrue(new LicenceValidator().verify(stored));
		// verify compares with this machine's key string, so the hash of any other address string
		// is refused, and so is null.
		assertFalse(new LicenceValidator().verify(LicenceValidator.getMD5("00163E5E6C00")));
		assertFalse(new LicenceValidator().verify(null));
	}

	@Test
	public void utilsRunnerClearsTheSearchTextOfLinksButNotOfYouTubeVideos() throws Exception {
		lm.dao.addOrUpdate(FileType.URL, "https://example.com/a", "A", "", "", new ArrayList<>(), 0, "", -1, "x");
		lm.dao.addOrUpdate(FileType.URL, "https://www.youtube.com/watch?v=abc", "V", "", "", new ArrayList<>(), 0, "", -1, "x");
		for (File f : lm.dao.getAllFiles()) {
			lm.dao.updateFileWithSearchText(f.getId(), "indexed words");
		}

		// The runner works on the same database as the running program, since its result is read
		// back through lm.dao.
		UtilsRunner.main(new String[0]);

		Map<String, String> searchText = new HashMap<>();
		for (File f : lm.dao.getAllFilesWithSearchText()) {
			searchText.put(f.getName(), f.getSearchText());
		}
		assertEquals("", searchText.get("A"));
		assertEquals("indexed words", searchText.get("V"));
	}

	@Test
	public void aChangeSentWithoutTheXsrfTokenIsRefused() throws Exception {
		TestProgram.Response r = lm.post("/lm/files?action=edit", "saving", "true", "id", "-1", "fileType", "URL", "url", "https://example.com/forged",
				"name", "Forged", "xsrfCode", "wrong");
		// The refused post still gets a redirect but stores nothing; the same form with the real
		// code then creates the link.
		assertEquals(302, r.code);
		assertNull(lm.dao.getFileFromUrl("https://example.com/forged"));

		lm.post("/lm/files?action=edit", "saving", "true", "id", "-1", "fileType", "URL", "url", "https://example.com/real", "name", "Real",
				"xsrfCode", TestProgram.xsrf());
		assertEquals("Real", lm.dao.getFileFromUrl("https://example.com/real").getName());
	}
}
