/*
 * Sends the plugin model's current message on its own thread for EmailSend and stores any failure
 * in the shared one-slot array. It then hides and disposes the dialog on the event thread, which
 * ends EmailSend's modal wait.
 */
package com.nortetix.emailplugin;

import java.awt.EventQueue;
import java.util.logging.Level;

import javax.swing.JDialog;

class SendWorker implements Runnable {
	final Throwable[] exception;
	final JDialog dialog;
	final EmailerPlugin plugin;

	SendWorker(EmailerPlugin plugin, Throwable[] exception, JDialog dialog) {
		this.plugin = plugin;
		this.exception = exception;
		this.dialog = dialog;
	}
	
	public void run() {
		try {
			plugin.model.send();
		} catch (Throwable e) {
			exception[0] = e;
		} finally {
			if (dialog != null) {
				EmailerPlugin.log.log(Level.INFO, "Closing dialog1");
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						dialog.setVisible(false);
						dialog.dispose();
					}
				});
			}
		}
	}
}
