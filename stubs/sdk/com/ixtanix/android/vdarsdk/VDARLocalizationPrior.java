/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

/** A position with its accuracy in metres. */
public class VDARLocalizationPrior extends VDARPrior {
    final float lat, lon, accuracy;

    public VDARLocalizationPrior(float lat, float lon, float accuracy) {
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
    }
}
