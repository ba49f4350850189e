/*
 * Builds two menus with matching entries that open pages of the local private web server in a
 * browser: an AWT popup menu, and a Swing menu bar inside the main window. createMainJFrame queues
 * window construction on the event dispatch thread, where createAndShowGUI fills the shared static
 * frame, adds icon, logo and menu bar, and sends window closing through a confirmation dialog.
 * Every browser-opening action builds its URL at click time from the loopback address and Config's
 * private port, so a port override set later still applies. getFrame returns null until that
 * queued task has run.
 */
package com.zalnozo.linkmonkey.utils;

import com.zalnozo.linkmonkey.platform.WindowsPlatform;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Helper for building the system menu that consists of the menu 
 * and submenu items.
 *
 */
public class SystemMenuHelper {
	/**
	 * Records failures to load the window icon or to show the quit dialog, so they are not lost.
	 */
	private static final Logger log = Logger.getLogger(SystemMenuHelper.class);

	/* The frame we use as the main visual interface */
	private static JFrame frame = null;


	/**
	 * Gets the frame used as the main visual window. Will
	 * be null if not created.
	 * 
	 * @return
	 */
	public static JFrame getFrame() {
		// This is null before createAndShowGUI runs, and createMainJFrame only queues that work,
		// so code calling this right after createMainJFrame can still get null.
		return frame;
	}

	/**
	 * Creates the pop-up menu.
	 * 
	 * @param config The configuration from which we derive 
	 * 		the URLs and platform
	 */
	public static PopupMenu getPopupMenu (final Config config) {
		// ==============================================
		// Create the popup menu
		// ==============================================
		final PopupMenu popup = new PopupMenu();

		// Homepage option
		MenuItem homepageMenu = new MenuItem("Go to Homepage");
		// The separator is added after the homepage item, so it sits between it and Settings.
		popup.add(homepageMenu);
		popup.addSeparator();
		homepageMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort());
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Settings option
		MenuItem settingsMenu = new MenuItem("Settings");
		popup.add(settingsMenu);
		settingsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/settings";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Search option
		popup.addSeparator();
		// The View submenu groups shortcuts that open the text search page with a fixed search
		// term.
		Menu viewMenu = new Menu("View");
		popup.add(viewMenu);

		// Folders
		MenuItem folderMenu = new MenuItem("All Folder Shortcuts");
		viewMenu.add(folderMenu);
		folderMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// %3D is the percent-encoded "=", so the server receives the search term
				// "=folders"; the other View items differ only in the word after it.
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dfolders";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Code
		MenuItem codeMenu = new MenuItem("All Code");
		viewMenu.add(codeMenu);
		codeMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=code".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dcode";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Memos / notes
		MenuItem notesMenu = new MenuItem("All Memos/Notes");
		viewMenu.add(notesMenu);
		notesMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=notes".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dnotes";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Emails
		MenuItem emailsMenu = new MenuItem("All Emails & Addresses");
		viewMenu.add(emailsMenu);
		emailsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=email".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Demail";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Images
		MenuItem imagesMenu = new MenuItem("All Images");
		viewMenu.add(imagesMenu);
		imagesMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=images".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dimages";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Local
		MenuItem localMenu = new MenuItem("All On My Computer");
		viewMenu.add(localMenu);
		localMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=local".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dlocal";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// The popup is returned without being attached to any component; the caller decides where
		// it appears.
		return popup;
	}


	/**
	 * This creates and displays the system menu bar / options. The frame
	 * is kept in a static so that it can be fetched by other classes.
	 * 
	 * Done via the EDT.
	 */
	public static void createMainJFrame( final Config config) {
		// invokeLater returns at once, so the frame is built later on the event dispatch thread,
		// where Swing components are meant to be created.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI( config);
			}
		});
	}

	/**
	 * Actually create a frame, and put our menu bar into that and show the window
	 * 
	 * @param config
	 */
	private static void createAndShowGUI( final Config config) {
		// Stores the new window in the shared static field; calling this again would replace the
		// reference getFrame returns.
		frame = new JFrame("Link-Monkey");

		// If the resource is missing, the stream is null, ImageIO.read throws, and the error is
		// logged while the frame keeps its default icon.
		try (InputStream io = SystemMenuHelper.class.getResourceAsStream("/static-web/icons/apple-touch-icon.png")) {
			Image iconImage = ImageIO.read(io);
			frame.setIconImage(iconImage);
		} catch (Exception e) {
			log.error("Could not set icon for JFrame: ", e);
		}

		// Put the LM logo / brand into the middle
		try (InputStream logo = WindowsPlatform.class.getResourceAsStream("/static-web/images/JLogoHeadSmall.png")) {
			BufferedImage logoImage = ImageIO.read(logo);
			JLabel logoLabel = new JLabel(new ImageIcon(logoImage));
			frame.getContentPane().add(logoLabel, BorderLayout.CENTER);
		} catch (Exception ex) {
			// Do nothing
		}

		// Get the menu bar and show the frame
		JMenuBar menuBar = getMenuBar( config);
		// The menu bar is added before pack so the computed window size allows for it and for the
		// logo.
		frame.setJMenuBar(menuBar);
		frame.pack();

		// Catch when user attempts to close window
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Because the default close operation does nothing, the window stays open unless the user
		// confirms in the quit dialog.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				showQuitWarning();
			}
		});

		// The frame is shown only after the menu bar, logo and close handler are in place.
		frame.setVisible(true);
	}

	/*
	 * Shows a dialog with appropriate warning 
	 * and if the user says yes we quit,
	 * otherwise do nothing.
	 */
	private static void showQuitWarning() {
		// The dialog is queued on the event dispatch thread, so callers such as the window
		// listener or the Quit menu item return at once.
		SwingUtilities.invokeLater(() -> {
			// Without its icon the dialog still shows, with the standard question icon.
			ImageIcon icon = null;
			try (InputStream in = WindowsPlatform.class.getResourceAsStream("/static-web/icons/mstile-150x150.png")) {
				icon = new ImageIcon(ImageIO.read(in));
			} catch (Exception e) {
				log.error("Could not read the quit dialog's icon: ", e);
			}
			// showConfirmDialog is modal and blocks until the user answers or dismisses the
			// dialog.
			try {
				// The answer can be yes, no, or closed if the dialog is dismissed; only yes leads
				// to exit.
				int answer = JOptionPane.showConfirmDialog( 
					frame,
					"Closing this window will kill the Link-Monkey server\n and stop you using it - do you still wish to proceed?",
					"Quit Link-Monkey?",
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE,
					icon
				);

				// If user clicks yes then we quit
				if (answer == JOptionPane.YES_OPTION) {
					// System.exit ends the whole JVM, which also stops any server running in it.
					System.exit(0);
				}
			} catch (Exception e) {
				// A failure here leaves the application running, since exit is never reached.
				log.error("Could not show the quit dialog: ", e);
			}
		});
	} 

	// Creates all the menu options
	private static JMenuBar getMenuBar( final Config config) {
		// One variable is reused for every item; each listener captures only config, so
		// reassigning it does not affect earlier listeners.
		JMenuItem menuItem = null;

		JMenuBar menuBar = new JMenuBar();

		JMenu optionsMenu = new JMenu("Options");
		// Every entry, including the View submenu and Quit, goes under this single Options menu.
		menuBar.add(optionsMenu);

		// ========================
		// Homepage
		// ========================
		menuItem = new JMenuItem("Go to Homepage");
		optionsMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same URL as the popup's homepage entry, rebuilt on each click from the current
				// private port.
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort());
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// ========================
		// Settings
		// ========================
		optionsMenu.add(new JSeparator());
		menuItem = new JMenuItem("Settings");
		optionsMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same settings path as the popup menu uses.
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/settings";
				config.getPlatform().openBrowserWindow(url);
			}
		});


		// ========================
		// View Menu
		// ========================
		optionsMenu.add(new JSeparator());
		// Adding a JMenu inside another JMenu makes View a cascading submenu of Options.
		JMenu viewMenu = new JMenu("View");
		optionsMenu.add(viewMenu);

		// All folders
		menuItem = new JMenuItem("All Folder Shortcuts");
		viewMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same "=folders" search as the popup's folder shortcut item.
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dfolders";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Code
		menuItem = new JMenuItem("All Code");
		viewMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=code".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dcode";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Memos / notes
		menuItem = new JMenuItem("All Memos/Notes");
		viewMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=notes".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dnotes";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Emails
		menuItem = new JMenuItem("All Emails & Addresses");
		viewMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=email".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Demail";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Images
		menuItem = new JMenuItem("All Images");
		viewMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=images".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dimages";
				config.getPlatform().openBrowserWindow(url);
			}
		});

		// Local
		menuItem = new JMenuItem("All On My Computer");
		viewMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the text search with the term "=local".
				String url = "http://" + Config.getLocalHostName() + ":" + Integer.toString(config.getPrivateWebPort()) + "/lm/textsearch?searchTerm=%3Dlocal";
				config.getPlatform().openBrowserWindow(url);
			}
		});


		// ========================
		// Quit Menu
		// ========================
		optionsMenu.add(new JSeparator());
		// Quit goes through the same confirmation as closing the window, so neither path exits
		// without a yes.
		menuItem = new JMenuItem("Quit Link-Monkey");
		optionsMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showQuitWarning();
			}
		});

		// createAndShowGUI attaches the returned bar to the frame before packing it.
		return menuBar;
	}
}
