/*
 * Runs one TestProgram and exercises each branch of FileProcessor.processFile by writing files
 * into root/drop, waiting for the folder to empty, and then checking what LinkMonkeyRunner stored
 * through dao and, after a delete, what is left on disk. The failure test sleeps instead of
 * waiting, because a failed file never leaves the folder.
 */
package com.zalnozo.linkmonkey.fileprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarorel.webshortcututil.write.WeblocBinaryShortcutWriter;
import com.drarorel.webshortcututil.write.WeblocXmlShortcutWriter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileMemento;
import com.zalnozo.linkmonkey.model.FileType;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drop folder, with the real FileProcessor and LinkMonkeyRunner as its listener.
 */
public class DropFolderTest {

	/**
	 * One program serves every test here, so stored() searches files added by all tests; each test
	 * uses names of its own.
	 */
	private static TestProgram lm;

	@BeforeClass
	public static void start() throws Exception {
		lm = new TestProgram();
	}

	private static Path drop(String name) {
		return lm.root.resolve("drop").resolve(name);
	}

	/**
	 * Finds a stored file by exact name, or null; with duplicates the first one listed wins.
	 */
	private static File stored(String name) throws Exception {
		for (File f : lm.dao.getAllFiles()) {
			if (name.equals(f.getName()))
				return f;
		}
		return null;
	}

	@Test
	public void plainFileIsArchivedAndListedThenDeletingItRemovesTheCopy() throws Exception {
		Files.write(drop("report.txt"), "quarterly".getBytes(StandardCharsets.UTF_8));
		lm.waitForDropFolder();

		File f = stored("report.txt");
		assertEquals(FileType.LINK_MONKEY_OWNED_FILE, f.getFileType());
		// A dropped file gets exactly the default tag list for LINK_MONKEY_OWNED_FILE.
		assertEquals(Arrays.asList("on-my-computer"), f.getTagsStringList());
		// localUrl is the archive subfolder name, which archive makes from the current millisecond
		// count, stepping up by one while that name is taken.
		Path folder = lm.root.resolve("archive").resolve(f.getLocalUrl());
		assertEquals("quarterly", new String(Files.readAllBytes(folder.resolve("report.txt")), StandardCharsets.UTF_8));
		assertTrue(lm.get("/lm/textsearch?searchTerm=report").body.contains(">report.txt</a>"));

		lm.get("/lm/files?action=delete&id=" + f.getId() + "&xsrfCode=" + TestProgram.xsrf());
		assertNull(stored("report.txt"));
		// The folder goes too, because deleteLocalFile removes it once its only file is gone.
		assertFalse(Files.exists(folder));
	}

	@Test
	public void deletingNeverRemovesAFileOutsideItsArchiveFolder() throws Exception {
		// The localUrl ".." points the archive folder at its parent, the root where the database
		// file lives; deleteLocalFile normalizes it, finds it outside the archive root, logs a
		// warning and returns.
		lm.dao.saveLocalFile("LinkMonkeyDB.mv.db", "", "", FileType.LINK_MONKEY_OWNED_FILE, "..", new java.util.ArrayList<>(), 1L, "", -1, "x");
		File f = stored("LinkMonkeyDB.mv.db");
		lm.get("/lm/files?action=delete&id=" + f.getId() + "&xsrfCode=" + TestProgram.xsrf());
		assertNull(stored("LinkMonkeyDB.mv.db"));
		// The record is removed while the database file beside the archive folder survives.
		assertTrue(Files.exists(lm.root.resolve("LinkMonkeyDB.mv.db")));
	}

	@Test
	public void webShortcutsBecomeLinks() throws Exception {
		Files.write(drop("Recipes.url"), "[InternetShortcut]\r\nURL=https://example.com/recipes\r\n".getBytes(StandardCharsets.UTF_8));
		try (OutputStream out = Files.newOutputStream(drop("Xml Webloc.webloc"))) {
			new WeblocXmlShortcutWriter().write(out, "https://example.com/xml");
		}
		try (OutputStream out = Files.newOutputStream(drop("Binary Webloc.webloc"))) {
			new WeblocBinaryShortcutWriter().write(out, "https://example.com/binary");
		}
		lm.waitForDropFolder();

		// The stored name is the file name without its last extension: "Recipes.url" becomes
		// "Recipes", "Xml Webloc.webloc" becomes "Xml Webloc".
		File recipes = stored("Recipes");
		assertEquals("https://example.com/recipes", recipes.getExternalUrl());
		assertEquals(FileType.URL, recipes.getFileType());
		// a suggested tag found in the name
		assertTrue(recipes.getTagsStringList().contains("recipe"));
		assertEquals("https://example.com/xml", stored("Xml Webloc").getExternalUrl());
		// Both .webloc files go through PropertyListParser, so XML and binary property lists are
		// read alike.
		assertEquals("https://example.com/binary", stored("Binary Webloc").getExternalUrl());
	}

	@Test
	public void lnkShortcutBecomesALocalBookmarkAndDeletingItLeavesTheTarget() throws Exception {
		// The target lives under the temporary root, so its survival can be checked after the
		// bookmark is deleted.
		Path target = Files.createTempFile(lm.root, "plan", ".txt");
		Files.write(drop("plan.lnk"), shellLink(target.toString()));
		lm.waitForDropFolder();

		// The bookmark is looked up by the target path, so the stored URL is the path the link
		// resolves to.
		File f = lm.dao.getFileFromUrl(target.toString());
		assertEquals(FileType.LOCAL_FILE_OR_FOLDER, f.getFileType());

		lm.get("/lm/files?action=delete&id=" + f.getId() + "&xsrfCode=" + TestProgram.xsrf());
		assertNull(lm.dao.getFileFromUrl(target.toString()));
		// deleteLocalFile returns at once for any type but LINK_MONKEY_OWNED_FILE and
		// MOBILE_IMAGE, so the target stays.
		assertTrue(Files.exists(target));
	}

	@Test
	public void lmkExportIsImported() throws Exception {
		// votes 3, dueDateTime 0L, sourceSystemId "Other:1" and modifiedTime 1000L; importExport
		// reads the written JSON back as maps by these property names.
		FileMemento m = new FileMemento("Exported", "", "kept notes", FileType.URL, "https://example.com/exported", 3, "", 0L, "Other:1", 1000L,
				Arrays.asList("exported", "kept"));
		new ObjectMapper().writeValue(drop("mine.lmk").toFile(), Arrays.asList(m));
		lm.waitForDropFolder();

		File f = lm.dao.getFileFromUrl("https://example.com/exported");
		assertNotNull(f);
		assertEquals("kept notes", f.getNotes());
		// Tags come back in the order they were exported.
		assertEquals(Arrays.asList("exported", "kept"), f.getTagsStringList());
	}

	@Test
	public void aFileThatFailsStaysInTheDropFolder() throws Exception {
		Files.write(drop("broken.url"), "no section here".getBytes(StandardCharsets.UTF_8));
		// 4.5 seconds covers more than two 2-second polls; after the first failure the path is in
		// failedFiles and is not tried again.
		Thread.sleep(4500);
		// deleteIfExists returning true shows the file was still in the drop folder; deleting it
		// also keeps later waits in this class from timing out.
		assertTrue(Files.deleteIfExists(drop("broken.url")));
		assertNull(stored("broken"));
	}

	/** A minimal shell link: the 76-byte header with HasLinkInfo, and a LinkInfo holding a local base path. */
	private static byte[] shellLink(String target) {
		// The path is written one byte per character and ends with its own NUL.
		byte[] path = (target + "\0").getBytes(StandardCharsets.ISO_8859_1);
		int volumeIdSize = 17;
		// For a 9-byte path (8 characters plus NUL), linkInfoSize = 28 + 17 + 9 + 1 = 55, and the
		// buffer is 76 + 55 + 4 = 135 bytes.
		int linkInfoSize = 28 + volumeIdSize + path.length + 1;
		ByteBuffer b = ByteBuffer.allocate(76 + linkInfoSize + 4).order(ByteOrder.LITTLE_ENDIAN);
		// Written little-endian, so the first byte is 0x4C, the value
		// WindowsShortcut.isPotentialValidLink checks.
		b.putInt(0x4C);
		b.put(new byte[] {1, 0x14, 2, 0, 0, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46});
		b.putInt(0x02).putInt(0).put(new byte[24]).putInt(0).putInt(0).putInt(1);
		// The puts from here back to the first add up to 4 + 16 + 4 + 4 + 24 + 4 + 4 + 4 + 2 + 2 +
		// 4 + 4 = 76 bytes, so the LinkInfo starts right after the header.
		b.putShort((short) 0).putShort((short) 0).putInt(0).putInt(0);
		// The offsets 28, 28 + volumeIdSize and 28 + volumeIdSize + path.length are the positions,
		// counted from the start of this block, of the block put on the next line, of the path,
		// and of the single zero byte after it.
		b.putInt(linkInfoSize).putInt(28).putInt(1).putInt(28).putInt(28 + volumeIdSize).putInt(0).putInt(28 + volumeIdSize + path.length);
		// Four ints and one byte make 17 bytes, matching volumeIdSize.
		b.putInt(volumeIdSize).putInt(3).putInt(0).putInt(16).put((byte) 0);
		// The final zero int fills the 4 extra bytes allocated past the LinkInfo.
		b.put(path).put((byte) 0).putInt(0);
		return b.array();
	}
}
