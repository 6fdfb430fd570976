/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

/** An event receiver that implements this is told of each position given to the SDK. */
public interface VDARLocalizationManagerEventReceiver {
    void onLocalizationUpdate(float lat, float lon, float accuracy);
}
