package com.zalnozo.linkmonkey.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import mslinks.ShellLink;

/**
 * Reads a Windows .lnk shortcut; the parsing is done by mslinks.
 */
public class WindowsShortcut {

	private final String realFilename;

	public WindowsShortcut(File file) throws Exception {
		// Parsing happens here, so a malformed file throws from the constructor rather than from
		// getRealFilename.
		this.realFilename = new ShellLink(file).resolveTarget();
	}

	/**
	 * True for an existing file ending ".lnk" whose first byte is the shell link header size, 0x4C.
	 */
	public static boolean isPotentialValidLink(File file) {
		// The suffix check ignores case.
		if (!file.isFile() || !file.getName().toLowerCase().endsWith(".lnk"))
			return false;
		try (InputStream in = new FileInputStream(file)) {
			// An empty file reads -1, which fails the comparison.
			return in.read() == 0x4C;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The path the shortcut points to.
	 */
	public String getRealFilename() {
		return realFilename;
	}
}
