/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk.geopoint;

/** A place of a context, with its distance in metres from the position it was asked from (-1: none). */
public class VDARGPSPoint {
    private final double lat, lon;
    private final String label, contextID;
    private final float distanceFromCurrentPos;

    public VDARGPSPoint(double lat, double lon, String label, String contextID, float distanceFromCurrentPos) {
        this.lat = lat;
        this.lon = lon;
        this.label = label;
        this.contextID = contextID;
        this.distanceFromCurrentPos = distanceFromCurrentPos;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getLabel() {
        return label;
    }

    public String getContextID() {
        return contextID;
    }

    public float getDistanceFromCurrentPos() {
        return distanceFromCurrentPos;
    }
}
