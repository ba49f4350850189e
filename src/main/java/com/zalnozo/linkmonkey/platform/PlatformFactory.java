package com.zalnozo.linkmonkey.platform;

/**
 * Hands out the one IPlatform for the operating system this runs on: macOS gets MACOSXPlatform,
 * everything else WindowsPlatform.
 */
public class PlatformFactory {

	/**
	 * Created on the first call. The synchronized getter makes concurrent first callers share one
	 * instance.
	 */
	private static IPlatform platform = null;

	public static synchronized IPlatform getPlatform() {
		if (platform == null) {
			// A missing os.name counts as not macOS.
			if (System.getProperty("os.name", "").toLowerCase().startsWith("mac"))
				platform = new MACOSXPlatform();
			else
				platform = new WindowsPlatform();
		}
		return platform;
	}
}
