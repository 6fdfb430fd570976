/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk.geopoint;

import android.location.Location;

import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.util.ArrayList;
import java.util.List;

public class GeoPointManager {

    /** The GPS points of the synced contexts, nearest first. */
    public static List<VDARGPSPoint> getNearbyGPSPoints(float lat, float lon) {
        List<VDARGPSPoint> points = new ArrayList<>();
        for (VDARContext context : VDARSDKController.getInstance().syncedContexts.values()) {
            for (VDARGPSPoint point : context.gpsPoints) {
                float[] distance = new float[1];
                Location.distanceBetween(lat, lon, point.getLat(), point.getLon(), distance);
                points.add(new VDARGPSPoint(point.getLat(), point.getLon(), point.getLabel(), context.getRemoteID(), distance[0]));
            }
        }
        points.sort((a, b) -> Float.compare(a.getDistanceFromCurrentPos(), b.getDistanceFromCurrentPos()));
        return points;
    }
}
