package com.zalnozo.linkmonkey.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Modal dialog that presents the licence to the user and to continue they need to
 * accept the licence, if they don't accept we quit the application.
 *
 */
public class LicenseViewDialog extends JDialog {
	/**
	 * Modal dialog that presents the licence to the user 
	 * and have them continue or quit 
	 */
	public LicenseViewDialog () {
		
		
			// A null owner with modal set to true blocks the calling thread in setVisible until
			// the dialog is hidden.
			super((Dialog)null, true);
			
			setTitle("Link-Monkey Licensing");
			setSize(800, 800);
			setBackground(Color.gray);
			getContentPane().setLayout(new BorderLayout());
			
			JPanel topPanel = new JPanel();
			topPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			topPanel.setLayout(new BorderLayout());
			getContentPane().add(topPanel, BorderLayout.CENTER);
			
			// create a component to edit the text
			final RTFEditorKit rtf = new RTFEditorKit();
			JEditorPane editor = new JEditorPane();
			editor.setEditorKit(rtf);
			editor.setBackground(Color.white);
			editor.setBorder(new EmptyBorder(10, 10, 10, 10));
			JScrollPane scroller = new JScrollPane();
			scroller.getViewport().add(editor);
			
			// add it all (plus panels) to the frame
			topPanel.add(scroller, BorderLayout.CENTER);
	
			// try to load the rtf document into the editor
			try {
				// The licence text is loaded from the classpath root; if loading fails, the dialog
				// still opens with an empty editor.
				rtf.read(LicenseViewDialog.class.getResourceAsStream("/licence.rtf"), editor.getDocument(), 0);
			} catch (FileNotFoundException e) {
				System.out.println("File not found");
			} catch (IOException e) {
				System.out.println("I/O error");
			} catch (BadLocationException e) {
			}
	
			// Position the panel
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			// Centres the window using its 800x800 size; on a 1920x1080 screen this gives x=560
			// and y=140.
			int x = (screenSize.width - this.getWidth()) / 2;
			int y = (screenSize.height - this.getHeight()) / 2;
			this.setLocation(x, y);
	
			// Register an event handler to close the frame
			this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			final LicenseViewDialog frame = this;
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					showQuitWarning(frame);
				}
			});
			
			// Create the buttons and put into panel
			JPanel buttonsPanel = new JPanel();
			JButton acceptBtn = new JButton("Accept License & Continue");
			acceptBtn.addActionListener( e -> {
				// Hiding the modal dialog is what lets the constructor's caller continue after the
				// user accepts.
				setVisible(false);
	    			dispose();
			});
			JButton rejectBtn = new JButton("Reject & Quit");
			rejectBtn.addActionListener( e -> {
				setVisible(false);
	    			dispose();
				// Rejecting ends the whole JVM, not just this dialog.
				System.exit(0);
			});
			buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttonsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			buttonsPanel.add(acceptBtn);
			buttonsPanel.add(rejectBtn);
			getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		}
	
		/*
		 * Shows a warning to the user saying that closing
		 * the window implies that they reject the licensing
		 * and we will quit.
		 */
		private void showQuitWarning( final LicenseViewDialog frame) {
			// The prompt is queued on the event thread rather than run inside the window-closing
			// callback.
			SwingUtilities.invokeLater(() -> {
				try {
					int myValue = JOptionPane.showConfirmDialog( 
						frame,
						"Closing this window means that you DO NOT accept\n the terms and conditions and will cause \nLink-Monkey to quit - do you still wish to proceed?",
						"Quit Link-Monkey?",
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.QUESTION_MESSAGE,
						new ImageIcon(ImageIO.read(LicenseViewDialog.class.getResourceAsStream("/static-web/icons/mstile-150x150.png")))						
					);
	
					// If user clicks yes then we quit
					if (myValue == JOptionPane.YES_OPTION) {
						frame.setVisible(false);
		    			frame.dispose();
		    			// Choosing No, or any failure loading the icon, leaves the dialog open.
		    			System.exit(0);
					}
				} catch (Exception e) {}
			});
			
		}
}
