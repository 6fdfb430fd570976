/*
 * Keeps one process-wide location tracker that feeds the device position to the PixLive SDK's
 * nearby list. init creates the singleton only once fine-location permission is granted, and the
 * constructor builds a Google Play services client and checks whether device settings allow
 * high-accuracy updates. After the client connects, the cached last fix and then a stream of
 * updates write the shared latitude and longitude fields, refresh the SDK's nearby list and notify
 * the static listener. The static lifecycle methods, present and getCurrentLocation dereference
 * the singleton without checking it, so init must have created it first.
 */
package ch.garvavan.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.garvavan.model.LocationConfigListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.geopoint.GeoPointManager;
import com.ixtanix.android.vdarsdk.geopoint.VDARGPSPoint;

import java.util.List;

public class LocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Stored as float, so near 46 degrees the step between representable values is about 4e-6
     * degrees; -1 in both fields means no fix has been read yet, which getCurrentLocation tests.
     */
    private float mLongitude = -1;
    private float mLatitude = -1;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Request code given to startResolutionForResult, so the settings dialog's result reaches the
     * activity under this value.
     */
    static final int REQUEST_LOCATION = 10;
    private static final int REQUEST_LOCATION_PERMISSION = 95;
    private static LocationHandler mLocationHandler;
    /**
     * Set only by onLocationChanged; while it is false, present first falls back to the cached
     * last fix.
     */
    private boolean locationUpdated = false;
    /**
     * Static and shared by whichever handler exists; only the two-argument init sets it, and
     * nothing clears it.
     */
    private static LocationConfigListener listener;

    private LocationHandler(Context context) {
        // The cast throws ClassCastException for a non-Activity context; the activity is needed to
        // show the settings resolution dialog.
        final Activity activity = (Activity) context;
        // init only calls this constructor after the same check succeeds, so on that path the
        // client is always built.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
            }
        }

        // Asks for an update every 2000 ms, accepts them as often as every 1000 ms when other
        // requesters produce them, and prefers high accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // The settings check is asynchronous, so its callback can run after the constructor has
        // returned.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED is handled, by showing the system dialog that lets the
                // user change settings; success and other codes fall through with no action.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(activity, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // ignore...
                        }

                        break;
                }
            }
        });
    }

    /**
     * Without permission this only asks for it and returns with no handler, so a later init call
     * after the grant is what creates one.
     */
    public static void init(Activity activity) {


        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        } else {
            // Repeated calls keep the first handler and the activity it was built with.
            if (mLocationHandler == null) {
                mLocationHandler = new LocationHandler(activity);
            }
        }
    }

    public static void init(Activity activity, LocationConfigListener configListener) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        } else {
            if (mLocationHandler == null) {
                mLocationHandler = new LocationHandler(activity);
            }
        }
        // Set on both branches, so the listener is stored even while permission is missing and no
        // handler exists yet.
        listener = configListener;
    }

    // scan for the given delay in milliseconds, then stop the client and refresh the nearby list
    public static void scan(int delayMillis) {
        // Example: scan(5000) connects now and, 5000 ms later, disconnects and refreshes the
        // nearby list with whatever coordinates arrived meanwhile, or -1 and -1 if none did.
        if(isInitialized()) {
            onStart();
            // new Handler() binds to the calling thread's Looper, so scan must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    if(isInitialized()) {
                        onStop();
                        VDARSDKController.getInstance().refreshNearbyList(mLocationHandler.mLatitude, mLocationHandler.mLongitude);
                    }
                }

            }, delayMillis);
        }
    }

    /**
     * Returns null before init has created a handler.
     */
    public static List<VDARGPSPoint> getPoints() {
        if(mLocationHandler != null) {
            return GeoPointManager.getNearbyGPSPoints(mLocationHandler.mLatitude,mLocationHandler.mLongitude);
        }
        return null;
    }

    public static void present() {
        // No live update has arrived, so the cached fix is read first; if that is also null, the
        // list is presented at -1, -1.
        if(!mLocationHandler.locationUpdated){
            mLocationHandler.getLastLocation();
        }
        VDARSDKController.getInstance().presentNearbyList(mLocationHandler.mLatitude, mLocationHandler.mLongitude);
    }

    public static boolean isInitialized() {
        if(mLocationHandler == null) {
          return false;
        }
        return true;
    }

    /**
     * When the client has no cached fix, nothing changes: coordinates, nearby list and listener
     * are left as they were.
     */
    private void getLastLocation() {
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (mLastLocation != null) {
            mLocationHandler.mLatitude = (float)mLastLocation.getLatitude();
            mLocationHandler.mLongitude = (float)mLastLocation.getLongitude();
            VDARSDKController.getInstance().refreshNearbyList(mLocationHandler.mLatitude, mLocationHandler.mLongitude);
            if (listener != null) {
                listener.locationChanged(mLastLocation);
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs once connect succeeds: the cached fix fills the nearby list at once, then this
        // handler subscribes to periodic updates.
        getLastLocation();
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mLocationHandler.mGoogleApiClient, mLocationHandler.mLocationRequest, mLocationHandler);
    }

    public static void onStart() {
        mLocationHandler.mGoogleApiClient.connect();
    }

    public static void onStop() {
        mLocationHandler.mGoogleApiClient.disconnect();
    }

    /**
     * Stops updates but keeps the client connected, so onResume can restart them.
     */
    public static void onPause() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mLocationHandler.mGoogleApiClient, mLocationHandler);
    }

    public static void onResume() {
        // Before connection the subscription is left to onConnected, which requests updates
        // itself.
        if(mLocationHandler.mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mLocationHandler.mGoogleApiClient, mLocationHandler.mLocationRequest, mLocationHandler);
        }
    }

    /**
     * Refreshes from the cached fix first, then returns null only while both coordinates still
     * hold the -1 marker.
     */
    public static LatLng getCurrentLocation() {
        mLocationHandler.getLastLocation();
        if(mLocationHandler.mLatitude == -1 && mLocationHandler.mLongitude == -1) {
            return null;
        }
        return new LatLng(mLocationHandler.mLatitude, mLocationHandler.mLongitude);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Marks that a live update arrived, so present stops falling back to the cached fix.
        mLocationHandler.locationUpdated = true;
        mLocationHandler.mLongitude = (float)location.getLongitude();
        mLocationHandler.mLatitude = (float)location.getLatitude();

        VDARSDKController.getInstance().refreshNearbyList(mLocationHandler.mLatitude, mLocationHandler.mLongitude);
        if (listener != null) {
            listener.locationChanged(location);
        }
    }
}
