/*
 * Shows one coupon passed in the launching intent and lets the user redeem or delete it by editing
 * the static coupon lists held by CouponFragment. onCreate reads the serialized coupon from the
 * extras, fills the title, description and two images, then wires four click handlers. A confirmed
 * redeem moves the coupon from CouponFragment.unused to CouponFragment.used, refreshes both list
 * adapters, reveals the full image and the detailtb title bar, and logs an analytics event. A
 * confirmed delete drops the coupon from unused and from CouponFragment.couponID, then closes the
 * screen. The isChanged flag is set only by a confirmed redeem, and while it is true both buttons
 * show a failure dialog instead.
 */
package ch.garvavan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.garvavan.R;
import ch.garvavan.model.Coupon;
import ch.garvavan.util.GlideApp;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;

public class DetailActivity extends  Activity {
    Coupon coupon;
    ImageView iv, img;
    TextView title, description;
    WebView wv;
    /**
     * Position of the matching entry in CouponFragment.unused, assigned by the search loops in the
     * redeem and delete handlers. It is a field so the anonymous dialog listeners can assign it.
     */
    int couponIndex;
    ImageButton einloesen;
    RelativeLayout loeschen;
    VDARContext vdarContext;
    /**
     * Holds this activity so the anonymous listeners can pass it to AlertDialog.Builder and call
     * finish on it.
     */
    DetailActivity inst;
    String id;
    int position;

    private static final String TAG = "DetailActivity";
    /**
     * Becomes true only after a confirmed redeem; while true, both action buttons show the failure
     * dialog instead of changing the lists.
     */
    boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inst = this;

        // requestWindowFeature must run before setContentView, or Android throws; only after that
        // can the custom title layout be set on the window.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_detail);

        Window window = getWindow();
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.detailtitlebar);
        // Status bar colouring exists only from Lollipop on; translucent status is cleared and
        // system bar backgrounds are enabled so that setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.tab_background));
        }

        // The detailtb bar stays hidden until a redeem succeeds, at which point it is shown and
        // customtb is hidden.
        findViewById(R.id.detailtb).setVisibility(View.INVISIBLE);

        findViewById(R.id.backtocoup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inst.finish();
            }
        });

        // Unlike backtocoup, this back button refreshes both coupon adapters from the shared lists
        // before closing, so the coupon screen reflects a redeem done here.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CouponFragment.can.refresh(CouponFragment.unused);
                CouponFragment.caa.refresh(CouponFragment.used);

                inst.finish();
            }
        });

        iv = findViewById(R.id.detailThumb);
        title = findViewById(R.id.title);
        description = findViewById(R.id.descr);
        einloesen = findViewById(R.id.deinloesen);
        loeschen = findViewById(R.id.delete);
        img = findViewById(R.id.detailImage);
        wv = findViewById(R.id.imageWebView);

        // getExtras and the "coupon" entry must both be present; otherwise the reads of
        // coupon.description and coupon.name below throw a NullPointerException.
        coupon = (Coupon) getIntent().getExtras().getSerializable("coupon");
        position = getIntent().getExtras().getInt("position");

        description.setText(coupon.description);
        title.setText(coupon.name);
        id = coupon.id;

        vdarContext = VDARSDKController.getInstance().getContext(id);

        // Images load only when the coupon has a voucherDto: the preview goes into the thumbnail
        // view and the full image into img. DiskCacheStrategy.ALL makes Glide cache both the
        // downloaded data and the decoded result on disk.
        if (coupon.voucherDto != null) {
            GlideApp.with(this)
                    .load(coupon.voucherDto.getPreviewUrl())
                    .placeholder(R.drawable.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iv);

            GlideApp.with(this)
                    .load(coupon.voucherDto.getImageUrl())
                    .placeholder(R.drawable.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(img);
        }

        einloesen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any redeem, the tap asks for confirmation. The dialog is not cancelable,
                // so it closes only through Yes or No.
                if (!isChanged) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(inst);
                    builder.setTitle(getResources().getString(R.string.done));
                    builder.setMessage(getResources().getString(R.string.redeemcoupon));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Set first, so every later tap on either button reaches the
                            // already-used branch.
                            isChanged = true;
                            // The coupon is appended to used before it leaves unused. Both lists
                            // are static in CouponFragment, so the fragment sees the change after
                            // this activity finishes.
                            CouponFragment.used.add(coupon);

                            // Matches by full id because the coupon deserialized from the intent
                            // need not be the same object as the list entry. Example: unused holds
                            // ids A, B and C and this coupon is B, so couponIndex becomes 1 and
                            // remove(1) takes out B by position.
                            for (Coupon c : CouponFragment.unused) {
                                if (c.getFullId().equals(coupon.getFullId())) {
                                    couponIndex = CouponFragment.unused.indexOf(c);
                                    break;
                                }
                            }

                            CouponFragment.unused.remove(couponIndex);
                            // Both adapters are refreshed so the two coupon lists show the move at
                            // once.
                            CouponFragment.can.refresh(CouponFragment.unused);
                            CouponFragment.caa.refresh(CouponFragment.used);

                            dialogInterface.dismiss();
                            // After the dialog closes, the full image is revealed and the title
                            // bars are swapped to mark the coupon as redeemed.
                            img.setVisibility(View.VISIBLE);
                            findViewById(R.id.detailtb).setVisibility(View.VISIBLE);
                            findViewById(R.id.customtb).setVisibility(View.INVISIBLE);

                            //Log firebase event that a coupon has been redeemed
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, coupon.name);
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "coupon");
                            // context_id carries the same full id used for matching above.
                            bundle.putString("context_id", coupon.getFullId());
                            LaunchActivity.mFirebaseAnalytics.logEvent("coupon_redeemed", bundle);
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // Ties the dialog to this activity as its owner.
                    dialog.setOwnerActivity(inst);
                    dialog.show();
                }

                else
                {

                    // After a redeem, this failure dialog with a fixed "OK" label is the same for
                    // the redeem and delete buttons.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(inst);
                    builder.setTitle(getResources().getString(R.string.failure));
                    builder.setCancelable(false);
                    builder.setMessage(getResources().getString(R.string.couponalready));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(inst);
                    dialog.show();
                }
            }
        });

        loeschen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is offered only while the coupon has not been redeemed here.
                if (!isChanged) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(inst);
                    builder.setTitle(getResources().getString(R.string.delete));
                    builder.setCancelable(false);
                    builder.setMessage(getResources().getString(R.string.deletecoupon));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Drops the coupon's full id from CouponFragment.couponID before
                            // removing it from unused. Delete leaves used untouched and refreshes
                            // only the unused adapter.
                            CouponFragment.couponID.remove(coupon.getFullId());

                            for (Coupon c : CouponFragment.unused) {
                                if (c.getFullId().equals(coupon.getFullId())) {
                                    couponIndex = CouponFragment.unused.indexOf(c);
                                    break;
                                }
                            }

                            CouponFragment.unused.remove(couponIndex);
                            CouponFragment.can.refresh(CouponFragment.unused);

                            dialogInterface.dismiss();
                            // The screen closes straight after a delete, so isChanged is never set
                            // on this path.
                            inst.finish();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(inst);
                    dialog.show();
                }
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(inst);
                    builder.setTitle(getResources().getString(R.string.failure));
                    builder.setCancelable(false);
                    builder.setMessage(getResources().getString(R.string.couponalready));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(inst);
                    dialog.show();
                }
            }
        });
    }
}
