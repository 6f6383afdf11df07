package com.queue.dialogs;

import android.app.Activity;
import android.app.Dialog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Provides a queueing service for items of the <code>DialogRequest</code> class.
 *
 * By default, the dialog will only proceed to the next dialog if it is accepted
 * by the user. You can actively change this behaviour to allow the next dialog
 * to be proceeded by all ways the current dialog will be closed or not allow to show
 * the next one if the dialog was not accepted (default).
 */
public class DialogQueue {
    /**
     * Callbacks for each dialog's outcome and for the end of the queue.
     */
    public interface QueueListener {
        /**
         * Called when a dialog returned a result.
         *
         * @param request <code>DialogRequest</code> to which the dialog belongs
         * @param accept Whether the dialog was accepted or not
         */
        void onDialogResult(DialogRequest request, boolean accept);

        /**
         * Called when a dialog ends without acceptance while nextOnFinish is false. The queue then
         * does not advance.
         */
        void onDialogCancelled(DialogRequest request);

        /**
         * The queue has finished all dialogs and there are no more dialogs left.
         */
        void onQueueEmpty();
    }

    /**
     * FIFO. remove() throwing on an empty queue is how showNext detects the end.
     */
    private final Queue<DialogRequest> queue;
    private final Activity activity;
    // always null: the constructor requires an activity
    private final Dialog fallbackDialog;
    QueueListener listener;
    /**
     * Both flags default to false. In that case a dismiss is ignored and an unaccepted finish
     * reports cancelled and stops the queue.
     */
    boolean nextOnDismiss;
    boolean nextOnFinish;
    private QueuedDialog currentDialog;
    /**
     * @see QueuedDialog.QueuedDialogListener
     */
    private final QueuedDialog.QueuedDialogListener dialogListener = new QueuedDialog.QueuedDialogListener() {
        @Override
        public void onDialogAccepted(QueuedDialog dialog) {
            super.onDialogAccepted(dialog);
            // The result is reported before showNext(), so the listener hears it before the next
            // dialog or onQueueEmpty.
            if (listener != null) listener.onDialogResult(dialog.request, true);
            showNext();
        }

        @Override
        public void onDialogDismissed(QueuedDialog dialog) {
            // A dismiss is routed through onDialogFinished, which still decides on nextOnFinish
            // whether to advance.
            if(nextOnDismiss) onDialogFinished(dialog);
        }

        @Override
        public void onDialogFinished(QueuedDialog dialog) {
            super.onDialogFinished(dialog);
            if(nextOnFinish){
                if (listener != null) listener.onDialogResult(dialog.request, false);
                showNext();
            }else{
                if(listener != null) listener.onDialogCancelled(dialog.request);
            }
        }
    };
    /**
     * Set once by start() and never cleared, so start() calls showNext() at most once per queue.
     */
    private boolean running;

    /**
     * Creates a new DialogQueue for dialogs used in the activity passed as the parameter.
     *
     * <code><pre>
     * // in your activity
     * DialogQueue queue = new DialogQueue(this);
     * queue.add(...);
     * </pre></code>
     *
     * @param activity the activity from which you want to show the dialog
     * @throws IllegalArgumentException if the activity is null
     */
    public DialogQueue(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity is null");
        }
        this.activity = activity;
        fallbackDialog = null;
        this.queue = new LinkedList<>();
    }

    /**
     * Adds one or more dialog requests to the dialog queue.
     * If the queue is already running, these dialogs will be added to the end of the queue.
     * If this dialog is the first item, you must call {@link #start()} before they will be displayed.
     *
     * @see #start()
     */
    public DialogQueue add(DialogRequest... requests) {
        // Appended in argument order, after anything already queued.
        Collections.addAll(queue, requests);
        return this;
    }

    public DialogQueue setListener(QueueListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Starts the queue. If the queue is empty or was already started before, nothing happens.
     * The first dialog of the queue will be displayed and subsequent dialogs will be shown
     * in accepting the previous dialogs.
     */
    public void start() {
        // The empty check comes before running is set, so start() on an empty queue can be called
        // again after add().
        if (queue.isEmpty()) {
            return;
        }
        if (running) {
            return;
        }
        running = true;
        showNext();
    }

    /**
     * Pull the next dialog request from the queue and display it.
     */
    void showNext() {
        try {
            // Throws NoSuchElementException when nothing is left, and that is caught below as the
            // end of the queue. onQueueEmpty fires each time this happens.
            DialogRequest request = queue.remove();
            if (activity != null) {
                // display dialog tied to the activity
                currentDialog = QueuedDialog.show(activity, request, dialogListener);
            } else {
                // display dialog directly on top of the single dialog
                currentDialog = QueuedDialog.show(fallbackDialog, request, dialogListener);
            }
        } catch (NoSuchElementException e) {
            if (listener != null) {
                listener.onQueueEmpty();
            }
        }
    }
}
