/*
 * Wraps an SDK context for display in a location list, together with a label and a distance from
 * the current position. Built from a context, it takes the context's name as the label and leaves
 * the distance unknown. Built from a GPS point, it takes the point's label and distance and looks
 * up the context by the point's ID.
 */
package ch.garvavan.model;

import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.geopoint.VDARGPSPoint;

public class LocationItem {

    private VDARContext context;
    public String imgThumbPath;
    public String imgCouponPath;
    public String imgPreviewPath;
    /**
     * -1 marks a distance that was never set, which is the case when the item is built from a
     * context alone.
     */
    private float distanceFromCurrentPos = -1;
    private String label = null;


    public LocationItem(VDARContext context){
        this.context = context;
        label = context.getName();
    }

    public LocationItem(VDARGPSPoint point){
        distanceFromCurrentPos = point.getDistanceFromCurrentPos();
        label = point.getLabel();
        context = VDARSDKController.getInstance().getContext(point.getContextID());
    }

    public float getDistanceFromCurrentPos() {
        return distanceFromCurrentPos;
    }

    public void setDistanceFromCurrentPos(float distanceFromCurrentPos){
    	this.distanceFromCurrentPos = distanceFromCurrentPos;
    }

    public String getLabel(){
        return label;
    }

    /**
     * Returns the remote ID, not the local context ID that the GPS constructor uses for its
     * lookup.
     */
    public String getContextId(){
        return context.getRemoteID();
    }

    public VDARContext getContext() {
        return context;
    }
}
