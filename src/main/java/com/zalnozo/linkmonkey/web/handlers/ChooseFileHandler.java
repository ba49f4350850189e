/*
 * Lets a browser page ask the desktop application to show a native file chooser, then fetch the
 * result with later requests. An "openFileChooser" request creates a millisecond-timestamp id and
 * maps it to NO_RESPONSE in the shared map. It queues a Swing task that shows a modal
 * JFileChooser, and returns the id as the "response" template value. When the dialog closes, that
 * task overwrites the entry with the chosen path or SELECTION_CANCELLED. Any other request reads
 * the entry for its "requestId" parameter into "response". On macOS a temporary JFrame parents the
 * dialog; elsewhere the frame from SystemMenuHelper does.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.platform.IPlatform;
import com.zalnozo.linkmonkey.platform.PlatformFactory;
import com.zalnozo.linkmonkey.platform.WindowsPlatform;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.SystemMenuHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class ChooseFileHandler extends BaseHandler {

	private static final org.apache.log4j.Logger log = Logger.getLogger(ChooseFileHandler.class);

	/**
	 * Shared by request threads and the Swing thread, so every access is synchronised; entries are
	 * never removed. Ids are millisecond timestamps, so two opens in the same millisecond share one
	 * entry.
	 */
	static Map<String, String> mapRequestStringToSelectedFileString = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Stored as soon as an id is issued, so a lookup made while the dialog is still open gets this
	 * marker instead of null.
	 */
	private static final String NO_RESPONSE = "LM_NO_SELECTION_MADE";
	/**
	 * Stored when the dialog closes by any route other than approval, such as cancel or closing
	 * the window.
	 */
	private static final String SELECTION_CANCELLED = "LM_SELECTION_CANCELLED";

	public ChooseFileHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/ChooseFile.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		// Checked on every request; only macOS takes the branch that builds its own parent frame.
		if (IPlatform.PlatformType.MACOSX.equals(PlatformFactory.getPlatform().getPlatformType()))
			updateContextMac(context);
		else
			updateContextPC(context);
	}

	/**
	 * Any exception is logged and swallowed, so "response" is still set: the new id if it was
	 * already created, otherwise an empty string or whatever the lookup returned.
	 */
	private void updateContextPC(VelocityContext context) throws Exception {
		String response = "";
		try {
			String action = getFirstParamValue("action");
			if ("openFileChooser".equals(action)) {
				// The id is the current time in milliseconds as a decimal string, e.g. 1234 ms
				// gives "1234".
				response = new Long(System.currentTimeMillis()).toString();
				mapRequestStringToSelectedFileString.put(response, NO_RESPONSE);

				final String respForClosure = response;
				// Queued rather than run here, so this request thread returns the id at once while
				// the Swing thread later shows the blocking dialog and fills in the entry.
				SwingUtilities.invokeLater(() -> {

					SystemMenuHelper.getFrame().setExtendedState(Frame.ICONIFIED);
					// One-shot timer: after 1000 ms it restores the minimised frame to NORMAL.
					// Swing timers fire on the event thread, which keeps dispatching events while
					// the modal dialog is open.
					Timer t = new Timer(1000, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									SystemMenuHelper.getFrame().setExtendedState(Frame.NORMAL);
								}});
						}});
					t.setRepeats(false);
					t.start();

					// Overridden so the dialog is modal and is brought to the front with focus
					// requested.
					JFileChooser fileChooser = new JFileChooser() {
						@Override
						protected JDialog createDialog(Component parent) throws HeadlessException {
							JDialog dialog = super.createDialog(parent);
							dialog.setModal(true);
							dialog.toFront();
							dialog.requestFocusInWindow();
							return dialog;
						}};

					fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					// Blocks the Swing task until the user approves or dismisses the dialog.
					int returnVal = fileChooser.showOpenDialog(SystemMenuHelper.getFrame());
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fileChooser.getSelectedFile();
						mapRequestStringToSelectedFileString.put(respForClosure, file.getPath());
					} else
						mapRequestStringToSelectedFileString.put(respForClosure, SELECTION_CANCELLED);
				});
			} else {
				// An unknown or absent requestId makes the lookup return null.
				String requestId = getFirstParamValue("requestId");
				response = mapRequestStringToSelectedFileString.get(requestId);
			}
		} catch (Exception e) {
			log.error("Could not handle the file chooser request: ", e);
		}
		context.put("response", response);
	}

	/**
	 * Same request protocol as the PC path, but the chooser gets a freshly built frame that shows
	 * the app icon and logo.
	 */
	private void updateContextMac(VelocityContext context) throws Exception {
		String response = "";
		try {
			String action = getFirstParamValue("action");
			if ("openFileChooser".equals(action)) {
				response = new Long(System.currentTimeMillis()).toString();
				mapRequestStringToSelectedFileString.put(response, NO_RESPONSE);

				final String respForClosure = response;
				SwingUtilities.invokeLater(() -> {
					JFrame frame = new JFrame("Link-Monkey");

					//Set the icon for the chooser's parent frame.
					Image image;
					try (InputStream stream = SystemMenuHelper.class.getResourceAsStream("/static-web/icons/apple-touch-icon.png")) {
						image = ImageIO.read(stream);
						frame.setIconImage(image);
					} catch (Exception e) {
						log.error("Could not set icon for JFrame: ", e);
					}

					// A missing or unreadable logo is ignored; the frame is still packed and shown
					// without it.
					try (InputStream logo = WindowsPlatform.class.getResourceAsStream("/static-web/images/JLogoHeadSmall.png")) {
						BufferedImage logoImage = ImageIO.read(logo);
						JLabel logoLabel = new JLabel(new ImageIcon(logoImage));
						frame.getContentPane().add( logoLabel, BorderLayout.CENTER );
					} catch(Exception ignored) { }
					frame.pack();

					// Closing the temporary frame is ignored; it is only hidden and disposed after
					// the chooser returns.
					frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					frame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) { }});

					frame.setVisible(true);

					frame.setExtendedState(Frame.ICONIFIED);
					Timer t = new Timer(1000, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									frame.setExtendedState(Frame.NORMAL);
								}});
						}});
					t.setRepeats(false);
					t.start();

					JFileChooser fileChooser = new JFileChooser() {
						@Override
						protected JDialog createDialog(Component parent) throws HeadlessException {
							JDialog dialog = super.createDialog(parent);
							dialog.setModal(true);
							dialog.toFront();
							dialog.requestFocusInWindow();
							return dialog;
						}};

					fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					int returnVal = fileChooser.showOpenDialog(frame);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fileChooser.getSelectedFile();
						mapRequestStringToSelectedFileString.put(respForClosure, file.getPath());
					} else
						mapRequestStringToSelectedFileString.put(respForClosure, SELECTION_CANCELLED);

					// Runs only after the map entry has been updated, so the frame lives exactly
					// as long as the dialog.
					frame.setVisible(false);
					frame.dispose();					
				});
			} else {
				String requestId = getFirstParamValue("requestId");
				response = mapRequestStringToSelectedFileString.get(requestId);
			}
		} catch (Exception e) {
			log.error("Could not handle the file chooser request: ", e);
		}
		context.put("response", response);
	}
}
