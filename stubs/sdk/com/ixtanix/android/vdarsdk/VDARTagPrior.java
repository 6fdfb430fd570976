/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

/** Matches the contexts that carry the tag. */
public class VDARTagPrior extends VDARPrior {
    private final String tag;

    public VDARTagPrior(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
