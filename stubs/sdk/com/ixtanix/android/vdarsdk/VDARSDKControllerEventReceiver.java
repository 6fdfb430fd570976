/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

import java.util.ArrayList;

/** What the engine reports while the camera runs. */
public interface VDARSDKControllerEventReceiver {
    void onCodesRecognized(ArrayList<VDARCode> codes);

    void onFatalError(String errorMessage);

    void onPresentAnnotations();

    void onAnnotationsHidden();

    void onTrackingStarted(int nbSuccessfulLoadings, int nbFailingLoadings);

    void onEnterContext(VDARContext context);

    void onExitContext(VDARContext context);

    void onRequireSynchronization(ArrayList<VDARPrior> priors);
}
