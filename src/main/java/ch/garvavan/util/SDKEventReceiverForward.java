/*
 * Declares a subtype of the SDK's controller event receiver and adds no members of its own.
 */
package ch.garvavan.util;

import com.ixtanix.android.vdarsdk.VDARSDKControllerEventReceiver;

public interface SDKEventReceiverForward extends VDARSDKControllerEventReceiver {
}
