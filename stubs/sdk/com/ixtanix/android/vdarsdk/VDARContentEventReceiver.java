/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

/** Events sent by the AR content that is shown. */
public interface VDARContentEventReceiver {
    void onReceiveContentEvent(String eventName, String id);

    void onSaveCoupon(String message);
}
