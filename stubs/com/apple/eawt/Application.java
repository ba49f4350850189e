package com.apple.eawt;

import java.awt.PopupMenu;

/**
 * Stand-in for Apple's Java extension, which no package registry serves: it only keeps the dock
 * menu that MACOSXPlatform hands it, so the project builds and runs off macOS.
 */
public class Application {

	private static final Application application = new Application();

	private PopupMenu dockMenu;

	public static Application getApplication() {
		return application;
	}

	/**
	 * The menu is only stored here and never shown, unlike Apple's class, which puts it on the
	 * dock icon.
	 */
	public void setDockMenu(PopupMenu menu) {
		this.dockMenu = menu;
	}
}
