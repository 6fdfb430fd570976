/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

import java.util.ArrayList;

/** Matches the contexts that all of its priors match. */
public class VDARIntersectionPrior extends VDARPrior {
    ArrayList<VDARPrior> priors = new ArrayList<>();

    public void setPriors(ArrayList<VDARPrior> priors) {
        this.priors = priors;
    }
}
