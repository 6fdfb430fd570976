/*
 * Runs the app's main screen: it starts the AR SDK, builds five tabs that each show one fragment,
 * and relays SDK events to the camera fragment. State is restored in onCreate and written back in
 * onPause in matching pairs: tag priors, coupon lists, sync state, history and treasure-hunt data.
 * On every onResume where shouldSync is true, the stored priors are intersected with a
 * device-language tag prior and sent to the remote controller for an asynchronous sync, guarded by
 * the syncInProgress flag. Notification taps reach the activity as intents carrying a "nid" extra.
 * In onCreate they are queued until the SDK has loaded; in onNewIntent they are processed
 * directly. onCreate must call startSDK before any other SDK call, because every later step uses
 * VDARSDKController.getInstance().
 */
package ch.garvavan.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import ch.garvavan.R;
import ch.garvavan.gps.LocationHandler;
import ch.garvavan.model.Coupon;
import ch.garvavan.model.LocationConfigListener;
import ch.garvavan.model.PresentContextListener;
import ch.garvavan.util.HistorySingleton;
import ch.garvavan.util.Log;
import ch.garvavan.util.PreferenceUtil;
import ch.garvavan.util.SyncUtil;
import ch.garvavan.util.TreasureHunterSingleton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixtanix.android.vdarsdk.NotificationFactory;
import com.ixtanix.android.vdarsdk.VDARCode;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARIntersectionPrior;
import com.ixtanix.android.vdarsdk.VDARLocalizationManagerEventReceiver;
import com.ixtanix.android.vdarsdk.VDARLocalizationPrior;
import com.ixtanix.android.vdarsdk.VDARPrior;
import com.ixtanix.android.vdarsdk.VDARRemoteController;
import com.ixtanix.android.vdarsdk.VDARRemoteControllerListener;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.VDARSDKControllerEventReceiver;
import com.ixtanix.android.vdarsdk.VDARTagPrior;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Hosts the tab bar and is the single receiver for SDK controller, localization and
 * remote-controller events, as well as the callback target for the camera and channel fragments;
 * SDK callbacks are passed on only when camfrag has been set.
 */
public class LaunchActivity extends FragmentActivity implements TabHost.OnTabChangeListener, VDARSDKControllerEventReceiver, VDARLocalizationManagerEventReceiver,
		VDARRemoteControllerListener, CameraFragment.ActivityNeededListener, ChannelFragment.OnChannelDeletedListener {

	private static final String GOOGLE_API_PROJECT_ID_FOR_NOTIFICATIONS = "YOUR_GCM_SENDER_ID";

	private static final String TAG = "LaunchActivity";

	/**
	 * License key that startSDK passes to VDARSDKController.startSDK.
	 */
	protected static final String MY_SDK_LICENSE_KEY = "YOUR_SDK_LICENSE_KEY";

	/**
	 * Tag priors restored from the "priors" file in onCreate, saved in onPause and passed to
	 * synchronize; savePriors and findPrior cast every element to VDARTagPrior, so only tag priors
	 * may be added here.
	 */
	protected ArrayList<VDARPrior> priors = new ArrayList<>();
	Intent incomingIntent;
	// Lock for the synchronize method.
	public boolean syncInProgress = false;

	/**
	 * Maps each tab name, which is also the fragment tag, to its TabInfo; configureTab fills it
	 * and onTabChanged reads it to find the fragment to attach.
	 */
	private HashMap mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * Tab whose fragment is attached right now; null until onTabChanged first runs, then read by
	 * the icon click handlers and by onChannelDeleted.
	 */
	private TabInfo mLastTab = null;
	/**
	 * Tag of the selected tab; starts as the camera tab, is updated by onTabChanged for the five
	 * known tags, and picks the fragment to notify when location permission is granted.
	 */
	private String tabSel = "";
	public static final int WRITE_STORAGE_PERMITTED = 105;
	/**
	 * Static result of the last storage permission request, set in onRequestPermissionsResult.
	 */
	public static boolean storagePermissionJustGranted = false;
    /**
     * Reset to false in onResume just before a sync is started.
     */
    public static boolean synced;
    public static boolean isCamera;
	private String previousOnEnter = "";

	public boolean gotoCamera = true;
	/**
	 * Static, so it outlives this activity instance; onPause sets it to the negation of restart,
	 * and onResume syncs only when it is true, otherwise it just turns off the camera view's
	 * dark-screen mode.
	 */
	private static boolean shouldSync = true;
	/**
	 * Context id stored by the present-context listener and handed out once by
	 * checkHistoryForward, which clears it.
	 */
	private String selectedContext;

	/**
	 * Static analytics handle set in onCreate after startSDK succeeds; onTabChanged logs through
	 * it, so it must be set before the first tab change.
	 */
	public static FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Set in onCreate after setContentView and before initialiseTabHost, because configureTab
	 * inflates every tab indicator with it.
	 */
	private static LayoutInflater inflater;
	/**
	 * Scratch view reused by configureTab and clearTabStyles; it holds no lasting state.
	 */
	private View tab;

	private TabHost mTabHost;
	private ImageView icon;

	public static final int FINE_LOCATION_PERMITTED = 95;

	/**
	 * Set through setCamFrag or looked up by tag in onResume; every relayed SDK callback is
	 * dropped while it is null.
	 */
	private CameraFragment camfrag;

	private InfoFragment inf;

	/**
	 * The order of startup steps matters: the present-context listener and treasure-hunt data come
	 * first, then the SDK is started; on an unsupported device onCreate returns before any layout
	 * is set, and hasSDKSupport shows the exit dialog instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initPresentContextListener();
        // Paired with TreasureHunterSingleton.saveData in onPause.
        TreasureHunterSingleton.loadData(this);

		// Get incoming intent and hold it locally.
		incomingIntent = getIntent();

		Log.LEVEL = android.util.Log.VERBOSE;
        // startSDK returns true at once if the SDK already runs and returns false only when the
        // device is unsupported.
        if( !startSDK(this) ) {
            return;
        }
        // getInstance is non-null here because startSDK either found a running instance or has
        // just started one.
        VDARSDKController.getInstance().setActivity(LaunchActivity.this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(LaunchActivity.this);
		Log.i("test", "oncreate");
		// Both the theme and requestWindowFeature have to be applied before setContentView;
		// Android rejects window features that are requested after content is added.
		setTheme(R.style.CameraTheme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The status bar color APIs exist from API level 21 only, so older devices keep the
		// default bar.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.tab_background));
		}
		// If the layout fails to inflate and the exception message mentions "webview", a blocking
		// dialog is shown and onCreate stops; any other exception is swallowed and startup goes
		// on.
		try {
			setContentView(R.layout.tabs_layout);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("webview")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// German title and message; the dialog cannot be cancelled, and its only button
				// dismisses it, finishes the activity and exits the process.
				builder.setTitle("Unerwarteter Fehler!");
				builder.setMessage(
						"Beim Start der App ist etwas schiefgelaufen. Daher wird die Anwendung beendet. Versuchen Sie die App später zu starten oder kontaktieren Sie ggf. den Support.");
				builder.setCancelable(false);
				builder.setPositiveButton("Anwendung schließen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
						System.exit(0);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setOwnerActivity(this);
				dialog.show();
				return;
			}
		}
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The "priors" file exists only after an earlier onPause has saved it, so its absence
		// marks a first run, which shows the tutorial overlay instead of loading.
		if (fileExists("priors")) {
			loadPriors("priors");
		} else {
			// no saved priors yet: show the tutorial overlay
			RelativeLayout overlayTutorial = findViewById(R.id.overlay_tutorial);
			overlayTutorial.setVisibility(View.VISIBLE);
			WebView webViewTutorial = overlayTutorial.findViewById(R.id.webview_tutorial);

			// The bundled tutorial page in the assets folder needs JavaScript; it closes itself by
			// navigating to a URL ending in "closeTutorial".
			webViewTutorial.getSettings().setJavaScriptEnabled(true);
			webViewTutorial.loadUrl("file:///android_asset/tutorial/index.html");

			Button closeButton = overlayTutorial.findViewById(R.id.close_tutorial);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					overlayTutorial.setVisibility(View.GONE);
				}
			});

			// Both overloads are overridden, the String one for older API levels and the
			// WebResourceRequest one for newer levels; each sends the URL through
			// shouldCloseTutorial.
			webViewTutorial.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (shouldCloseTutorial(url))
						return true;
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					if (shouldCloseTutorial(request.getUrl().toString()))
						return true;
					return super.shouldOverrideUrlLoading(view, request);
				}

				// Returns true, so the WebView does not load the URL, only when the URL ends with
				// "closeTutorial"; the overlay is hidden through runOnUiThread, and every other
				// URL goes to default loading.
				private boolean shouldCloseTutorial(String url) {
					if (url.endsWith("closeTutorial")) {
						runOnUiThread(new Runnable() {
							// This method runs in the same thread as the UI.
							@Override
							public void run() {
								overlayTutorial.setVisibility(View.GONE);
							}
						});
						return true;
					}
					return false;
				}
			});
		}
		// Paired with SyncUtil.save in onPause.
		SyncUtil.init(this);

		// Activity-private preferences; the "first" key is missing only until the first launch
		// writes it, so the "aliveSamples" tag prior is added once and then persists through the
		// priors file saved in onPause.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// for the first boot
		if (!settings.contains("first")) {
			priors.add(new VDARTagPrior("aliveSamples"));
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first", true);
			// commit writes synchronously, so the flag is stored before startup goes on.
			editor.commit();
		}

		// Copied into InfoFragment.URL each time the info tab is selected.
		InfoURL = getString(R.string.home_url);

		// The camera tab is the initial selection; initialiseTabHost passes tabSel to
		// onTabChanged.
		tabSel = getString(R.string.tab_alive);
		initialiseTabHost(savedInstanceState);

		// couchpons werden ausgelesen
		if (fileExists("couponids")) {
			CouponFragment.couponID = (ArrayList<String>) CouponFragment.loadCoupons("couponids", this);
		}
		for (String str : CouponFragment.couponID) {
			Log.i("seria", str + "---ausgelesen");
		}
		if (fileExists("unusedcoupons")) {
			CouponFragment.unused = (ArrayList<Coupon>) CouponFragment.loadCoupons("unusedcoupons", this);
		}
		for (Coupon coupon : CouponFragment.unused) {
			Log.i("seria", coupon.name + "---ausgelesen unused");
		}
		if (fileExists("usedcoupons")) {
			CouponFragment.used = (ArrayList<Coupon>) CouponFragment.loadCoupons("usedcoupons", this);
		}
		for (Coupon coupon : CouponFragment.used) {
			Log.i("seria", coupon.name + "---ausgelesen used");
		}

		// Same intent as incomingIntent; a launch from a notification carries "nid" and "remote"
		// extras.
		Intent intentFromNotification = getIntent();
		if(intentFromNotification != null && intentFromNotification.getExtras() != null) {
			//check if nid extra present
			if(intentFromNotification.getExtras().getString("nid") != null) {
				final String nid = intentFromNotification.getExtras().getString("nid");
				// Queued until the SDK finishes loading; Bundle.getBoolean yields false when
				// "remote" is absent.
				VDARSDKController.getInstance().addNewAfterLoadingTask(new Runnable() {
					@Override
					public void run() {
						//When Notification is tapped, process it
						VDARSDKController.getInstance().processNotification(nid,
								intentFromNotification.getExtras().getBoolean("remote"));
					}
				});
			}
			//check if alarm bundle present
			if(intentFromNotification.getExtras().getBundle("alarm") != null) {
                // Runs after initialiseTabHost, so the coupons TabInfo is already in mapTabInfo.
                onTabChanged(this.getString(R.string.tab_coupons));
			}
		}
	}

	/**
	 * Per-tab record: tag, fragment class and arguments, plus the fragment once it is found in
	 * saved state or created by onTabChanged; it stays null until then.
	 */
	private class TabInfo {
		private String tag;
		private Class clss;
		private Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}

	/**
	 * TabHost needs content for each tab; this returns an empty view of minimal size, because the
	 * real content is the fragment that onTabChanged places in R.id.realtabcontent.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	/**
	 * Static; set to false when location permission is denied and the system will not ask again.
	 */
	public static boolean shouldShowGps = true;
	/**
	 * Static; set by onActivityResult and onRequestPermissionsResult.
	 */
	public static boolean locationPermJustGranted = false;
	/**
	 * Shared by all five indicators; equal weights of 0.25 sum to 1.25, so each tab gets 0.25 /
	 * 1.25, one fifth of the width.
	 */
	private static final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f);


	/**
	 * Unsupported devices get the exit dialog and nothing else. Otherwise the app syncs or just
	 * resets dark-screen mode, registers as event receiver again (onPause unregisters it), loads
	 * history and checks the network.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(! hasSDKSupport(this))
			return;

		if (shouldSync) {
			synced = false;
            synchronize(priors);
		} else {
			camfrag = (CameraFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.tab_alive));
			if (camfrag != null) {
				camfrag.annotationView.setDarkScreenMode(false);
			}
		}

        VDARSDKController.getInstance().setActivity(LaunchActivity.this);
		VDARSDKController.getInstance().registerEventReceiver(this);

		HistorySingleton.init(this);
		checkNetworkAvailability();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * LocationHandler is stopped only when it was initialized.
	 */
	@Override
	public void onStop() {
		if (LocationHandler.isInitialized()) {
			LocationHandler.onStop();
		}
		super.onStop();
	}

	/**
	 * The null check covers low-memory calls while the SDK is not running.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (VDARSDKController.getInstance() != null) {
			VDARSDKController.getInstance().releaseMemory();
		}
	}

	/** Initialise the Tab Host */
	private void initialiseTabHost(Bundle args) {
		// A TabHost found by id must be set up before tabs are added.
		mTabHost = findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// The order of these calls fixes the indicator indices that colorTabContents uses: info 0,
		// coupons 1, camera 2, nearby 3, history 4.
		configureTab(tab, mTabHost, R.drawable.button_info, getString(R.string.tab_info), InfoFragment.class, args);
		configureTab(tab, mTabHost, R.drawable.button_coupon, getString(R.string.tab_coupons), CouponFragment.class,
				args);
		configureTab(tab, mTabHost, R.drawable.button_alive, getString(R.string.tab_alive), CameraFragment.class, args);
		configureTab(tab, mTabHost, R.drawable.button_nearby,getString(R.string.tab_nearby), NearbyFragment.class, args);
        configureTab(tab, mTabHost, R.drawable.button_history,getString(R.string.tab_history), HistoryFragment.class, args);
		// The initial tab is attached by a direct call before the listener is registered.
		onTabChanged(tabSel);
		mTabHost.setOnTabChangedListener(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Inflates one indicator, sends clicks on its icon to onTabChanged, and registers a TabInfo
	 * under the tab name; the tab parameter is overwritten and not read.
	 */
	private void configureTab(View tab, TabHost mTabHost, int iconRes, final String name, Class fragment, Bundle args) {
		TabHost.TabSpec tabSpec;
		TabInfo tabInfo;

		tab = inflater.inflate(R.layout.tab, mTabHost.getTabWidget(), false);
		tab.setLayoutParams(params);
		Log.i("test", "nach erstellen des views");
		icon = tab.findViewById(R.id.tabIcon);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mLastTab is non-null by the time a click can arrive, because initialiseTabHost
				// has already called onTabChanged; clicking the current tab does nothing.
				if (!mLastTab.tag.equals(name)) {
					onTabChanged(name);
				}
			}
		});

		TextView txtname = tab.findViewById(R.id.tabText);
		txtname.setText(name);
		icon.setImageResource(iconRes);
		// The tab name serves as TabSpec tag, fragment tag and mapTabInfo key, so all three must
		// match.
		tabSpec = mTabHost.newTabSpec(name).setIndicator(tab);

		tabInfo = new TabInfo(name, fragment, args);
		addTab(this, mTabHost, tabSpec, tabInfo);
		mapTabInfo.put(tabInfo.tag, tabInfo);
	}

	/**
	 * Any fragment already registered under the tag, for example from saved state, is detached at
	 * once, and its reference is kept so onTabChanged re-attaches it instead of creating a
	 * duplicate.
	 */
	private static void addTab(LaunchActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();
		Log.i("test", "waehrend erstellen des tabs");
		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state. If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		Log.i("test", "mitten im erstellen des tabs");
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		Log.i("test", "kurz vor erstellen des tabs");
		tabHost.addTab(tabSpec);
	}

	/**
	 * Resets icon backgrounds and blocks SDK notifications on every call; for a known tag it
	 * records the selection, logs an analytics event and highlights the indicator, then swaps
	 * fragments.
	 */
	@Override
	public void onTabChanged(String tag) {
		clearTabStyles();
		VDARSDKController.getInstance().setPreventNotification(true);

		// An unknown tag changes no selection or color and gets a null TabInfo below, so the
		// previous fragment is detached and mLastTab becomes null.
		if (tag.equals(getString(R.string.tab_info))) {
			tabSel = tag;
			InfoFragment.URL = InfoURL;
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "INFO");
			mFirebaseAnalytics.logEvent("tab_changed", params);
			colorTabContents(0);
		} else if (tag.equals(getString(R.string.tab_coupons))) {
			tabSel = tag;
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "COUPON");
			mFirebaseAnalytics.logEvent("tab_changed", params);
			colorTabContents(1);
		} else if (tag.equals(getString(R.string.tab_alive))) {
			tabSel = tag;
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SCANNER");
			mFirebaseAnalytics.logEvent("tab_changed", params);
			colorTabContents(2);
		}else if (tag.equals(getString(R.string.tab_nearby))) {
			tabSel = tag;
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "NEARBY");
			mFirebaseAnalytics.logEvent("tab_changed", params);
			colorTabContents(3);
		} else if (tag.equals(getString(R.string.tab_history))) {
            tabSel = tag;
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "HISTORY");
            mFirebaseAnalytics.logEvent("tab_changed", params);
            colorTabContents(4);
        }

		// The raw map needs a cast to TabInfo.
		TabInfo newTab = (TabInfo) this.mapTabInfo.get(tag);

		// Selecting the current tab again skips the fragment transaction.
		if (mLastTab != newTab) {
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			if (mLastTab != null && mLastTab.fragment != null) {
				ft.detach(mLastTab.fragment);
			}
			if (newTab != null) {
				// Fragments are created lazily, on first selection, and added under their tag;
				// later selections re-attach the same instance.
				if (newTab.fragment == null) {
					newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}

			mLastTab = newTab;
			// commitAllowingStateLoss allows calls after state was saved, such as from
			// onActivityResult, and executePendingTransactions applies the swap before returning.
			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Index 2 with five tabs highlights the camera indicator and sets indices 0, 1, 3 and 4 to the
	 * normal color; an index at or past the tab count changes nothing.
	 */
	private void colorTabContents(int index) {
		if (mTabHost.getTabWidget().getTabCount() <= index)
			return;
		for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
			if (i == index) {
				ImageView icon = (ImageView) mTabHost.getTabWidget().getChildAt(index).findViewById(R.id.tabIcon);
				icon.setColorFilter(ContextCompat.getColor(this, R.color.tab_highlight));
				TextView text = (TextView) mTabHost.getTabWidget().getChildAt(index).findViewById(R.id.tabText);
				text.setTextColor(ContextCompat.getColor(this, R.color.tab_highlight));
			} else {
				ImageView icon = (ImageView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabIcon);
				icon.setColorFilter(ContextCompat.getColor(this, R.color.tab_normal));
				TextView text = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabText);
				text.setTextColor(ContextCompat.getColor(this, R.color.tab_normal));
			}

		}
	}

	@Override
	protected void onPause() {
		// Every save below mirrors a load in onCreate or onResume.
		super.onPause();
		// On an unsupported device onCreate returned early: nothing was loaded, so nothing is saved.
		if (!VDARSDKController.isDeviceSupported())
			return;
		HistorySingleton.saveHistory(this);
		// save priors
		savePriors("priors");
		SyncUtil.save(this);
		// coupons speichern
		CouponFragment.saveCoupons(CouponFragment.couponID, "couponids", this);
		CouponFragment.saveCoupons(CouponFragment.unused, "unusedcoupons", this);
		CouponFragment.saveCoupons(CouponFragment.used, "usedcoupons", this);

        TreasureHunterSingleton.saveData();

		// Paired with registerEventReceiver in onResume.
		VDARSDKController.getInstance().unregisterEventReceiver(this);
		// Decides whether the next onResume syncs.
		if (restart)
			shouldSync = false;
		else
			shouldSync = true;
	}

	public String InfoURL;

	/**
	 * Only the icon background is reset here; the icon tint and text color are set by
	 * colorTabContents.
	 */
	private void clearTabStyles() {
    	for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
    		tab = mTabHost.getTabWidget().getChildAt(i);
            ImageView tabIconTmp = tab.findViewById(R.id.tabIcon);
            tabIconTmp.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background));
    	}
	}

	/**
	 * A null active network means no default network is connected; the dialog cannot be cancelled,
	 * has a single OK button, and blocks nothing else.
	 */
	public void checkNetworkAvailability() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.network)).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * When true at pause time, the next onResume skips synchronization.
	 */
	private boolean restart;

	public void synchronize(final ArrayList<VDARPrior> priors) {
		// This lock ensures that only one synchronization runs at a time.

		synchronized (this) {
			// Check and set happen under one lock, so callers such as onResume and
			// onLocalizationUpdate cannot both start a sync; the losing call is dropped.
			if (syncInProgress) {
				return;
			}
			syncInProgress = true;
		}

		// Runs once the SDK has finished loading; the sync itself is asynchronous.
		VDARSDKController.getInstance().addNewAfterLoadingTask(new Runnable() {

			@Override
			public void run() {
				// In order to filter content based on the locale we intersect
				// the different priors given as argument with a language
				// prior
				ArrayList<VDARPrior> priorsToUse = new ArrayList<>();
				// Each given prior gets its own intersection with one language prior. On a German
				// device, for example, "aliveSamples" becomes the intersection of "aliveSamples"
				// and "lang_de". A null or empty list yields no priors, and the sync still starts.
				if (priors != null) {
					for (VDARPrior p : priors) {
						VDARIntersectionPrior prior = new VDARIntersectionPrior();
						ArrayList<VDARPrior> list = new ArrayList<>();

						list.add(p);

						/*
						 * The device language determines which models will be
						 * downloaded
						 */
                        String deviceLanguage = Locale.getDefault().getLanguage();

                        Log.d(TAG, "Device Language is: " + deviceLanguage);
                        // Only de, fr and es have their own tag; every other language gets
                        // "lang_en".
                        if (deviceLanguage.equals("de")) {
                            list.add(new VDARTagPrior("lang_de"));
                        } else if (deviceLanguage.equals("fr")) {
                            list.add(new VDARTagPrior("lang_fr"));
                        } else if (deviceLanguage.equals("es")) {
                            list.add(new VDARTagPrior("lang_es"));
                        } else {
                            list.add(new VDARTagPrior("lang_en"));
                        }

						prior.setPriors(list);
						priorsToUse.add(prior);
					}
				}

				android.util.Log.v(TAG, "Starting sync");

				// The observer may be called several times; only the completing update stores the
				// fetched contexts in SyncUtil and clears syncInProgress.
				VDARRemoteController.getInstance().syncRemoteContextsAsynchronouslyWithPriors(priorsToUse,
						new Observer() {
							@Override
							public void update(Observable obs, Object data) {
								VDARRemoteController.ObserverUpdateInfo info = (VDARRemoteController.ObserverUpdateInfo) data;

								if (info.isCompleted()) {
									android.util.Log.v(TAG, "Done syncing. Synced " + info.getFetchedContexts().size() + " models.");
                                    SyncUtil.setList(info.getFetchedContexts());

									// Release the lock once synchronization is
									// done
									// in order to allow for further syncs.
									synchronized (LaunchActivity.this) {
										syncInProgress = false;
									}
								}
							}
						});
			}
		});

	}

	/**
	 * For a running activity, such as one reached by a notification tap, the nid is processed
	 * directly instead of through an after-loading task as in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			// check if nid extra present
			if (intent.getExtras().getString("nid") != null) {
				// When Notification is tapped, process it
				VDARSDKController.getInstance().processNotification(intent.getExtras().getString("nid"),
						intent.getExtras().getBoolean("remote"));
			}
		}
	}

	/**
	 * getFileStreamPath points to the same private directory that openFileInput and openFileOutput
	 * use.
	 */
	public boolean fileExists(String filename) {
		File file = getBaseContext().getFileStreamPath(filename);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads one serialized ArrayList of tag strings and appends a VDARTagPrior for each tag to
	 * priors; on any exception it prints the stack trace and keeps what was appended so far.
	 */
	@SuppressWarnings("unchecked")
	public void loadPriors(String filename) {
		ObjectInputStream input = null;
		FileInputStream file = null;
		try {
			file = openFileInput(filename);
			input = new ObjectInputStream(file);
			for (String tag : (ArrayList<String>) input.readObject()) {
				priors.add(new VDARTagPrior(tag));
			}
		} catch (EOFException e) {
			System.out.println("End of file reached.");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the ObjectInputStream also closes the file stream; the file is closed on
				// its own only when building the ObjectInputStream failed.
				if (input != null)
					input.close();
				else if (file != null)
					file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes only the tag strings, in the format loadPriors reads; MODE_PRIVATE replaces any
	 * earlier file.
	 */
	public void savePriors(String filename) {
		// Format the arrayList.
		ArrayList<String> formatted = new ArrayList<String>();
		for (VDARPrior tmp : priors) {
			formatted.add(((VDARTagPrior) tmp).getTag());
		}

		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
			output.writeObject(formatted);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Searches for a prior with the given tag. Loops through the arrayList
	 * priors and attempts to match up the tags.
	 *
	 * @param tag
	 *            The tag to search for.
	 * @return True if prior with tag exists, false otherwise.
	 */
	public boolean findPrior(String tag) {
		// Exact, case-sensitive match found by a linear scan of priors.
		if (priors.isEmpty())
			return false;
		else {
			for (VDARPrior temp : priors) {
				if (((VDARTagPrior) temp).getTag().equals(tag))
					return true;
			}
		}
		return false;
	}

	/**
	 * Each location update asks for a sync with the stored tag priors; synchronize drops it if a
	 * sync is still running.
	 */
	@Override
	public void onLocalizationUpdate(float lat, float lon, float accuracy) {

		@SuppressWarnings("unused")
		VDARLocalizationPrior p1 = new VDARLocalizationPrior(lat, lon, accuracy);

		// Synchronize using the current priors.
		synchronize(priors);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful result for FORWARDED_FROM_HISTORY switches to the camera tab.
		if (requestCode == HistoryFragment.FORWARDED_FROM_HISTORY && resultCode == Activity.RESULT_OK) {
			onTabChanged(getString(R.string.tab_alive));
		} else if ((data != null) && (data.getBooleanExtra("locationIntent", false))) {
			locationPermJustGranted = true;
		}

	}

	/**
	 * Handles the results of runtime permission requests.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// The previous value is kept so the SDK is told about a location result only when the flag
		// changes. Previously false and now granted: forwarded. Previously true and granted again:
		// not forwarded.
		boolean locationPermPrevious = locationPermJustGranted;

		switch (requestCode) {
			case WRITE_STORAGE_PERMITTED: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					storagePermissionJustGranted = true;
				} else {
					storagePermissionJustGranted = false;
				}
				break;
			}
			case FINE_LOCATION_PERMITTED: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					locationPermJustGranted = true;
					// Only the fragment of the selected tab is notified, and only if it implements
					// LocationConfigListener.
					Fragment fr = LaunchActivity.this.getSupportFragmentManager().findFragmentByTag(tabSel);
					if (fr instanceof LocationConfigListener) {
						((LocationConfigListener) fr).locationPermissionJustGranted();
					}
				} else {
					locationPermJustGranted = false;
					// when permission has been denied once, it will not be requested afterwards
					// instead directly onRequestPermissionsResult will be called
					if( !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ) {
						// the user wants to hide the gps symbol
						LaunchActivity.shouldShowGps = false;
						if (camfrag != null)
							camfrag.mGps.setVisibility(View.GONE);
					}
				}
				if (locationPermJustGranted != locationPermPrevious) {
					VDARSDKController.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
			break;
			default: {
				// Every request code this activity does not handle itself goes straight to the
				// SDK.
				VDARSDKController.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}



	/**
	 * The SDK callbacks from here on are passed to camfrag and dropped while it is null.
	 */
	@Override
	public void onAnnotationsHidden() {
		if (camfrag != null) {
			camfrag.onAnnotationsHidden();
		}
	}
	@Override
	public void onCodesRecognized(ArrayList<VDARCode> calledCodes) {
		if (camfrag != null) {
			camfrag.onCodesRecognized(calledCodes);
		}
	}
	@Override
	public void onFatalError(String errorMessage) {
		if (camfrag != null) {
			camfrag.onFatalError(errorMessage);
		}
	}
	@Override
	public void onPresentAnnotations() {
		if (camfrag != null) {
			camfrag.onPresentAnnotations();
		}
	}
	@Override
	public void onTrackingStarted(int nbSuccessfulLoadings, int nbFailingLoadings) {
		if (camfrag != null) {
			camfrag.onTrackingStarted(nbSuccessfulLoadings, nbFailingLoadings);
		}
	}

    /**
     * Static, so startSDK can use it. If context is not an Activity, the cast fails and no dialog
     * is shown; on an unsupported device it returns false either way.
     */
    static boolean hasSDKSupport( final Context context ) {
        if( !VDARSDKController.isDeviceSupported() ) {
            try {
                final Activity activity = (Activity) context;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.device_support_title));
                builder.setMessage(context.getString(R.string.device_support_message));
                builder.setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.device_support_confirm), (dialog, id) -> {
                    dialog.dismiss();
                    activity.finish();
                    System.exit(0);
                });
                AlertDialog dialog = builder.create();
                dialog.setOwnerActivity(activity);
                dialog.show();
            } catch( Exception e ) {
                // the dialog cannot be shown for this context; ignored
            }
            return false;
        } else {
            Log.d(TAG,"Device supports the SDK!");
            return true;
        }
    }


    /**
     * Returns true without reconfiguring when the SDK already runs. Otherwise it starts the SDK
     * with models stored under filesDir/models, pushes any stored push token, turns on code
     * recognition and notifications, and installs the notification factory.
     */
    public static boolean startSDK(Context context){
        if(VDARSDKController.getInstance() != null){
            return true;
        }
        if(!hasSDKSupport(context))
            return false;
        VDARSDKController.startSDK(context, context.getApplicationContext().getFilesDir().getAbsolutePath() + "/models", MY_SDK_LICENSE_KEY);
        String firebaseToken = PreferenceUtil.fetchString(context, context.getString(R.string.pref_firebase_token));
        if (firebaseToken != null)
            VDARSDKController.getInstance().updatePushNotificationToken(firebaseToken);
        VDARSDKController.getInstance().setEnableCodesRecognition(true);
        VDARSDKController.getInstance().setNotificationsSupport(true);
        VDARSDKController.getInstance().setNotificationFactory(new NotificationFactory() {
            @Override
            public Notification createNotification(String title, String description,
                                                   String nid) {
                // The "nid" and "remote" extras are read back by onCreate and onNewIntent.
                Intent intent = new Intent(context, LaunchActivity.class);
                intent.putExtra("nid", nid);
                intent.putExtra("remote", false);
                // The request code from the nid gives each notification its own PendingIntent,
                // so FLAG_UPDATE_CURRENT does not rewrite an earlier one's nid.
                PendingIntent pIntent = PendingIntent.getActivity(context, nid.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


                // The vibration pattern waits 100 ms, vibrates 400 ms, pauses 200 ms and vibrates
                // 800 ms; the green light is on for 500 ms and off for 1500 ms.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.notification)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                .setContentTitle(title)
                                .setContentText(description)
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .setVibrate(new long[]{100, 400, 200, 800})
                                .setLights(Color.GREEN, 500, 1500);
                builder.setSound(RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION));

                return builder.build();
            }
        });

        return true;
    }

	@Override
	public void onEnterContext(VDARContext context) {
		if(camfrag!=null)
			camfrag.onEnterContext(context);
	}
	@Override
	public void onExitContext(VDARContext context) {
		if(camfrag!=null)
			camfrag.onExitContext(context);
	}
	/**
	 * Sync requests from the SDK go to the camera fragment, not to synchronize here.
	 */
	@Override
	public void onRequireSynchronization(ArrayList<VDARPrior> updatedPriors) {
		if(camfrag!=null)
			camfrag.onRequireSynchronization(updatedPriors);

	}
	@Override
	public void onSyncProgress(VDARRemoteController sender, float normalizedProgress, boolean isStartingContextDownload,
							   String message) {
	}

	/**
	 * Help shows the info tab.
	 */
	@Override
	public void onHelpSelected() {
		onTabChanged(getString(R.string.tab_info));
	}
	/**
	 * One-shot read: the second call returns null until presentContext stores a new id.
	 */
	@Override
	public String checkHistoryForward() {
		String s = selectedContext;
		selectedContext = null;
		return s;
	}
	@Override
	public void onHistoryButtonClick() {

	}
	/**
	 * Any fragment tagged "dialog" is removed in the same transaction. The back-stack entry lets
	 * Back close the new dialog, and show commits the transaction.
	 */
	@Override
	public void onChannelButtonClick() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		ChannelFragment dialogFragment = ChannelFragment
				.newInstance();
		dialogFragment.show(ft, "dialog");
	}

    private PresentContextListener listener;
    public PresentContextListener getPresentContextListener() {
		return listener;
	}
	/**
	 * Called first in onCreate, so getPresentContextListener returns non-null from then on.
	 * presentContext stores the id, closes the channel dialog and forwards the id to the camera
	 * fragment if that fragment exists, then always switches to the camera tab.
	 */
	private void initPresentContextListener() {
        listener = new PresentContextListener() {
            @Override
            public void presentContext(String contextId) {
                selectedContext = contextId;

                CameraFragment cameraFragment = (CameraFragment)getSupportFragmentManager().findFragmentByTag(getString(R.string.tab_alive));
                if( cameraFragment!=null ) {
                    DialogFragment fr = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
                    if (fr != null) {
                        fr.dismiss();
                    }
                    cameraFragment.presentHistoryForward(contextId);
                }
                LaunchActivity.this.onTabChanged(LaunchActivity.this.getString(R.string.tab_alive));
            }
        };
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex.install belongs in attachBaseContext, after super, so secondary dex files load
        // before other code runs.
        MultiDex.install(this);
    }

    /**
     * Detaching and re-attaching the current fragment in one transaction rebuilds its view; this
     * relies on mLastTab and its fragment being non-null.
     */
    @Override
    public void onChannelDeleted() {
        getSupportFragmentManager().beginTransaction().detach(mLastTab.fragment).attach(mLastTab.fragment).commit();
    }

	/**
	 * Called by CameraFragment; relayed SDK events reach that fragment only after this call.
	 */
	public void setCamFrag(CameraFragment camFrag) {
        this.camfrag = camFrag;
    }
}
