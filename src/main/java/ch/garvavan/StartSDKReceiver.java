/*
 * Starts the PixLive SDK from the application context through LaunchActivity whenever this
 * receiver gets a broadcast, unless VDARSDKController already has an instance.
 */
package ch.garvavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.garvavan.ui.LaunchActivity;

import com.ixtanix.android.vdarsdk.VDARSDKController;

public class StartSDKReceiver extends BroadcastReceiver{

    private static final String TAG = "StartSDKReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        VDARSDKController.log(Log.VERBOSE, TAG, "Starting PixLive SDK in background...");

        VDARSDKController controller = VDARSDKController.getInstance();
        // A null instance means the SDK is not running yet; otherwise the broadcast does nothing
        // beyond the log line.
        if(controller == null){
            LaunchActivity.startSDK(context.getApplicationContext());
        }
    }
}
