/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

/** A condition a context must meet to be synchronised. */
public abstract class VDARPrior {
}
