package com.nortetix.swing;

import com.nortetix.exception.CanceledException;

import java.awt.Component;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Monitors a SwingWorker and pops up a JDialog that shows its progress. Removes the dialog when the worker exits. 
 *
 * @param <E>
 *            Type of object returned by worker's Future.get()
 */
public class SwingWaiter<E>
{
    private static final Logger log =
    Logger.getLogger(SwingWaiter.class.getName());
    private     final SwingWorker<E, ?> worker;
    private     final JDialog dialog;
    private     final JProgressBar progressBar;
    private     final JLabel jlabel;

    private     final boolean determinate;

    private     long millisBeforeDialog;

    /**
     * The constructor will create the dialog, but will not make it visible
     * until {@link #execute()} is called.
     * 
     * @param worker
     *            {@link SwingWorker} task to wait for
     * @param parentComponent
     *            dialog's parent
     * @param dialogMessage
     *            text message shown in the dialog (label)
     * @param dialogTitle
     *            dialog window title
     */
    public SwingWaiter(SwingWorker<E, ?> worker, Component parentComponent, String dialogMessage, String dialogTitle) {
        this(worker, parentComponent, dialogMessage, dialogTitle, false);
    }
    
    /**
     * The constructor will create the dialog, but will not make it visible
     * until {@link #execute()} is called.
     *
     * @param worker
     *            {@link SwingWorker} task to wait for
     * @param parentComponent
     *            dialog's parent
     * @param dialogMessage
     *            text message shown in the dialog (label)
     * @param dialogTitle
     *            dialog window title
     * @param determinate
     *            if true, create a determinate progress bar. If the worker
     *            never sends a progress event, you probably want to leave this
     *            to false.
     */
    public SwingWaiter(SwingWorker<E, ?> worker, Component parentComponent, String dialogMessage, String dialogTitle, boolean determinate) {
        this.worker = worker;
        this.millisBeforeDialog = 500;
        this.determinate = determinate;
        progressBar = new JProgressBar();
        if (determinate) {
            progressBar.setMaximum(100);
        }
        
        // The label is kept in a field so that "message" events can replace its text.
        final JComponent[] message = new JComponent[] { jlabel = new JLabel(dialogMessage), progressBar };
        final Object[] options = new Object[] { "Cancel" };
        log.info("SwingWaiter parentComponent is " + parentComponent);

        // Clicking the single "Cancel" option closes the dialog. Closing it while the worker still
        // runs counts as a cancel in executeNoResult.
        dialog = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
                options).createDialog(parentComponent, dialogTitle);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        installPropertyChangeListenerOnWorker(worker, dialog);

        log.log(Level.FINE, "Creating SwingWorker \"" + dialogMessage + "\", title: " + dialogTitle);
    }

    /**
     * Use this constructor to pass in your own dialog.
     * 
     * @param worker
     *            the {@link SwingWorker} task to wait for
     * @param userDialog
     *            the {@link JDialog} instance to use. Your dialog must be
     *            modal.
     * @param millisBeforeDialog
     *            wait this many milliseconds before popping up the dialog. Useful for
     *            quick-finishing threads where you don't want the little flash of the dialog
     *            when the dialog pops up, then immediately closes.
     */
    public SwingWaiter(SwingWorker<E, ?> worker, JDialog userDialog, long millisBeforeDialog) {
        // executeNoResult relies on setVisible(true) blocking until the worker is done, so a
        // modeless dialog is refused.
        if (!userDialog.isModal()) {
            throw new IllegalArgumentException("dialog must be modal");
        }
        this.worker = worker;
        this.progressBar = null;
        this.determinate = false;
        this.dialog = userDialog;
        this.jlabel = null;
        // With no label or progress bar, "message" and "progress" events are ignored here. "title"
        // events still apply.
        this.millisBeforeDialog = millisBeforeDialog;
        installPropertyChangeListenerOnWorker(worker, dialog);
    }

    /** Useful for quick-finishing threads so that you don't get the dialog flashing on the screen */
    public void setMillisBeforeDialog(long millisBeforeDialog) {
        this.millisBeforeDialog = millisBeforeDialog;
    }

    private void installPropertyChangeListenerOnWorker(SwingWorker<E, ?> worker, final JDialog dialog) {
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                log.fine("Property change event: " + event);
                // Hiding the modal dialog is what lets setVisible(true) in executeNoResult return.
                if ("state".equals(event.getPropertyName()) && SwingWorker.StateValue.DONE == event.getNewValue()) {
                    dialog.setVisible(false);
                    dialog.dispose();
                } else if ("progress".equals(event.getPropertyName())) {
                    if (progressBar != null) {
                        // SwingWorker progress runs from 0 to 100, which matches the maximum set
                        // in the constructor.
                        progressBar.setValue((Integer) event.getNewValue());
                    }
                } else if ("message".equals(event.getPropertyName())) {
                    if (jlabel != null) {
                        jlabel.setText((String) event.getNewValue());
                        // Grow the dialog if the new text no longer fits.
                        if (dialog.getPreferredSize().width > dialog.getSize().width) {
                            dialog.pack();
                        }
                    }
                } else if ("title".equals(event.getPropertyName())) {
                    dialog.setTitle((String) event.getNewValue());
                }
            }
        });
    }

    /**
     * Returns result from worker's future, whatever type it may be.
     * 
     * @return result from worker's future.
     * @throws CanceledException
     *             if the user cancelled by clicking the "Cancel" button.
     * @throws ExecutionException
     */
    public E execute() throws ExecutionException, CanceledException {
        executeNoResult();
        try {
            // By now the worker has finished or a CanceledException was thrown, so on the event
            // thread get() does not wait on a running task.
            return worker.get();
        } catch (InterruptedException e) {
            throw new CanceledException();
        } catch (ExecutionException e) {
            // Disposal is queued to the event thread because execute may run off it, when the
            // worker was run inline.
            EventQueue.invokeLater(dialog::dispose);
            throw e;
        }
    }

    /**
     * See {@link SwingWaiter#execute()}. should work for threads that don't
     * return a value.
     * 
     * @throws CanceledException
     */
    public void executeNoResult() throws CanceledException {
        // Off the event thread there is nothing to block with a dialog. The worker runs
        // synchronously on the caller's thread and the dialog is never shown.
        if (!SwingUtilities.isEventDispatchThread())
        {
            log.log(Level.INFO, "We are already in a background thread. Presumably, we are running within " +
                            "another SwingWaiter. Instead of starting another one, just execute the worker " +
                            "immediately");
            worker.run();
            return;
        }

        worker.execute();

        // Wait for a little bit (millisBeforeDialog), then if the worker is still alive, show the dialog
        // When the worker finishes, a propertyChange event will cause the dialog to disappear.
        final long sleepUntil = System.currentTimeMillis() + millisBeforeDialog;
        // Polls every 30 ms until the delay passes or the worker finishes. With the default 500
        // ms, a worker that ends within about half a second never shows the dialog.
        while (System.currentTimeMillis() < sleepUntil && !worker.isDone() && !worker.isCancelled())
        {
            try
            {
                Thread.sleep(30);
            }
            catch (InterruptedException e)
            {
                throw new CanceledException();
            }
        }

        // A non-determinate progress bar is switched to indeterminate mode so the user sees activity.
        if ((!worker.isDone() && !worker.isCancelled()))
        {
            if (!determinate && progressBar != null) {
                progressBar.setIndeterminate(true);
            }
            // The dialog is modal, so this call blocks on the event thread until the DONE listener
            // hides it or the user closes it. Both run on the event thread, so DONE cannot be
            // handled between the check above and this call.
            dialog.setVisible(true);
        }
        else
        {
            // Don't bother showing the dialog, if the user doesn't see the dialog, we just exit.
            dialog.dispose();
        }

        // If the dialog was closed while the worker is still running, the user cancelled it.
        if (!worker.isDone() && worker.cancel(true)) {
            throw new CanceledException();
        }
    }

}
