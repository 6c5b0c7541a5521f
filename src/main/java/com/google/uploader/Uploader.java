/*
 * Entry point that builds the Uploader window on the Swing event thread: an UploaderView's top
 * panel goes into a JFrame, which is then packed and shown. Both the frame's close box and the
 * application quit event call view.maybeExit, so each way out goes through the view's check.
 */
package com.google.uploader;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Starts the Uploader window.
 */
public class Uploader {

    public static void main(String[] args) {
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    final UploaderView view = new UploaderView();
		    JFrame frame = new JFrame("Uploader");
		    frame.getContentPane().add(view.getTopPanel());
		    // Closing the window, like a Mac quit, asks before abandoning an upload.
		    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		    frame.addWindowListener(new WindowAdapter() {
			    public void windowClosing(WindowEvent e) {
				view.maybeExit();
			    }
			});
		    Application.getApplication().addApplicationListener(new ApplicationAdapter() {
			    public void handleQuit(ApplicationEvent e) {
				view.maybeExit();
			    }
			});
		    frame.pack();
		    frame.setVisible(true);
		}
	    });
    }
}
