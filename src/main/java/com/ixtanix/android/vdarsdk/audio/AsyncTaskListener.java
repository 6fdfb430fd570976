package com.ixtanix.android.vdarsdk.audio;

/**
 * Told when a background task has finished.
 */
public interface AsyncTaskListener {
    void onTaskCompleted();
}
