/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

/** A code (QR code) the camera recognised. */
public class VDARCode {
    private final String codeData;
    private final boolean specialCode;

    public VDARCode(String codeData, boolean specialCode) {
        this.codeData = codeData;
        this.specialCode = specialCode;
    }

    public boolean isSpecialCode() {
        return specialCode;
    }

    public String getCodeData() {
        return codeData;
    }

    @Override
    public String toString() {
        return codeData;
    }
}
