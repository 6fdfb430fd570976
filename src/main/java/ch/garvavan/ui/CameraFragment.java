/*
 * Runs the AR camera screen. It hosts the SDK's annotation view over the camera and turns SDK
 * callbacks into dialogs, analytics events, channel subscriptions, coupon saves and a delayed
 * treasure-hunt page: recognized codes, entered and exited contexts, synchronization requests,
 * sync progress and content events. The couponOpen flag is shared by these callbacks and their
 * dialogs. Setting it makes later QR codes, sync requests and exits leave the screen alone until a
 * dialog button or annotation callback clears it. onResume registers the fragment with the SDK
 * controllers and the host activity, and onPause removes those registrations. Location and storage
 * actions check runtime permissions first and continue through onRequestPermissionsResult or
 * through static flags on LaunchActivity read in onResume.
 */
package ch.garvavan.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.garvavan.R;
import ch.garvavan.gps.LocationHandler;
import ch.garvavan.model.LocationConfigListener;
import ch.garvavan.model.TreasureHunt;
import ch.garvavan.model.VoucherDto;
import ch.garvavan.service.plm_api.ServiceBuilder;
import ch.garvavan.service.plm_api.VoucherService;
import ch.garvavan.util.BasicWebView;
import ch.garvavan.util.HistorySingleton;
import ch.garvavan.util.SDKEventReceiverForward;
import ch.garvavan.util.SyncUtil;
import ch.garvavan.util.TreasureHunterSingleton;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.ixtanix.android.vdarsdk.VDARAnnotationView;
import com.ixtanix.android.vdarsdk.VDARCode;
import com.ixtanix.android.vdarsdk.VDARContentEventReceiver;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARPrior;
import com.ixtanix.android.vdarsdk.VDARRemoteController;
import com.ixtanix.android.vdarsdk.VDARRemoteControllerListener;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.VDARTagPrior;
import com.ixtanix.android.vdarsdk.camera.DeviceCameraImageSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the SDK's code, context, progress and content-event callbacks. It is also the Observer
 * notified after a screenshot is captured, the treasure-hunt web view's listener and the location
 * config listener. The host must be a LaunchActivity that also implements ActivityNeededListener,
 * because onAttach and onCreateView cast to both.
 */
public class CameraFragment extends Fragment implements SDKEventReceiverForward, Observer, OnCheckedChangeListener, VDARRemoteControllerListener, VDARContentEventReceiver, BasicWebView.BasicWebViewListener, LocationConfigListener {
    private static final String TAG = "ARActivity";

    private View mainView;

    //ui elements
    public TextView mTv;
    /**
     * Progress spinner and the percentage text mTv below it. onSyncProgress and toggleLoading show
     * and hide both together.
     */
    public ProgressBar mPr;
    private RelativeLayout rel;
    /**
     * Help text that calls the host's onHelpSelected when tapped. stopTimer hides it.
     */
    public TextView helpTV;

    private CameraManager mCameraManager;
    private String mCameraId;

    /**
     * Close control for a previewed history context. Its handler unloads all SDK content and
     * restores the idle camera state.
     */
    public RelativeLayout mClose;
    /**
     * Scan overlay image. It is shown while the scanner waits for something to recognize and
     * hidden while a context, dialog or sync is active.
     */
    public ImageView mScan;
    public ImageView mScreen;
    public ImageView mChannel;
    public ImageView mHistory;
    public ImageView mGps;

    /**
     * Bar shown while a context forwarded from the history is previewed. It is hidden again by
     * mClose, closeBasicWebView and onPause.
     */
    public View mCloseBar;

    @SuppressWarnings("deprecation")

    private Bitmap bMap;
    /**
     * Feeds camera frames to the SDK controller. It is detached by setSDKController(null) while a
     * history preview or treasure-hunt page is visible and reattached when that view is closed.
     */
    public DeviceCameraImageSender imageSender = null;
    public VDARAnnotationView annotationView = null;
    private FrameLayout frl;
    private LinearLayout subl;
    private VDARContext couponModel;
    private SurfaceView surf;
    private Button close;
    private BasicWebView mTreasureHuntWebView;

    /**
     * Last context reported by onEnterContext. sendClickEvent reads it for analytics and drops
     * events while it is still null.
     */
    private VDARContext lastScannedContext;

    /**
     * Guard for modal flows. While true, showQRCodeAlert and onRequireSynchronization ignore new
     * input, onExitContext leaves the overlay hidden, and onSyncProgress neither shows the
     * percentage nor restores the overlay.
     */
    public boolean couponOpen = false;
    /**
     * Tag taken from the last pixliveplayer QR code. It is kept in a field so the dialog runnables
     * can read it, and the next such code overwrites it.
     */
    String channel="";
    /**
     * True from the first onSyncProgress call below 100 until progress reaches 100.
     * onAnnotationsHidden and onPresentAnnotations use it to choose between the spinner and the
     * scan overlay.
     */
    public boolean syncInProgress = false;

    /**
     * Host activity, set in onAttach. It serves help, channel and history navigation and the
     * pending history id.
     */
    ActivityNeededListener mCallback;

    /**
     * Stopped in onDestroy when it is an AnimationDrawable.
     */
    private Drawable overlayDrawable = null;

    private Timer lastIdTimer;
    private String lastContextId = "";

    /**
     * Container passed to onCreateView. Its context is used to build the views created in code.
     */
    private ViewGroup mcontainer;
    /**
     * Pending treasure-hunt timer from checkForTreasureHunts. stopTimer cancels it, so the page is
     * not opened.
     */
    private Timer timer;

    /**
     * Host cast in onCreateView. It gives access to the channel priors list, findPrior and
     * synchronize.
     */
    LaunchActivity activity;

    /**
     * Callbacks the host must provide. checkHistoryForward returns a context id to preview when
     * the camera resumes, or null when there is none.
     */
    public interface ActivityNeededListener {
        public void onHelpSelected();
        public void onChannelButtonClick();
        public void onHistoryButtonClick();
        public String checkHistoryForward();
    }

    /**
     * Fails fast with a message naming the activity when the host does not implement
     * ActivityNeededListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (ActivityNeededListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActivityNeededListener");
        }
    }

    /**
     * Builds the camera UI and wires every click handler. It returns the RelativeLayout rel found
     * inside the inflated layout rather than the inflated root itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to attach the view, so no UI is created.
        if (container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_camera, container, false);
        getActivity().setTheme(R.style.CameraTheme);
        mcontainer = container;

        // Any host other than LaunchActivity throws ClassCastException here.
        activity = (LaunchActivity) getActivity();

        frl = rootView.findViewById(R.id.frl);
        rel = rootView.findViewById(R.id.rel);

        // Hidden until onResume decides whether the scanner is idle.
        mScan = rootView.findViewById(R.id.overlay);
        mScan.setVisibility(View.GONE);

        mPr = rootView.findViewById(R.id.progressBar1);
        mTv = rootView.findViewById(R.id.progresstv);
        mTv.setBackgroundColor(Color.TRANSPARENT);
        // Progress stays hidden until a sync reports progress.
        mPr.setVisibility(View.INVISIBLE);
        mTv.setVisibility(View.INVISIBLE);

        helpTV = rootView.findViewById(R.id.helpTV);
        helpTV.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mCallback.onHelpSelected();
            }
        });
        helpTV.setBackgroundColor(Color.TRANSPARENT);
        helpTV.setVisibility(View.INVISIBLE);

        mScreen = rootView.findViewById(R.id.screen);
        mScreen.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveScreenshot();
            }
        });
        mChannel = rootView.findViewById(R.id.channel);
        mChannel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mCallback.onChannelButtonClick();
            }
        });
        mHistory = rootView.findViewById(R.id.history);
        mHistory.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mCallback.onHistoryButtonClick();
            }
        });
        // Uses FINE_LOCATION_PERMITTED, the code onRequestPermissionsResult checks. When
        // permission is already held, the overlay is shown directly.
        mGps = rootView.findViewById(R.id.gps);
        mGps.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LaunchActivity.FINE_LOCATION_PERMITTED);
                } else {
                    LocationHandler.init(getActivity());
                    displayGPSOverlay();
                }
            }
        });


        // imageSender stays null if the camera sender cannot be created. Every use checks for
        // that.
        try {
            imageSender = new DeviceCameraImageSender();
        } catch(IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // The view is built with the container's context and added to frl.
        // setZOrderMediaOverlay(true) layers its surface above other surfaces in the window while
        // keeping it below the window's normal views.
        annotationView = new VDARAnnotationView(this.mcontainer.getContext());
        // Dark screen mode starts off. onResume shows the scan overlay only when it is off, a QR
        // channel subscription turns it on, and onSyncProgress turns it off again.
        annotationView.setDarkScreenMode(false);
        annotationView.setZOrderMediaOverlay(true);
        annotationView.setAnimationSpeed(1.0f);

        frl.addView(annotationView);

        // On devices with a camera flash, a ToggleButton is configured with this fragment as its
        // checked-change listener. The CameraManager is obtained only on API 23 and later and
        // otherwise stays null.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            }
            ToggleButton toggle = new ToggleButton(mcontainer.getContext());
            toggle.setBackgroundResource(R.drawable.toggleback);
            toggle.setText(null);
            toggle.setTextOn(null);
            toggle.setTextOff(null);
            toggle.setHeight(30);
            toggle.setWidth(30);
            toggle.setOnCheckedChangeListener(this);
        }

        // Button built in code and hidden at first. Each dialog's dismiss path hides it again, and
        // tapping it hides itself and the scan overlay.
        close = new Button(mcontainer.getContext());
        close.setBackgroundResource(R.drawable.close);
        close.setVisibility(View.GONE);
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                close.setVisibility(View.GONE);
                mScan.setVisibility(View.GONE);

            }
        });
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setLayoutParams(buttonLayoutParams);

        // Unloads all SDK content, hides the close bar and the web view, blanks the page,
        // reattaches the image sender and restores the history button. The GPS button comes back
        // only while shouldShowGps is set.
        mClose = rootView.findViewById(R.id.preview_close);
        mClose.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VDARSDKController.getInstance().unloadAll();
                // mCloseBar is assigned further down this method. The handler only runs after
                // onCreateView has returned, so the field is set by then.
                mCloseBar.setVisibility(View.GONE);
                if (imageSender != null) imageSender.setSDKController(VDARSDKController.getInstance());
                mTreasureHuntWebView.setVisibility(View.GONE);
                mTreasureHuntWebView.loadUrl("about:blank");
                mHistory.setVisibility(View.VISIBLE);
                if (LaunchActivity.shouldShowGps) {
                    mGps.setVisibility(View.VISIBLE);
                }
            }
        });

        mCloseBar = rootView.findViewById(R.id.close_bar);

        mTreasureHuntWebView = rootView.findViewById(R.id.hunt_webview);
        // Registers this fragment as the web view's listener, so closeBasicWebView is called when
        // the page asks to close.
        mTreasureHuntWebView.setup((LaunchActivity) getActivity(), this);

        return rel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The overlay image is set once the view exists. Its visibility is still controlled
        // elsewhere.
        mScan.setImageResource(R.drawable.cam_overlay);
    }

    /**
     * An asset URI is served from the APK's assets and anything else goes through the content
     * resolver. For example, the path /android_asset/img/a.png becomes asset name img/a.png. The
     * replace call removes every occurrence of /android_asset/, not just the leading one.
     */
    private InputStream openStream(Context context, Uri imageUri) throws IOException {
        if (imageUri != null && imageUri.getScheme() != null && imageUri.getScheme().equals("file") && imageUri.getPath().startsWith("/android_asset/")) {
            String assetName = imageUri.getPath().replace("/android_asset/", "");
            return context.getAssets().open(assetName);
        } else {
            return context.getContentResolver().openInputStream(imageUri);
        }
    }

    /**
     * Storage permission is requested with WRITE_STORAGE_PERMITTED when missing. The screenshot
     * always goes to the same file, replacing the previous one, and this fragment is the observer
     * notified afterwards.
     */
    private void saveScreenshot() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, LaunchActivity.WRITE_STORAGE_PERMITTED);
        } else {
            // update() rebuilds this same path when it shares the image, so the directory and file
            // name must change in both places together.
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Screenshots");
            File screenshotFile = new File(directory, "alive_ar.jpeg");
            annotationView.captureScreenshot(screenshotFile.getAbsolutePath(), this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the location request is handled here. The storage request is retried from
        // onResume through LaunchActivity.storagePermissionJustGranted.
        if (requestCode == LaunchActivity.FINE_LOCATION_PERMITTED) {
            // Granted: starts the location handler and runs the GPS overlay, the same path the
            // button takes when permission is already held.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationHandler.init(getActivity());
                displayGPSOverlay();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                LaunchActivity.shouldShowGps = false;
                mGps.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Registers with the SDK controllers and the host first, and then handles pending returns in
     * order: from location settings, from a location permission grant, from a storage permission
     * grant, and from the history screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        VDARSDKController.getInstance().setActivity(activity);
        annotationView.onResume();
        VDARRemoteController.getInstance().addProgressListener(this);
        VDARSDKController.getInstance().registerContentEventReceiver(this);
        // The scan overlay appears only when dark screen mode is off, which it is not while a QR
        // channel subscription is syncing.
        if(!annotationView.getDarkScreenMode()){
            mScan.setVisibility(View.VISIBLE);
            startTimer();
        }
        if(imageSender != null) {
            imageSender.setSDKController(VDARSDKController.getInstance());
        }
        close.setVisibility(View.GONE);

        // Keeps the display on while the camera is visible. onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ((LaunchActivity) getActivity()).setCamFrag(this);

        // Set by displayGPSOverlay when location was off. If location is now on, the flag is
        // cleared and the overlay retried. If it is still off, the flag stays, so the next resume
        // checks again.
        if (justForwardedToSettings)
        {
            try {
                if (Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
                    justForwardedToSettings = false;
                    LocationHandler.init(getActivity());
                    displayGPSOverlay();
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        }
        // location permission was just granted
        if (LaunchActivity.locationPermJustGranted) {
            LaunchActivity.locationPermJustGranted = false;
            // The flag only means a grant was reported, so the actual permission is checked again
            // before location is used.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LaunchActivity.FINE_LOCATION_PERMITTED);
            } else {
                LocationHandler.init(getActivity());
                displayGPSOverlay();
            }
        }

        // Same pattern for storage. saveScreenshot itself checks the permission once more before
        // capturing.
        if (LaunchActivity.storagePermissionJustGranted) {
            LaunchActivity.storagePermissionJustGranted = false;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, LaunchActivity.WRITE_STORAGE_PERMITTED);
            } else {
                saveScreenshot();
            }
        }

        /* check if coming from history fragment, if so forward to context */
        String contextId = mCallback.checkHistoryForward();
        // A non-null id previews that context with the same steps as presentHistoryForward.
        // forwardedFromHistory lets onSyncProgress restore the scan overlay at 100 percent even
        // while couponOpen is set.
        if (contextId != null)
        {
            VDARSDKController.getInstance().previewContext(contextId, null);
            mCloseBar.setVisibility(View.VISIBLE);
            mHistory.setVisibility(View.INVISIBLE);
            mGps.setVisibility(View.INVISIBLE);
            forwardedFromHistory = true;
            if (imageSender != null) imageSender.setSDKController(null);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.overlayDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) this.overlayDrawable).stop();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stopping the timer and pausing the annotation view happen only when the image sender
        // exists.
        if(imageSender != null) {
            stopTimer();
            annotationView.onPause();
        }
        mScan.setVisibility(View.GONE);
        helpTV.setVisibility(View.GONE);
        VDARRemoteController.getInstance().removeProgressListener(this);
        VDARSDKController.getInstance().unregisterContentEventReceiver(this);

        ((LaunchActivity) getActivity()).setCamFrag(null);
        // onResume sets it again when the camera comes back.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCloseBar.setVisibility(View.GONE);
        mTreasureHuntWebView.setVisibility(View.GONE);
        // Unloading all content, together with hiding the close bar and the web view, leaves
        // nothing previewed when the fragment comes back.
        VDARSDKController.getInstance().unloadAll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //ignore orientation change
    }


    /**
     * Only the first code in the list is handled, and special codes are ignored. The code data
     * goes to showQRCodeAlert on the UI thread.
     */
    @Override
    public void onCodesRecognized(ArrayList<VDARCode> codes) {
        Log.v(TAG,"Code recongized: "+codes);
        Log.v("test", "Code recongized: " + codes);
        final VDARCode code = codes.get(0);

        if (!code.isSpecialCode()) {
            final String data = code.getCodeData();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showQRCodeAlert(data);
                }
            });
        }
    }

    /**
     * Ignored while couponOpen is set. Otherwise it claims the flag and the scan overlay is
     * hidden. Data starting with pixliveplayer/ names a channel to subscribe to, and any other
     * data is searched for web links.
     */
    private void showQRCodeAlert(String data) {
        if (!couponOpen) {
            couponOpen = true;
            stopTimer();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mScan.setVisibility(View.GONE);
                }
            });
            if(data.startsWith("pixliveplayer/")) {
                // For example, pixliveplayer/news yields the channel news.
                channel = data.replaceFirst("pixliveplayer/", "");
                // A channel the activity already holds only gets an "already" notice, whose OK
                // button restores the scan state.
                if(activity.findPrior(channel)) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(getResources().getString(R.string.c_already));
                            b.setMessage(channel);
                            b.setCancelable(false);
                            b.setNegativeButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int whichButton) {
                                    CameraFragment.this.couponOpen = false;
                                    close.setVisibility(View.GONE);
                                    CameraFragment.this.mScan.setVisibility(View.VISIBLE);
                                    startTimer();
                                    dialog.dismiss();
                                }
                            });

                            final AlertDialog d = b.create();
                            d.setOwnerActivity(getActivity());

                            d.show();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(getResources().getString(R.string.c_recognized));
                            b.setMessage(channel + "\n"+getResources().getString(R.string.c_sync));
                            b.setCancelable(false);
                            // Subscribes by adding a tag prior and resynchronizing. Dark screen
                            // mode is turned on, and onSyncProgress turns it off again once the
                            // download starts or finishes.
                            b.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    CameraFragment.this.couponOpen = false;
                                    activity.priors.add(new VDARTagPrior(channel));
                                    activity.synchronize(activity.priors);
                                    CameraFragment.this.mScan.setVisibility(View.GONE);
                                    CameraFragment.this.annotationView.setDarkScreenMode(true);

                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Add Channel by QR-Code");
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag");
                                    bundle.putString("channel", channel);
                                    LaunchActivity.mFirebaseAnalytics.logEvent("add_qr_channel" , bundle);

                                }
                            });
                            b.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int whichButton) {
                                    CameraFragment.this.couponOpen = false;
                                    close.setVisibility(View.GONE);
                                    CameraFragment.this.mScan.setVisibility(View.VISIBLE);
                                    startTimer();
                                    dialog.dismiss();
                                }
                            });

                            final AlertDialog d = b.create();
                            d.setOwnerActivity(getActivity());

                            d.show();
                        }
                    });
                }
            } else {
                final ArrayList<String> urls = new ArrayList<>();
                Matcher m = Patterns.WEB_URL.matcher(data);
                while (m.find()) {
                    String url = m.group();
                    if (!url.startsWith("http")) {
                        url = "http://"+url;
                    }
                    urls.add(url);
                    Log.v(TAG, "url found: "+url);
                    Log.v("test", "url found: "+url);
                }
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(R.string.qr_code);
                b.setMessage(data);

                // The show button is offered only when at least one link was found, and it opens
                // only the first one.
                if (urls.size() > 0) {
                    b.setPositiveButton(R.string.qr_show, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            couponOpen = false;
                            dialog.dismiss();
                            try {
                                String url = urls.get(0);
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                            } catch(RuntimeException e) {
                                Log.e("test","Error while opening URL: "+Log.getStackTraceString(e));
                                Log.e(TAG,"Error while opening URL: "+ Log.getStackTraceString(e));
                            }
                        }
                    });
                }

                // Dismissing restores the idle scan state and clears couponOpen.
                b.setNegativeButton(R.string.qr_dismiss,new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        CameraFragment.this.couponOpen = false;
                        close.setVisibility(View.GONE);
                        CameraFragment.this.mScan.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                        startTimer();
                    }
                });
                final AlertDialog d = b.create();
                d.setOwnerActivity(getActivity());
                d.show();
            }
        }
    }
    @Override
    public void onTrackingStarted(final int trackingType, int trackingState) {
    }
    /**
     * Errors reported by the SDK are only logged.
     */
    public void onFatalError(String message) {
        Log.e(TAG, message);
    }
    /**
     * During a sync, toggleLoading(false) shows the spinner again. Otherwise the scan overlay
     * returns. couponOpen is cleared in both cases.
     */
    public void onAnnotationsHidden() {
        if (syncInProgress) {
            toggleLoading(false);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    close.setVisibility(View.GONE);
                    startTimer();
                    mScan.setVisibility(View.VISIBLE);
                }
            });
        }
        couponOpen = false;
    }
    /**
     * Sets couponOpen while annotations are shown, so new QR codes and sync prompts are ignored.
     * During a sync, toggleLoading(true) hides the spinner that would cover them.
     */
    public void onPresentAnnotations() {
        couponOpen = true;
        if (syncInProgress) {
            toggleLoading(true);
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mScan.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns without effect when the context is not part of a treasure hunt or no URL can be
     * built. Otherwise the hunt page opens 2000 ms later. The task runs on the Timer's background
     * thread, so the view work is posted to the UI thread, and the image sender is detached while
     * the page is shown.
     */
    private void checkForTreasureHunts (String contextId) {
        TreasureHunt th = TreasureHunterSingleton.foundInTreasureHunt(contextId);
        if (th == null) return;

        final URL url = TreasureHunterSingleton.buildUrlForTreasureHunt(th, contextId);
        if (url == null) return;

        /* open the treasure hunt page shortly after the scan */
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTreasureHuntWebView.loadUrl(url.toString());
                        mTreasureHuntWebView.setVisibility(View.VISIBLE);
                        if (imageSender != null) imageSender.setSDKController(null);
                    }
                });
            }
        }, 2000);
    }

    public void startTimer() {
    }

    /**
     * Cancels a pending treasure-hunt page and hides the help text. The hide is posted to helpTV,
     * so it runs on the UI thread whichever thread calls this.
     */
    public void stopTimer() {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        helpTV.post(new Runnable() {
            public void run() {
                helpTV.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The parameter means hide. For example, toggleLoading(true) hides the spinner and text, while
     * toggleLoading(false) shows them.
     */
    public void toggleLoading(boolean hide) {
        if (hide) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mPr.setVisibility(View.INVISIBLE);
                    mTv.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mPr.setVisibility(View.VISIBLE);
                    mTv.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Cancels any pending treasure-hunt timer before checkForTreasureHunts may schedule a new one,
     * so only the latest scanned context can open a page.
     */
    public void onEnterContext(VDARContext context) {
        this.lastScannedContext = context;

        stopTimer();

        /* Add history item: */
        if (SyncUtil.contains(context.getRemoteID())) {
            HistorySingleton.addItem(context);
        }

        checkForTreasureHunts(context.getRemoteID());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, context.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "scan");
        bundle.putString("context_id", context.getRemoteID());

        LaunchActivity.mFirebaseAnalytics.logEvent("context_scanned", bundle);

        Log.v(TAG, "VDARModel recognized: " + context);

        Log.v("test", "VDARModel recognized: " + context.getName());
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mScan.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Restores the scan overlay after a context is left, unless a dialog or annotation flow holds
     * couponOpen.
     */
    public void onExitContext(VDARContext context) {
        if (!couponOpen) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    close.setVisibility(View.GONE);
                    mScan.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     * Requests that arrive while couponOpen is set are dropped, not queued. For example, with
     * priors for tags a and b where a is already held, one dialog is shown for b and couponOpen
     * stays true.
     */
    public void onRequireSynchronization(ArrayList<VDARPrior> priors) {

        if (!couponOpen) {
            couponOpen = true;
            stopTimer();
            // Every prior is cast to VDARTagPrior, so any other prior type throws
            // ClassCastException. Analytics are logged for every tag. A dialog is offered only for
            // tags the activity does not already hold; without one, couponOpen is cleared again.
            boolean offered = false;
            for(VDARPrior prior: priors) {
                VDARTagPrior tagPrior = (VDARTagPrior) prior;
                final String channel = tagPrior.getTag();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Recognized tag by trigger");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag");
                bundle.putString("channel", channel);
                LaunchActivity.mFirebaseAnalytics.logEvent("tag_recoginzed",bundle);
                if(!activity.findPrior(channel)) {
                    offered = true;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(getResources().getString(R.string.c_recognized));
                            b.setMessage(channel+"\n"+getResources().getString(R.string.c_sync));
                            b.setCancelable(false);
                            // Adds the tag and resynchronizes with the full priors list. Unlike
                            // the QR path, dark screen mode and the scan overlay are left
                            // unchanged.
                            b.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    CameraFragment.this.couponOpen = false;
                                    activity.priors.add(new VDARTagPrior(channel));
                                    activity.synchronize(activity.priors);

                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Add Channel by QR-Code");
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag");
                                    bundle.putString("channel", channel);
                                    LaunchActivity.mFirebaseAnalytics.logEvent("add_qr_channel" , bundle);

                                }
                            });
                            b.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int whichButton) {
                                    CameraFragment.this.couponOpen = false;
                                    close.setVisibility(View.GONE);
                                    startTimer();
                                    dialog.dismiss();
                                }
                            });

                            final AlertDialog d = b.create();
                            d.setOwnerActivity(getActivity());
                            d.show();
                        }
                    });
                }
            }
            couponOpen = offered;
        }
    }
    /**
     * Called after captureScreenshot finishes. It ignores both arguments and offers the fixed
     * screenshot file through a share chooser as a file Uri.
     */
    public void update(Observable observable, Object data) {

        File imagePath = new File(Environment.getExternalStorageDirectory()+ "/Pictures/Screenshots/alive_ar.jpeg");
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(imagePath);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Screenshot teilen"));
    }
    /**
     * Only logs.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d("CameraFragment", "onCheckedChanged");
    }

    /**
     * Lets the host show the GPS overlay directly once it learns of a location grant.
     */
    public void locationPermissionJustGranted() {
        displayGPSOverlay();
    }

    /**
     * Set when displayGPSOverlay sends the user to location settings, and cleared by onResume once
     * location is on.
     */
    private boolean justForwardedToSettings = false;
    /**
     * Set when a history context is previewed. The next 100 percent sync progress clears it after
     * restoring the scan overlay.
     */
    private boolean forwardedFromHistory = false;

    /**
     * Values below 100 count as ongoing. For example, 42.6 is shown as 43% through Math.round,
     * unless couponOpen hides the text. Once a model download has started, dark screen mode is
     * turned off. At 100 or more, the spinner and sync flag are cleared, the GPS button returns if
     * allowed, and dark mode is turned off.
     */
    public void onSyncProgress(VDARRemoteController controller, float progress, boolean didModelStartDownload, String moduleName) {
        syncInProgress = true;
        mScan.setVisibility(View.GONE);
        mGps.setVisibility(View.GONE);
        if (progress < 100f) {
            Log.d(TAG,"progress < 100");
            if (!couponOpen) {
                Log.d(TAG,"progress < 100 copen");
                mPr.setVisibility(View.VISIBLE);
                mTv.setVisibility(View.VISIBLE);
                mTv.setText(Integer.toString(Math.round(progress))+"%");
            }
            if (didModelStartDownload) {
                Log.d(TAG,"progress < 100 ready");
                if(annotationView.getDarkScreenMode()){
                    annotationView.setDarkScreenMode(false);
                }
            }
        } else {
            Log.d(TAG,"progress >= 100");
            mPr.setVisibility(View.INVISIBLE);
            mTv.setVisibility(View.INVISIBLE);
            syncInProgress = false;
            if (LaunchActivity.shouldShowGps) {
                mGps.setVisibility(View.VISIBLE);
            }
            // Restores scanning when no dialog is open, or when the sync belonged to a history
            // preview.
            if (!couponOpen || forwardedFromHistory)
            {
                forwardedFromHistory = false;
                mScan.setVisibility(View.VISIBLE);
                startTimer();
            }
            if(annotationView.getDarkScreenMode()){
                annotationView.setDarkScreenMode(false);
            }
        }
    }

    /**
     * Logs a click against the last entered context, even after it was exited. Events before any
     * context are dropped.
     */
    public void sendClickEvent(String eventName) {
        if (lastScannedContext == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("eventName", eventName);
        bundle.putString("modelId", lastScannedContext.getRemoteID());
        bundle.putString("modelName", lastScannedContext.getName());

        LaunchActivity.mFirebaseAnalytics.logEvent("click" , bundle);
    }

    /**
     * Every content event is logged as a click. saveCoupon events also fetch the voucher for the
     * given id.
     */
    public void onReceiveContentEvent(String eventName, String id) {
        Log.d("onReceiveContentEvent", String.format("Eventname: %s | Scanned modelId: %s", eventName, id));
        sendClickEvent(eventName);
        if (eventName.equals("saveCoupon")) {
            getVoucher(id);
        }
    }

    /**
     * Writes the bitmap as PNG into imageDir/profile.jpg in the app's private storage. The quality
     * value 100 has no effect for PNG. It returns the directory path, not the file path, and does
     * so even when the write fails, because errors are only printed.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
        // private app directory "imageDir"
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Create imageDir
        File mypath=new File(directory,"profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

    /**
     * Reads test.jpg from the given directory. It returns null when the file is missing.
     */
    private Bitmap loadImageFromStorage(String path)
    {
        try {
            File f=new File(path, "test.jpg");
            Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f));
            return b;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If location mode is off, the location settings screen opens and onResume retries later.
     * Otherwise the location handler is started when initialized, points and nearby beacons are
     * requested, and the handler is stopped 5000 ms later. The no-argument Handler uses the
     * calling thread's Looper, so this must run on a looper thread such as the UI thread.
     */
    public void displayGPSOverlay() {
        try {
            if (Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                gpsOptionsIntent.putExtra("locationIntent" , true);
                startActivity(gpsOptionsIntent);
                justForwardedToSettings = true;
                return;
            }

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (LocationHandler.isInitialized()){
            LocationHandler.onStart();
        }
        LocationHandler.getPoints();

        VDARSDKController.getInstance().getNearbyBeacons();
        VDARSDKController.getInstance().getNearbyStatus();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LocationHandler.isInitialized()) {
                    LocationHandler.onStop();
                }
            }
        }, 5000);
    }

    public final static String getUriToDrawable(Context context,
                                                int drawableId) {

        Uri imageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getResources().getResourcePackageName(drawableId)
                + '/' + context.getResources().getResourceTypeName(drawableId)
                + '/' + context.getResources().getResourceEntryName(drawableId) );
        return imageUri.toString();
    }

    @Override
    public void locationChanged(Location location) {

    }

    /**
     * Called by the web view to close the treasure-hunt page. It unloads content, restores the
     * scan overlay and reattaches the image sender. The history and GPS buttons are left as they
     * are.
     */
    @Override
    public void closeBasicWebView() {
        mTreasureHuntWebView.setVisibility(View.GONE);
        mTreasureHuntWebView.loadUrl("about:blank");
        mCloseBar.setVisibility(View.GONE);
        mScan.setVisibility(View.VISIBLE);
        VDARSDKController.getInstance().unloadAll();
        if (imageSender != null) imageSender.setSDKController(VDARSDKController.getInstance());
    }


    /**
     * Same steps as the history forward in onResume, for callers that already have the id. A null
     * id does nothing.
     */
    public void presentHistoryForward (String contextId)
    {
        if (contextId != null) {
            VDARSDKController.getInstance().previewContext(contextId, null);
            mCloseBar.setVisibility(View.VISIBLE);
            mHistory.setVisibility(View.INVISIBLE);
            mGps.setVisibility(View.INVISIBLE);
            forwardedFromHistory = true;
            if (imageSender != null) imageSender.setSDKController(null);
        }
    }


    /**
     * Fetches the voucher asynchronously through Retrofit, whose callbacks run on the main thread
     * on Android. createCoupon's result picks between the saved dialog and the already-scanned
     * hint. A failed request is only logged and shows nothing.
     */
    private void getVoucher(String contextId)  {

        VoucherService api = ServiceBuilder.buildService(VoucherService.class);
        Call<VoucherDto> requestVoucher = api.getVoucher(contextId);
        requestVoucher.enqueue(new Callback<VoucherDto>() {
            @Override
            public void onResponse(Call<VoucherDto> call, Response<VoucherDto>response) {
                VoucherDto voucher = response.body();
                Log.d("getVoucher", String.format("Code: %d, Message %s", response.code(), response.message()));
                Gson gson = new Gson();
                String json = gson.toJson(voucher);
                Log.d("getVoucher", json);
                // The response body is logged as JSON and then handed to createCoupon, which
                // returns whether a new coupon was stored.
                Boolean saved = CouponFragment.createCoupon(voucher,getActivity());
                if (saved) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, voucher.getName());
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "coupon");
                    bundle.putString("context_id", voucher.getPublicID());
                    LaunchActivity.mFirebaseAnalytics.logEvent("coupon_saved" , bundle);
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(getResources().getString(R.string.couponsaved));
                    b.setMessage(getResources().getString(R.string.showcoupon));
                    b.setCancelable(false);
                    b.setPositiveButton(getResources().getString(R.string.show),new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            LaunchActivity activ = (LaunchActivity) getActivity();
                            CameraFragment.this.couponOpen = false;
                            // Switches the host to the coupons tab by that tab's label.
                            activ.onTabChanged(CameraFragment.this.getString(R.string.tab_coupons));
                        }
                    });
                    b.setNegativeButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            if (CameraFragment.this.subId == null) {
                                CameraFragment.this.couponOpen = false;
                                close.setVisibility(View.GONE);
                                CameraFragment.this.mScan.setVisibility(View.VISIBLE);
                            }
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog d = b.create();
                    d.setOwnerActivity(getActivity());
                    d.show();
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(getResources().getString(R.string.hint));
                    b.setMessage(getResources().getString(R.string.alreadyscanned));
                    b.setCancelable(false);
                    b.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            if (CameraFragment.this.subId == null) {
                                CameraFragment.this.couponOpen = false;
                                close.setVisibility(View.GONE);
                                CameraFragment.this.mScan.setVisibility(View.VISIBLE);
                            }
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog d = b.create();
                    d.setOwnerActivity(getActivity());
                    d.show();
                }
            }
            @Override
            public void onFailure(Call<VoucherDto> call, Throwable t) {

                Log.e("getVoucher Failure", t.toString());
            }
        });

    }

    /**
     * onSaveCoupon's locals shadow these names, so it does not set these fields. The dialogs
     * in getVoucher test subId before resetting the scan state.
     */
    private String subId;
    private String subTitle;
    private String subDescription;
    private String subType;
    private String subValidity;

    /**
     * Saves a coupon described by a content message. It parses the message, looks up the context
     * by its id, stores the coupon through CouponFragment.createCoupon and shows a saved or
     * already-scanned dialog. A message with fewer than six entries throws
     * ArrayIndexOutOfBoundsException, which is not caught here.
     */
    @Override
    public void onSaveCoupon(String message) {
        // The message arrives as a JSON-like array using single quotes, for example ['a','b'];
        // the parser accepts them, so an apostrophe inside a double-quoted entry stays text.
        ObjectMapper objectMapper = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
        String[] coupon;
        try {
            coupon = objectMapper.readValue(message, String[].class);
            // Expects at least six strings, in this order: contextId, subId, subTitle, subValidity
            // (yyyy-MM-dd), subPush, subDescription.
            String contextId = coupon[0];
            String subId = coupon[1];
            String subTitle = coupon[2];
            String subValidity = coupon[3];
            String subPush = coupon[4];
            String subDescription = coupon[5];

            VDARContext context = VDARSDKController.getInstance().getContext(contextId);
            Boolean saved = CouponFragment.createCoupon(context, getActivity(), subId, subTitle, subDescription, subPush, subValidity);
            if (saved) {
                // The analytics id has no separator between its parts. For example, remote id R1
                // with sub id 7 is logged as R17.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, context.getName());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "coupon");
                // the sub id is appended to the context id when present
                bundle.putString("context_id", subId == null ? context.getRemoteID() : context.getRemoteID() + subId);
                LaunchActivity.mFirebaseAnalytics.logEvent("coupon_saved" , bundle);
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(getResources().getString(R.string.couponsaved));
                b.setMessage(getResources().getString(R.string.showcoupon));
                b.setCancelable(false);
                b.setPositiveButton(getResources().getString(R.string.show),new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        LaunchActivity activ = (LaunchActivity) getActivity();
                        CameraFragment.this.couponOpen = false;
                        activ.onTabChanged(CameraFragment.this.getString(R.string.tab_coupons));
                    }
                });
                // Close only dismisses the dialog and leaves couponOpen as it was.
                b.setNegativeButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                b.show();
            } else {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(getResources().getString(R.string.hint));
                b.setMessage(getResources().getString(R.string.alreadyscanned));
                b.setCancelable(false);
                // Clears couponOpen so the scanner can prompt again.
                b.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        CameraFragment.this.couponOpen = false;
                        dialog.dismiss();
                    }
                });
                final AlertDialog d = b.create();
                d.setOwnerActivity(getActivity());
                d.show();
            }

        } catch (IOException e) {
            // Malformed input arrives here as Jackson's JsonProcessingException, a subclass of
            // IOException. It is only printed, and no dialog is shown.
            e.printStackTrace();
        }

    }
}
