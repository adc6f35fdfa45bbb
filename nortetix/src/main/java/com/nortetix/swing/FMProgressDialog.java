package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A modal dialog with a message, a progress bar and a Cancel button. A worker thread updates it
 * and calls close() when done, while the caller waits in showDialog().
 */
public abstract class FMProgressDialog extends JDialog {
	private final JLabel message = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();
	private volatile boolean closed;

	public FMProgressDialog(Frame owner, String title) {
		super(owner, title, true);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(message, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(cancel, BorderLayout.EAST);
		setContentPane(panel);
		setSize(400, 110);
		setLocationRelativeTo(owner);
	}

	/** Called on the event thread when the user presses Cancel. */
	public abstract void onCancel();

	public void setMessage(final String text) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				message.setText(text);
			}
		});
	}

	public void setMax(final int max) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				progressBar.setMaximum(max);
			}
		});
	}

	public void setValue(final int value) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(value);
			}
		});
	}

	public void setIndeterminate(final boolean indeterminate) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(indeterminate);
			}
		});
	}

	/**
	 * Shows the dialog and blocks until close(); returns at once when close() has already run.
	 * Both the check and the showing happen on the event thread, where close() hides the dialog,
	 * so a close() cannot slip in between them.
	 */
	public void showDialog() throws InterruptedException, InvocationTargetException {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				if (!closed) setVisible(true);
			}
		});
	}

	/** Hides and disposes of the dialog, releasing showDialog(); may be called from any thread. */
	public void close() {
		closed = true;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				setVisible(false);
				dispose();
			}
		});
	}
}
