/*
 * Tests SwingWaiter, which runs a SwingWorker while execute(), called on the event thread, waits
 * for its result, and shows a modal dialog only if the worker takes longer than a delay. dialog()
 * records any setVisible(true) in dialogShown, and worker() sleeps for a set time and then returns
 * or throws. Together they cover a fast worker, a slow one, a failing one, cancelling by hiding
 * the dialog, and a modeless dialog, which is refused.
 */
package com.nortetix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.exception.CanceledException;

import java.awt.EventQueue;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.jdesktop.swingworker.SwingWorker;
import org.junit.Test;

public class SwingWaiterTest {
	/**
	 * JUnit makes a new instance for each test, so this starts false in every test.
	 */
	private boolean dialogShown;

	/** A modal dialog that remembers being shown. */
	private JDialog dialog() {
		return new JDialog((JDialog) null, true) {
			public void setVisible(boolean visible) {
				dialogShown |= visible;
				super.setVisible(visible);
			}
		};
	}

	private static SwingWorker<String, Void> worker(final long millis, final boolean fail) {
		return new SwingWorker<String, Void>() {
			protected String doInBackground() throws Exception {
				Thread.sleep(millis);
				if (fail) throw new IllegalStateException("worker failed");
				return "result after " + millis;
			}
		};
	}

	/** Runs execute() on the event thread, as a Swing program does, and gives its result or failure. */
	private static Object executeOnEventThread(final SwingWaiter<String> waiter) throws Exception {
		final Object[] result = new Object[1];
		// invokeAndWait blocks the test thread until execute returns. Any exception is stored as
		// the result, so assertions run on the test thread.
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = waiter.execute();
			} catch (Exception e) {
				result[0] = e;
			}
		});
		return result[0];
	}

	@Test
	public void executeReturnsTheResultAndShowsTheDialogOnlyForASlowWorker() throws Exception {
		// The 0 ms worker finishes within the 300 ms delay, so no dialog is shown. The 600 ms
		// worker outlasts the 100 ms delay, so its dialog shows and is hidden once the worker is
		// done.
		assertEquals("result after 0", executeOnEventThread(new SwingWaiter<String>(worker(0, false), dialog(), 300)));
		assertFalse(dialogShown);
		JDialog dialog = dialog();
		assertEquals("result after 600", executeOnEventThread(new SwingWaiter<String>(worker(600, false), dialog, 100)));
		assertTrue(dialogShown);
		assertFalse(dialog.isVisible());
	}

	@Test
	public void failingWorkerGivesExecutionException() throws Exception {
		// The worker's exception comes back as the cause of an ExecutionException.
		Object result = executeOnEventThread(new SwingWaiter<String>(worker(0, true), null, "Working", "Title"));
		assertTrue(result instanceof ExecutionException);
		assertEquals("worker failed", ((ExecutionException) result).getCause().getMessage());
	}

	@Test
	public void closingTheDialogCancels() throws Exception {
		SwingWorker<String, Void> worker = worker(5000, false);
		JDialog dialog = dialog();
		// Hiding the dialog after 300 ms, while the 5 s worker still sleeps, makes execute throw
		// CanceledException and cancels the worker.
		Timer cancel = new Timer(300, e -> dialog.setVisible(false));
		cancel.setRepeats(false);
		cancel.start();
		assertTrue(executeOnEventThread(new SwingWaiter<String>(worker, dialog, 0)) instanceof CanceledException);
		assertTrue(worker.isCancelled());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAModelessDialog() {
		new SwingWaiter<String>(worker(0, false), new JDialog(), 0);
	}
}
