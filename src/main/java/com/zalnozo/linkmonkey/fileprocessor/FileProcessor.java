package com.zalnozo.linkmonkey.fileprocessor;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.drarorel.webshortcututil.read.ShortcutReader;
import com.drarorel.webshortcututil.read.UrlShortcutReader;
import com.drarorel.webshortcututil.read.WebsiteShortcutReader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.TagFilter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Watches the drop folder and takes in each file dropped there: web shortcuts become links, .lnk
 * shortcuts local file bookmarks, .lmk exports are imported, and anything else is archived. Each
 * handled file leaves the drop folder; what the listeners do with it is up to them.
 */
public class FileProcessor implements Runnable {

	private static final Logger log = Logger.getLogger(FileProcessor.class);

	private static final long POLL_MILLIS = 2000;

	private final Config config;
	private final FileSystem fileSystem;
	private final TagFilter tagFilter;
	/**
	 * Copy-on-write lets a listener be added from another thread while the polling thread
	 * iterates.
	 */
	private final List<FileListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Files that failed once; they stay in the drop folder and are not tried again.
	 */
	private final Set<Path> failedFiles = new HashSet<>();

	public FileProcessor(Config config, FileSystem fileSystem, TagFilter tagFilter) {
		this.config = config;
		this.fileSystem = fileSystem;
		this.tagFilter = tagFilter;
	}

	public void addFileListener(FileListener listener) {
		listeners.add(listener);
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	/**
	 * Creates the root, drop, archive and export folders where they are missing.
	 */
	public void ensureValidDirs() throws IOException {
		for (String dir : new String[] {config.getLinkMonkeyRootDir(), config.getDropRootDir(), config.getArchiveRootDir(), config.getExportRootDir()}) {
			Files.createDirectories(fileSystem.getPath(dir));
		}
	}

	/**
	 * Polls the drop folder until the thread is interrupted.
	 */
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			// A failure to list the folder is logged, and the folder is listed again on the next
			// poll.
			try (DirectoryStream<Path> dropped = Files.newDirectoryStream(fileSystem.getPath(config.getDropRootDir()))) {
				for (Path path : dropped) {
					// Subfolders of the drop folder are left alone.
					if (Files.isRegularFile(path) && !failedFiles.contains(path)) {
						processFile(path);
					}
				}
			} catch (Exception e) {
				log.error("Could not read the drop folder", e);
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				// Sleep clears the interrupt flag, so the loop check would not see it; return here
				// instead.
				return;
			}
		}
	}

	private void processFile(Path path) {
		String fileName = path.getFileName().toString();
		String lowerName = fileName.toLowerCase();
		// One time per file serves as its modified time and as the first archive folder name
		// tried.
		long now = System.currentTimeMillis();
		try {
			if (lowerName.endsWith(".url") || lowerName.endsWith(".website") || lowerName.endsWith(".webloc")) {
				String url = readShortcutUrl(path, lowerName);
				// The name always has an extension here, since it matched a suffix: "Recipes.url"
				// gives "Recipes" and "a.b.url" gives "a.b".
				String name = fileName.substring(0, fileName.lastIndexOf('.'));
				List<String> tags = new ArrayList<>();
				TagFilter.updateWithSuggestedStaticTags(url, name, tags);
				for (FileListener listener : listeners) {
					listener.addOrUpdateUrl(url, name, "", "", tags, now, "", -1);
				}
				// Deleted only after every listener returned. If one throws, the listeners before
				// it already have the URL, and the file stays in the drop folder.
				Files.delete(path);
			} else if (lowerName.endsWith(".lnk")) {
				for (FileListener listener : listeners) {
					listener.shortcutAdded(path.toAbsolutePath().toString());
				}
				Files.delete(path);
			} else if (lowerName.endsWith(".lmk")) {
				importExport(path);
				Files.delete(path);
			} else {
				archive(path, fileName, now);
			}
		} catch (Exception e) {
			log.error("Could not take in dropped file " + path, e);
			// Only the polling thread reads or writes this set. The path stays skipped until
			// restart, even if the file is replaced.
			failedFiles.add(path);
		}
	}

	private String readShortcutUrl(Path path, String lowerName) throws Exception {
		if (lowerName.endsWith(".webloc")) {
			try (InputStream in = Files.newInputStream(path)) {
				// Both XML and binary plists parse here. A root that is not a dictionary, or a
				// missing URL key, throws and fails the file.
				return ((NSDictionary) PropertyListParser.parse(in)).get("URL").toString();
			}
		}
		// Any name that reached here without .url or .webloc ends in .website.
		ShortcutReader reader = lowerName.endsWith(".url") ? new UrlShortcutReader() : new WebsiteShortcutReader();
		try (InputStream in = Files.newInputStream(path)) {
			return reader.readUrlString(in);
		}
	}

	/**
	 * Imports each entry of a .lmk export, a JSON list of FileMemento.
	 */
	private void importExport(Path path) throws Exception {
		List<?> entries;
		try (InputStream in = Files.newInputStream(path)) {
			// Each entry comes back as a Map with numbers as Integer or Long, hence the casts to
			// Number below.
			entries = new ObjectMapper().readValue(in, List.class);
		}
		for (Object o : entries) {
			Map<?, ?> map = (Map<?, ?>) o;
			Number votes = (Number) map.get("votes");
			Number modifiedTime = (Number) map.get("modifiedTime");
			@SuppressWarnings("unchecked")
			List<String> tags = (List<String>) map.get("tags");
			for (FileListener listener : listeners) {
				// FileType.valueOf throws on an unknown or missing fileType. That fails the whole
				// file after the earlier entries were already imported.
				listener.importUrl(FileType.valueOf((String) map.get("fileType")), (String) map.get("name"), (String) map.get("imageUrl"),
						(String) map.get("notes"), (String) map.get("url"), votes == null ? 0 : votes.intValue(), (String) map.get("extraInfo"),
						(String) map.get("sourceSystemId"), modifiedTime == null ? 0L : modifiedTime.longValue(), tags == null ? new ArrayList<>() : tags);
			}
		}
	}

	/**
	 * Moves the file into a new folder of its own under the archive folder.
	 */
	private void archive(Path path, String fileName, long now) throws Exception {
		Path archiveRoot = fileSystem.getPath(config.getArchiveRootDir());
		long stamp = now;
		Path folder;
		// Steps past taken names: if folder 5000 exists, the file goes to 5001. The folder name
		// becomes the file's local URL.
		while (Files.exists(folder = archiveRoot.resolve(Long.toString(stamp)))) {
			stamp++;
		}
		Files.createDirectories(folder);
		// The move happens before the listeners run, so the drop folder is already empty while
		// they work.
		Files.move(path, folder.resolve(fileName));
		for (FileListener listener : listeners) {
			listener.fileAdded(fileName, "", "", FileType.LINK_MONKEY_OWNED_FILE, folder.getFileName().toString(),
					TagFilter.getDefaultTagsArrayForFileType(FileType.LINK_MONKEY_OWNED_FILE), now, "", -1);
		}
	}

	/**
	 * Deletes the program's own archived copy of a file, and its folder once empty. The user's own
	 * files behind a local bookmark are never touched.
	 */
	public void deleteLocalFile(File file) throws IOException {
		if (!FileType.LINK_MONKEY_OWNED_FILE.equals(file.getFileType()) && !FileType.MOBILE_IMAGE.equals(file.getFileType())) {
			return;
		}
		Path archiveRoot = fileSystem.getPath(config.getArchiveRootDir()).toAbsolutePath().normalize();
		Path folder = archiveRoot.resolve(file.getLocalUrl()).normalize();
		Path archived = folder.resolve(file.getName()).normalize();
		// Refuses a folder equal to the archive root (local URL "" or "."), one outside it ("..")
		// and a name that climbs out ("../x"). All are checked after normalize.
		if (folder.equals(archiveRoot) || !folder.startsWith(archiveRoot) || !folder.equals(archived.getParent())) {
			log.warn("Not deleting a file outside its archive folder: " + archived);
			return;
		}
		Files.deleteIfExists(archived);
		// The folder is removed only once empty, so anything else kept in it stays.
		if (Files.isDirectory(folder)) {
			try (DirectoryStream<Path> rest = Files.newDirectoryStream(folder)) {
				if (!rest.iterator().hasNext()) {
					Files.delete(folder);
				}
			}
		}
	}
}
