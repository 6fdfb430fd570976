/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

public interface VDARRemoteControllerListener {
    /** progress runs from 0 to 100. */
    void onSyncProgress(VDARRemoteController sender, float progress, boolean isStartingContextDownload, String message);
}
