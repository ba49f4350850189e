/*
 * Starts the application. main builds the platform, config, H2-backed DAO, Jetty web server and
 * file processor, then hands them to a runner that registers itself as the file processor's
 * listener. It first probes the private web port; if another instance answers, it forwards this
 * request to that instance and exits. Otherwise it initialises the database and starts the
 * file-processor thread. It then checks licensing, starts the web servers, asks for terms
 * acceptance, prunes unused tags, queues the tray and opens a browser page, and finally blocks on
 * the server thread. As a listener, the runner turns file, URL and shortcut events into DAO
 * writes.
 */
package com.zalnozo.linkmonkey.controller;

import com.zalnozo.linkmonkey.db.H2Dao;
import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.fileprocessor.FileListener;
import com.zalnozo.linkmonkey.fileprocessor.FileProcessor;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.platform.IPlatform;
import com.zalnozo.linkmonkey.platform.PlatformFactory;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.LicenceValidator;
import com.zalnozo.linkmonkey.utils.LicenseViewDialog;
import com.zalnozo.linkmonkey.utils.SplashScreenHelper;
import com.zalnozo.linkmonkey.utils.TagFilter;
import com.zalnozo.linkmonkey.utils.WindowsShortcut;
import com.zalnozo.linkmonkey.web.IWebServer;
import com.zalnozo.linkmonkey.web.JettyController;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Acts as the FileProcessor's listener, turning its events into DAO writes, and also owns the
 * startup sequence driven by main.
 */
public class LinkMonkeyRunner implements FileListener {

	private final static Logger log = Logger.getLogger(LinkMonkeyRunner.class);

	private final IPlatform platform;
	private final Config config;
	private final IDao dao;
	private final IWebServer webServer;
	private final FileProcessor fileProcessor;

	/**
	 * The listener is registered here, so it is already in place before startFileProcessor
	 * launches the processor thread.
	 */
	public LinkMonkeyRunner(final IPlatform platform, final Config config, final IDao dao, IWebServer webServer, FileProcessor fileProcessor) {
		super();
		this.platform = platform;
		this.config = config;
		this.dao = dao;
		this.webServer = webServer;
		this.fileProcessor = fileProcessor;

		this.fileProcessor.addFileListener(this);
	}

	@Override
	public void fileAdded(String fileName, String imageUrl, String notes, FileType fileType, String dirName, List<String> tagStrings, long modifiedTime, String extraInfo, long dueDateTime)
			throws Exception {

		// Tag strings are resolved to Tag objects first, because saveLocalFile takes Tag objects
		// rather than strings.
		List<Tag> tags = dao.getTagsFromStrings(tagStrings, true);
		dao.saveLocalFile(fileName, imageUrl, notes, fileType, dirName, tags, modifiedTime, extraInfo, dueDateTime, dao.getLocalSystemId());
	}

	@Override
	public void addOrUpdateUrl(String url, String name, String imageUrl, String notes, List<String> tagStrings, long modifiedTime, String extraInfo, long dueDateTime)
			throws Exception {
		// URLs reported by the file processor are always attributed to the local system id, unlike
		// importUrl, which keeps the caller's sourceSystemId.
		dao.addOrUpdate(FileType.URL, url, name, imageUrl, notes, tagStrings, modifiedTime, extraInfo, dueDateTime, dao.getLocalSystemId());
	}



	@Override
	public void importUrl(FileType fileType, String name, String imageUrl, String notes, String url, Integer votes, String extraInfo, String sourceSystemId, Long modifiedTime,
			List<String> tags) throws Exception {
		// Imports are matched on URL. An unknown URL is added with a due date of 0. A known one is
		// overwritten only when the incoming modifiedTime is strictly later. For example, a stored
		// time of 1000 and an incoming 1000 keeps the stored copy and logs a warning.
		File existingFile = dao.getFileFromUrl(url);

		if (existingFile == null) {
			dao.addOrUpdate(fileType, url, name, imageUrl, notes, tags, modifiedTime, extraInfo, 0L, sourceSystemId);
		} else {
			//Only replace an existing file with a newer one.
			if (existingFile.getModifiedTime() < modifiedTime) {
				existingFile.setUrl(url);
				existingFile.setName(name);
				existingFile.setImageUrl(imageUrl);
				existingFile.setNotes(notes);
				// Votes are applied only on this update path, because the addOrUpdate call for a
				// new URL takes no votes argument.
				existingFile.setVotes(votes);
				existingFile.setExtraInfo(extraInfo);
				existingFile.setModifiedTime(modifiedTime);

				List<Tag> tagObjs = dao.getTagsFromStrings(tags, true);
				existingFile.setTags(tagObjs);
				dao.updateFile(existingFile);
			} else {
				log.warn("File already exists for url=" + url);
			}
		}
	}

	@Override
	public void shortcutAdded(String fileName) throws Exception {
		// Files that WindowsShortcut does not accept as potential links are ignored without any
		// message.
		java.io.File sourceFile = new java.io.File(fileName);
		if (WindowsShortcut.isPotentialValidLink(sourceFile)) {
			WindowsShortcut s = new WindowsShortcut(sourceFile);
			// The shortcut's target path becomes both the URL and the name of the stored entry.
			String shortcutPointsTo = s.getRealFilename();

			List<String> tags = TagFilter.getDefaultTagsArrayForFileType(FileType.LOCAL_FILE_OR_FOLDER);

			// A target that is already stored only has its modified time moved to now, so dropping
			// the same shortcut again refreshes it instead of adding a duplicate.
			File file = dao.getFileFromUrl(shortcutPointsTo);
			if (file == null) {
				dao.getTagsFromStrings(tags, true);
				// New entries get empty name-adjacent fields (image, notes, extra info), the
				// default local-file tags and a due date of -1.
				dao.createFile(FileType.LOCAL_FILE_OR_FOLDER, shortcutPointsTo, shortcutPointsTo, "", "", tags, System.currentTimeMillis(), "", -1L, dao.getLocalSystemId());
			} else {
				file.setModifiedTime(System.currentTimeMillis());
				dao.updateFile(file);
			}

		}
	}

	/**
	 * The directories are validated before the processor's run loop starts on a new plain thread,
	 * not on the shared executor pool.
	 */
	private void startFileProcessor() throws Exception {
		fileProcessor.ensureValidDirs();
		new Thread(fileProcessor).start();
	}

	/**
	 * The local server is started before the public one, and both are given the same DAO and file
	 * processor.
	 */
	private void startWebServer() throws Exception {
		webServer.startLocalWebServer(dao, fileProcessor);
		webServer.startPublicWebServer(dao, fileProcessor);

	}

	private void startDb() throws Exception {
		dao.initialise();
	}

	private void joinServerThread() throws Exception {
		webServer.joinServerThread();
	}

	private void openBrowserWindow() throws Exception {
		//Wait for the jetty server to start.
		Thread.sleep(2000);
		String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort());
		platform.openBrowserWindow(url);
	}

	@SuppressWarnings("unused")
	private void openFileExplorerInDropDirectory() throws Exception {
		platform.openFileExplorer(config.getDropRootDir());
	}

	private void importExistingBookmarks() throws Exception {
		platform.importExistingBookmarks(dao);
	}

	private void deleteUnusedTags() throws Exception {
		dao.deleteUnusedTags();
	}

	private void checkLicensing() {
		// Any exception while reading, verifying or storing the key is swallowed and leaves
		// isLicensed false, so failures fall through to the trial path.
		boolean isLicensed = false;
		try {
			//Verify the stored licence key.
			String LicenseKeyString = dao.getMetaData("LicenseKeyString");
			LicenceValidator lv  = new LicenceValidator();
			// Verification uses the value stored by the previous run, because the current key
			// string is only written back afterwards.
			isLicensed = lv.verify(LicenseKeyString);

			//Store the current licence key string in the metadata.
			String currentLicenseKeyStr = LicenceValidator.getLicenseKeyString();
			dao.setMetaData("LicenseKeyString", currentLicenseKeyStr);

		} catch (Exception e) {
		}

		if (isLicensed) {
			//Do nothing.
		} else {
			try {
				//Not licensed: set the trial period and warn the user.
				dao.setTrialPeriodAndMetaData();

				// JOptionPane.createDialog returns a modal dialog, so setVisible blocks startup
				// here until the user dismisses the warning.
				Toolkit.getDefaultToolkit().beep();
				JOptionPane optionPane = new JOptionPane("Please get your own copy of link-monkey!", JOptionPane.WARNING_MESSAGE);
				JDialog dialog = optionPane.createDialog("This link-monkey is not a licensed copy!");
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);

			} catch (Exception e) {
			}
		}
	}


	private void checkUserAcceptsTermsAndConditions() {
		try {
			//Ensure the user has confirmed that they accept the terms and conditions of the license.
			String userHasAcceptedTermsAndConditions = dao.getMetaData("UserHasAcceptedTermsAndConditions");
			// The stored value is an acceptance timestamp, so any non-null value counts as
			// accepted.
			if (userHasAcceptedTermsAndConditions == null) {
				//Prompt the user to accept the terms of the full license.
				SplashScreenHelper.hideSplash();
				LicenseViewDialog mainFrame = new LicenseViewDialog();
				mainFrame.setVisible(true);
				SplashScreenHelper.showSplash();
				// The flag is written only after the dialog returns; if anything before it throws,
				// the key stays missing and the prompt appears again on the next start.
				dao.setMetaData("UserHasAcceptedTermsAndConditions", Long.toString(System.currentTimeMillis()));
			}
		} catch (Exception e) {
		}

	}

	private void createSystemTray() {

		log.debug("createSystemTray() called.");
		// Tray creation is queued on the Swing event thread rather than run on the startup thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SystemTrayHelper.create(config);
			}
		});


	}
	/**
	 * A successful read of the private home page is taken to mean another instance is running.
	 * That instance is then sent either a plain browser open or an add-local-file request, and
	 * this process exits with -1 before starting any servers. A failed connection throws, is
	 * caught below, and lets startup continue.
	 */
	private void checkForExistingLMProcess(String sendToFileName) {
		try {

			String urlString = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort());
			URL url = new URL(urlString);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(url.openStream()));

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null)
			{
				sb.append(line);

			}
			in.close();

			if (sendToFileName == null) {
				openBrowserWindow();	
			} else {
				// The file name is URL-encoded as UTF-8 so spaces, colons and ampersands stay
				// inside one query value; for example, C:\a b becomes C%3A%5Ca+b.
				String urlToSendTo = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort())+"/lm/files" +
						"?&action=addlocalfile&localFileOrFolderName="+URLEncoder.encode(sendToFileName, "UTF-8");
				platform.openBrowserWindow(urlToSendTo);
			}
			System.exit(-1);
		} catch (Exception e) {
			//No existing web server found, so carry on starting up.
		}
	}

	/**
	 * The first argument, if present, is a file or folder to add; without one, the home page is
	 * opened instead.
	 */
	public static void main(String[] args) throws Exception {
		String sendToFileName = null;
		if (args != null && args.length > 0) {
			sendToFileName = args[0];
		}

		SplashScreenHelper.splash("Splash.png");

		log.debug("Starting LinkMonkey...");

		IPlatform platform = PlatformFactory.getPlatform();
		Config config = new Config(platform, "linkmonkey.properties");

		FileSystem fileSystem = FileSystems.getDefault();
		IDao dao = new H2Dao(config, fileSystem);
		IWebServer webServer = new JettyController(config);
		TagFilter tagFilter = new TagFilter();
		FileProcessor fileProcessor = new FileProcessor(config, fileSystem, tagFilter);



		LinkMonkeyRunner runner = new LinkMonkeyRunner(platform, config, dao, webServer, fileProcessor);
		// This runs before the database or web server is touched, so a second instance exits
		// without opening either.
		runner.checkForExistingLMProcess(sendToFileName);
		fileProcessor.ensureValidDirs();
		// The database must be initialised before the file processor, licensing, terms and tag
		// steps, because they all read or write through the DAO.
		runner.startDb();
		runner.startFileProcessor();
		// The licensing check runs after the file processor has started, so its modal warning
		// holds back the web server but not file processing.
		runner.checkLicensing();
		runner.startWebServer();
		runner.checkUserAcceptsTermsAndConditions();
		runner.deleteUnusedTags();
		runner.createSystemTray();

		PlatformFactory.getPlatform().init(config);

		//If we are not passed a file to open, open the main browser page.
		if (sendToFileName == null) {
			String openHomePageOnStartup = dao.getMetaData("openHomePageOnStartup");
			// A missing openHomePageOnStartup value means the page is opened; only a stored value
			// other than "true" suppresses it.
			if (openHomePageOnStartup == null || "true".equals(openHomePageOnStartup)) {
				runner.openBrowserWindow();	
			}
		} else {
			// This builds the same add-local-file request as checkForExistingLMProcess, but it is
			// sent to this instance's own server.
			String urlToSendTo = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort())+"/lm/files" +
					"?&action=addlocalfile&localFileOrFolderName="+URLEncoder.encode(sendToFileName, "UTF-8");
			platform.openBrowserWindow(urlToSendTo);
		}
		SplashScreenHelper.disposeSplash();
		// This blocks the main thread until the web server thread ends, which keeps the process
		// alive.
		runner.joinServerThread();




	}
}
