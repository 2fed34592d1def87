/*
 * Gives worker controllers a common flow: do work on the network thread, then show results on the
 * main thread. While the work runs, a progress dialog shows lastMessage. The readyToDisplayResults
 * flag lets results that finished while the activity was paused be shown on the next resume.
 */
package com.quadavia.Controllers.Sharing;

import com.quadavia.Controllers.WorkerController;
import com.quadavia.FlexActivity;
import com.quadavia.R;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

import rx.functions.Action0;

abstract class FetchWorkerBase extends WorkerController {
    /**
     * Written by the worker thread as it makes progress, so a resumed activity can show the latest
     * message.
     */
    String lastMessage;
    /**
     * Subclasses set this in displayResults; onResumeActivity then shows results again instead of
     * the progress dialog.
     */
    boolean readyToDisplayResults = false;

    @Override
    public void onResumeActivity(FlexActivity flexActivity) {
        super.onResumeActivity(flexActivity);
        if (readyToDisplayResults) {
            displayResults();
        }
        else {
            activity.showProgressDialog(WishExploreApp.getApp().getString(R.string.please_wait),
                    lastMessage != null ? lastMessage : WishExploreApp.getApp().getString(R.string.analyzing_site));
        }
    }

    @Override
    public void startWork() {
        super.startWork();
        MyThreads.networkWorker.schedule(new Action0() {
            @Override
            public void call() {
                doWorkInThread();
                // Results are always shown on the main thread, even when doWorkInThread fails and
                // handles its own exceptions.
                MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                    @Override
                    public void run_secure() throws Exception {
                        displayResults();
                    }
                });
            }
        });
    }

    @Override
    public void onPauseActivity() {
        // The dialog is hidden before pausing, and onResumeActivity shows it again if the work is
        // still running.
        activity.hideProgressDialog();
        super.onPauseActivity();
    }

    abstract void doWorkInThread();
    abstract void displayResults();
}
