/*
 * Builds one running program per test class: it points the root folder and private web port at a
 * fresh temporary folder and free port through system properties, overrides the public port in an
 * anonymous Config, and wires the DAO, web server and file processor into a LinkMonkeyRunner. It
 * then starts the drop-folder thread and both web servers. Tests drive it through HTTP helpers
 * returning a plain Response, through the public dao, or by writing into the drop folder and
 * calling waitForDropFolder.
 */
package com.zalnozo.linkmonkey;

import com.zalnozo.linkmonkey.controller.LinkMonkeyRunner;
import com.zalnozo.linkmonkey.db.H2Dao;
import com.zalnozo.linkmonkey.fileprocessor.FileProcessor;
import com.zalnozo.linkmonkey.platform.PlatformFactory;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.TagFilter;
import com.zalnozo.linkmonkey.web.JettyController;
import com.zalnozo.linkmonkey.web.handlers.BaseHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the program the way LinkMonkeyRunner.main joins it, minus its windows, on a temporary
 * root folder and free ports. Surefire gives every test class a JVM of its own, so each class
 * starts one program.
 */
public class TestProgram {

	public final Path root;
	public final Config config;
	public final H2Dao dao;
	public final FileProcessor fileProcessor;
	public final LinkMonkeyRunner runner;
	public final int publicPort;
	private final Thread fileProcessorThread;

	public TestProgram() throws Exception {
		root = Files.createTempDirectory("lm-root");
		// Both overrides are in place before the Config below is created.
		System.setProperty("linkmonkey.root.dir.override", root.toString());
		System.setProperty("linkmonkey.private.web.port.override", Integer.toString(freePort()));
		publicPort = freePort();
		// publicPort is assigned first because this override reads that final field.
		config = new Config(PlatformFactory.getPlatform(), "linkmonkey.properties") {
			@Override
			public int getPublicWebPort() {
				return publicPort;
			}
		};
		dao = new H2Dao(config, FileSystems.getDefault());
		JettyController webServer = new JettyController(config);
		fileProcessor = new FileProcessor(config, FileSystems.getDefault(), new TagFilter());
		runner = new LinkMonkeyRunner(config.getPlatform(), config, dao, webServer, fileProcessor);
		// Folders come first so the database root and the drop folder the thread polls exist
		// before use; FileProcessor.run logs an error on each poll while the drop folder cannot be
		// read.
		fileProcessor.ensureValidDirs();
		dao.initialise();
		fileProcessorThread = new Thread(fileProcessor);
		// A daemon thread does not keep the JVM alive, so the polling loop, which stops only on
		// interrupt, never holds the test JVM open.
		fileProcessorThread.setDaemon(true);
		fileProcessorThread.start();
		webServer.startLocalWebServer(dao, fileProcessor);
		webServer.startPublicWebServer(dao, fileProcessor);
	}

	private static int freePort() throws Exception {
		// Port 0 makes the operating system pick a free port; the socket is closed and only the
		// number is handed on for a server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A connection of its own to the program's database, as another thread would hold one. */
	public Connection database() throws Exception {
		// Opens a separate H2 connection to the same database file the program uses, found at the
		// root folder plus getDbFileName.
		return DriverManager.getConnection("jdbc:h2:" + config.getLinkMonkeyRootDir() + "/" + config.getDbFileName(), "dbuser", "DB_PASSWORD_PLACEHOLDER");
	}

	public static String xsrf() {
		return BaseHandler.getXsrfCode();
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Waits until the drop folder has taken in every file dropped there. */
	public void waitForDropFolder() throws Exception {
		Path drop = root.resolve("drop");
		// Up to 100 checks at 100 ms, about 10 seconds, for an empty drop folder; a file
		// FileProcessor fails on stays there, so waiting on one ends in the AssertionError below.
		for (int i = 0; i < 100; i++) {
			try (java.util.stream.Stream<Path> files = Files.list(drop)) {
				if (files.count() == 0) {
					// Empty can come before the listener is done: archive moves the file out
					// before calling fileAdded, so this pause gives the listener time to store it.
					Thread.sleep(200);
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the drop folder did not take in its files");
	}

	/**
	 * Filled by request with the status code, the Location header, the raw body bytes and those
	 * bytes decoded as UTF-8.
	 */
	public static class Response {
		public int code;
		public String body;
		public String location;
		public byte[] bytes;
	}

	public Response get(String path) throws Exception {
		return request(config.getPrivateWebPort(), "GET", path, null, null);
	}

	/** Posts the name/value pairs as a form. */
	public Response post(String path, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Arguments are name/value pairs: post(p, "a", "1", "b", "x y") sends "a=1&b=x+y"; an odd
		// count throws ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(enc(nameValues[i])).append('=').append(enc(nameValues[i + 1]));
		}
		return request(config.getPrivateWebPort(), "POST", path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	public Response request(int port, String method, String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so a test can assert the 302 and its Location itself.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Response r = new Response();
		r.code = c.getResponseCode();
		r.location = c.getHeaderField("Location");
		// For status 400 and above getInputStream throws, so the error stream is read instead; it
		// may be null, which leaves the body empty.
		InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		r.bytes = bytes.toByteArray();
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		return r;
	}
}
