/*
 * A base class for background jobs: subclasses put their work in startWork and may reach the
 * activity only between onResumeActivity and onPauseActivity, checking it for null otherwise.
 */
package com.quadavia.Controllers;

import com.quadavia.FlexActivity;

/**
 * A background job that outlives activity instances: FlexActivity keeps one at a time and
 * attaches it to whichever FlexActivity resumes. activity is set only while it is attached.
 */
public class WorkerController {
    public FlexActivity activity = null;

    public void onResumeActivity(FlexActivity flexActivity) {
        activity = flexActivity;
    }

    public void onPauseActivity() {
        activity = null;
    }

    public void startWork() {
    }
}
