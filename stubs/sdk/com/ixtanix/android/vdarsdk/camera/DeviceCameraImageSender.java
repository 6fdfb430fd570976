/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk.camera;

import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.io.IOException;

/** Hands the camera's frames to a controller; with none, recognition pauses. No camera runs here. */
public class DeviceCameraImageSender {
    private VDARSDKController controller;

    public DeviceCameraImageSender() throws IOException {
    }

    public void setSDKController(VDARSDKController controller) {
        this.controller = controller;
    }
}
