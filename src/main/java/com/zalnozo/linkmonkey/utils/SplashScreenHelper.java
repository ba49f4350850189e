package com.zalnozo.linkmonkey.utils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Helper for presenting a splash screen
 *
 */
public class SplashScreenHelper extends JFrame {
	/**
	 * Holds the single splash window; splash creates it at most once.
	 */
	private static SplashScreenHelper instance;
    private boolean paintCalled = false;
    private Image image;
    
    private SplashScreenHelper(Image image) {
        this.image = image;

        // Put a label on it to show the contents of the frame
        JLabel label = new JLabel();
        label.setIcon(new ImageIcon(image));
        add(label);

        // Remove the window border
        setUndecorated(true);

        // Keep window always visible
        setAlwaysOnTop(true);

        // Size and centre the window
        pack();
        setLocationRelativeTo(null);
    }

   /**
    * View a splash screen on a background window
    */
    public static synchronized void splash(String splashScreenResourceName) {
        Toolkit kit = Toolkit.getDefaultToolkit();
        // The resource is looked up through the system class loader, so the name has no leading
        // slash.
        URL urlSplash = ClassLoader.getSystemResource(splashScreenResourceName);
        Image splashImage = kit.createImage(urlSplash);
        // A second call is ignored while an instance exists, even if a different resource is
        // given.
        if (instance == null && splashImage != null) {
            instance = new SplashScreenHelper(splashImage);
            instance.setVisible(true);
        }
    }

    /**
     * Refreshes the display by drawing the image, if this
     * method is not overridden then the whole window on
     * which we draw will be set to the background colour.
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Refreshes the display by drawing the image.
     */
    @Override
    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
        if (!paintCalled) {
            // Notifies waiters only on the first paint, marking that the splash has become
            // visible.
            paintCalled = true;
            // Notify any waiting threads that the window
            // has been painted.
            synchronized (this) { notifyAll(); }
        }
    }

    public static void hideSplash() {
    		// Throws NullPointerException if splash has never created an instance, as do
    		// showSplash and disposeSplash.
    		instance.setVisible(false);
    }
    
    public static void showSplash() {
		instance.setVisible(true);
    }

    public static void disposeSplash() {
		// The static instance is not cleared after dispose, so splash will not create a new window
		// later.
		instance.setVisible(false);
		instance.dispose();
    }

}
