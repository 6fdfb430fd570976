/*
 * Shows saved coupons and active treasure hunts in one list, switched by a radio toggle between
 * two adapters, and opens a tapped hunt's page in an embedded web view. The static lists unused,
 * used and couponID are shared by every instance and by the static helpers: createCoupon adds a
 * coupon and its full id, and removeExpiredCoupons prunes both on each resume. saveCoupons and
 * loadCoupons write and read such lists with Java serialization in the app's private files. The
 * hunt page reports a saved coupon through onSaveCoupon, which parses its fields, calls
 * createCoupon and offers to switch the list to coupons.
 */
package ch.garvavan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import ch.garvavan.R;
import ch.garvavan.model.Coupon;
import ch.garvavan.model.TreasureHunt;
import ch.garvavan.model.VoucherDto;
import ch.garvavan.ui.adapters.CouponAdapter;
import ch.garvavan.ui.adapters.TreasureHuntAdapter;
import ch.garvavan.util.BasicWebView;
import ch.garvavan.util.Log;
import ch.garvavan.util.ScheduleUtil;
import ch.garvavan.util.TreasureHunterSingleton;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponFragment extends ListFragment implements BasicWebView.BasicWebViewListener {

    /**
     * Built again in each onCreateView: can wraps unused, caa wraps used and ta wraps hunts; being
     * static, they point at the adapters of the most recently created fragment.
     */
    public static CouponAdapter caa, can;
    public static TreasureHuntAdapter ta;
    /**
     * Holds the coupons shown in the coupon tab; createCoupon appends to it, and
     * removeExpiredCoupons replaces it with a filtered copy, so code holding the old list object
     * must be given the new one.
     */
    public static ArrayList<Coupon> unused = new ArrayList<Coupon>();
    public static ArrayList<Coupon> used = new ArrayList<Coupon>();
    /**
     * Full ids of stored coupons, checked by createCoupon to reject duplicates and kept in step
     * with unused by removeExpiredCoupons.
     */
    public static ArrayList<String> couponID = new ArrayList<String>();
    /**
     * Replaced by the result of getActiveHunts; it keeps its previous value whenever that call
     * throws a NullPointerException.
     */
    public static List<TreasureHunt> hunts = new ArrayList<TreasureHunt>();
    public TextView tv;
    public RelativeLayout coupon_empty;
    public LinearLayout th_layout;
    public BasicWebView th_webview;
    public RelativeLayout th_delete;
    public RelativeLayout th_back;
    ViewGroup container;
    boolean isUnused = true;
    /**
     * Decides which list onListItemClick indexes into and which empty-list message onResume shows.
     */
    ListState listState = ListState.COUPONS;
    RadioGroup toggle;
    private WebView tutorial_webview;
    private boolean first = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("test", "create CouponFragment");
        tv = new TextView(getActivity());
        this.container = container;
        View v = inflater.inflate(R.layout.fragment_coupon, null);
        tutorial_webview = v.findViewById(R.id.tutorial_webview);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setVisibility(View.VISIBLE);

        can = new CouponAdapter(getActivity(), R.layout.coupon_list_cell, unused, false);
        caa = new CouponAdapter(getActivity(), R.layout.coupon_list_cell, used, true);
        // A NullPointerException here is swallowed, so hunts keeps the last list it held, starting
        // as an empty one.
        try {
            hunts = TreasureHunterSingleton.getActiveHunts();
        } catch (NullPointerException e) {

        }

        ta = new TreasureHuntAdapter(getActivity(), R.layout.coupon_list_cell, hunts, false);

        coupon_empty = v.findViewById(R.id.coupon_empty);
        toggle = v.findViewById(R.id.toggle);


        // Coupons are shown first unless there are no coupons and at least one hunt; with 0
        // coupons and 2 hunts the hunts tab opens, with 0 of each the coupons tab does.
        if (!unused.isEmpty() || hunts.isEmpty()) {
            setListAdapter(can);
            listState = ListState.COUPONS;
            toggle.check(R.id.toggle_coupons);
        } else {
            setListAdapter(ta);
            listState = ListState.TREASUREHUNTS;
            toggle.check(R.id.toggle_hunts);
        }

        toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.toggle_coupons:

                        // The empty view and its message are set only when the chosen list is
                        // empty, so coupon_empty reads the message that fits the tab.
                        if (unused.isEmpty()) {
                            TextView coupon_empty_text = coupon_empty.findViewById(R.id.coupon_empty_text);
                            coupon_empty_text.setText(R.string.nocouponssaved);
                            getListView().setEmptyView(coupon_empty);
                        }
                        listState = ListState.COUPONS;
                        // can is fed unused again because removeExpiredCoupons may have replaced
                        // that list with a new object.
                        can.refresh(unused);
                        setListAdapter(can);
                        break;
                    case R.id.toggle_hunts:

                        if (hunts.isEmpty()) {
                            TextView coupon_empty_text = coupon_empty.findViewById(R.id.coupon_empty_text);
                            coupon_empty_text.setText(R.string.nohuntssaved);
                            getListView().setEmptyView(coupon_empty);
                        }

                        listState = ListState.TREASUREHUNTS;
                        setListAdapter(ta);
                        break;
                }
            }
        });

        th_delete = v.findViewById(R.id.th_delete);
        th_back = v.findViewById(R.id.th_back);
        th_layout = v.findViewById(R.id.th_layout);
        th_webview = v.findViewById(R.id.th_webview);
        // The host activity must be a LaunchActivity or this cast throws; passing this makes the
        // web view call back into onSaveCoupon and closeBasicWebView.
        th_webview.setup((LaunchActivity) getActivity(), this);

        // The hunt overlay stays hidden until a hunt row is tapped.
        th_layout.setVisibility(View.INVISIBLE);


        th_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blanking the page before hiding means the previous hunt page is not left loaded
                // behind the hidden overlay.
                th_webview.loadUrl("about:blank");
                th_layout.setVisibility(View.INVISIBLE);
            }
        });

        th_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.deletehunt));

                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // The hunt to delete is read from th_delete's tag, set in
                            // onListItemClick when the overlay opened; any failure while clearing
                            // or reloading is swallowed and the overlay still closes.
                            TreasureHunterSingleton.clearTreasureHunt((TreasureHunt) th_delete.getTag());
                            hunts = TreasureHunterSingleton.getActiveHunts();
                            ta.refresh(hunts);
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                        th_layout.setVisibility(View.INVISIBLE);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog helpDialog = builder.create();
                helpDialog.setOwnerActivity(getActivity());
                helpDialog.show();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // Pruning runs first, so a coupon that expired while the fragment was away already counts
        // toward the empty-list and tutorial decisions below.
        removeExpiredCoupons();
        // White dividers one pixel high between rows.
        getListView().setDivider(new ColorDrawable(0xffffffff));
        getListView().setDividerHeight(1);
        if (listState.equals(ListState.COUPONS)) {
            TextView coupon_empty_text = coupon_empty.findViewById(R.id.coupon_empty_text);
            coupon_empty_text.setText(R.string.nocouponssaved);
        } else {
            TextView coupon_empty_text = coupon_empty.findViewById(R.id.coupon_empty_text);
            coupon_empty_text.setText(R.string.nohuntssaved);
        }

        getListView().setEmptyView(coupon_empty);

        // The bundled tutorial page shows only while no unused coupon remains; otherwise the web
        // view is removed from layout.
        if (unused.isEmpty()) {
            tv.setText(getResources().getString(R.string.nocouponssaved));
            tutorial_webview.setVisibility(View.VISIBLE);
            tutorial_webview.loadUrl("file:///android_asset/coupon_tutorial/index.html");
        } else {
            tutorial_webview.setVisibility(View.GONE);
        }
        super.onResume();

        if (first)
            first = !first;


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // position indexes unused in coupon mode and hunts otherwise, matching the adapter that
        // was set together with listState.
        if (listState.equals(ListState.COUPONS)) {
            // Clears LaunchActivity's gotoCamera flag before leaving for the detail screen; any
            // failure, such as a different host activity, is ignored.
            try {
                ((LaunchActivity) (getActivity())).gotoCamera = false;
            } catch (Exception e) {
            }
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("coupon", unused.get(position));
            // The coupon and its index in unused are both passed to DetailActivity.
            intent.putExtra("position", position);
            startActivity(intent);
        } else {
            th_layout.setVisibility(View.VISIBLE);
            // Tagging the delete button with the hunt lets its dialog know which hunt to clear.
            th_delete.setTag(hunts.get(position));
            URL url = TreasureHunterSingleton.buildUrlForTreasureHunt(hunts.get(position), null);

            // With no URL the overlay is still shown, holding whatever page it last loaded.
            if (url != null) {

                th_webview.loadUrl(url.toString());
            }

        }


    }


    /**
     * Builds a coupon from an AR context, schedules its notifications and adds it to unused.
     * Returns false when the id is already stored or the coupon is already expired. The duplicate
     * key is the remote id plus subId when a subId is given, so remote id "a1" with subId "x"
     * checks "a1x".
     */
    public static boolean createCoupon(VDARContext context, Activity activity, String subId, String name, String description, String push, String validity) {

        // When subId is null the key is the bare remote id.
        String id = (subId == null) ? context.getRemoteID() : context.getRemoteID() + subId;
        if ((!couponID.isEmpty()) & couponID.contains(id)) {
            return false;
        }

        id = context.getRemoteID();
        // name replaces the context name as title. A null or empty description falls back to the
        // context's own description.
        String title = (name == null) ? context.getName() : name;
        description = (description == null || description.equals("")) ? context.getDescription() : description;

        // The current time, formatted to the second, becomes the coupon's date argument.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String formattedDate = sdf.format(now);
        Log.i("test", "Description: " + context.getDescription());
        Coupon c = new Coupon(context.getRemoteID(), title, formattedDate, description, subId, push, validity);


        // Expiry is checked only after building, because checkExpired reads validTo or validity
        // from the Coupon itself.
        if (checkExpired(c))
            return false;

        // Notifications are scheduled only for coupons that passed both checks.
        ScheduleUtil.scheduleNotifications(activity, c);

        // The registered key is getFullId, the same value removeExpiredCoupons later removes.
        couponID.add(c.getFullId());
        unused.add(c);
        return true;

    }

    /**
     * Same accept path as the context variant, with the coupon built entirely from the dto;
     * returns false for a known id or an expired coupon.
     */
    public static boolean createCoupon(VoucherDto dto, Activity activity) {

        Coupon c = new Coupon(dto);

        if (!couponID.isEmpty() && couponID.contains(c.id)) {
            return false;
        }

        if (checkExpired(c))
            return false;

        ScheduleUtil.scheduleNotifications(activity, c);

        couponID.add(c.getFullId());
        unused.add(c);
        return true;


    }


    /**
     * Writes the whole list as one serialized object to a private file, replacing its previous
     * contents; errors are printed and swallowed, and the stream is flushed and closed even after
     * a failed write.
     */
    public static void saveCoupons(ArrayList<?> cvs, String stored_file, Activity a) {
        ObjectOutputStream o = null;

        try {

            o = new ObjectOutputStream(a.openFileOutput(stored_file, Context.MODE_PRIVATE));

            o.writeObject(cvs);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (o != null) {
                try {
                    o.flush();
                    o.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The file name "couponids" selects a String list and any other name a Coupon list; on any
     * read failure the empty list made here is returned, so a first launch with no file yields an
     * empty list.
     */
    public static ArrayList<?> loadCoupons(String stored_file, Activity a) {
        ObjectInputStream os = null;
        FileInputStream file = null;
        ArrayList<?> cvs;
        if (stored_file.equals("couponids"))
            cvs = new ArrayList<String>();
        else
            cvs = new ArrayList<Coupon>();


        try {
            file = a.openFileInput(stored_file);
            os = new ObjectInputStream(file);

            if (stored_file.equals("couponids"))
                cvs = (ArrayList<String>) os.readObject();
            else
                cvs = (ArrayList<Coupon>) os.readObject();

        } catch (EOFException eof) {

            // An empty or truncated file ends here and also yields the empty list.
            System.out.println("End of file reached.");


        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {

            if (file != null) {
                try {
                    // os, when it was made, closes file too.
                    (os != null ? os : file).close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        return cvs;
    }

    /**
     * Building a filtered copy avoids removing from unused while the for-each walks it, which
     * would throw ConcurrentModificationException; dropping the expired ids from couponID lets the
     * same coupon be created again.
     */
    private void removeExpiredCoupons() {

        ArrayList<Coupon> temp = new ArrayList<Coupon>();

        for (Coupon c : unused) {

            if (!checkExpired(c)) {

                temp.add(c);
            } else
                couponID.remove(c.getFullId());
        }
        unused = temp;
        can.refresh(temp);
    }

    /**
     * Returns true when the coupon has expired: now is after validTo, or, without validTo, after
     * the validity date parsed as yyyy-MM-dd, which is midnight at the start of that day.
     */
    private static boolean checkExpired(Coupon c) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        boolean isValid = true;

        try {
            if (c.validTo != null)
                isValid = now.after(c.validTo);
            else
                isValid = now.after(sdf.parse(c.validity));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isValid;
    }

    @Override
    public void onSaveCoupon(String fields) {

        // The page's array text may use single quotes; the parser accepts them, so an apostrophe
        // inside a double-quoted entry stays text.
        ObjectMapper mapper = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
        try {
            // Expects a JSON string array of at least six entries: context id, sub id, title,
            // validity (yyyy-MM-dd), push type, description.
            String[] coupfields = mapper.readValue(fields, String[].class);
            String contextId = coupfields[0];
            String subId = coupfields[1];
            String title = coupfields[2];
            String validity = coupfields[3];
            String push = coupfields[4];
            String description = coupfields[5];

            // The context is looked up by the id the page sent.
            VDARContext c = VDARSDKController.getInstance().getContext(contextId);

            // A false result means a duplicate or expired coupon, in which case nothing is logged
            // and no dialog appears.
            if (createCoupon(c, getActivity(), subId, title, description, push, validity)) {


                Bundle bundle = new Bundle();
                bundle.putString("item_name", c.getDescription());
                bundle.putString("content_type", "coupon");
                bundle.putString("context_id", c.getRemoteID());
                // The analytics event is logged only for a coupon that was actually added.
                LaunchActivity.mFirebaseAnalytics.logEvent("coupon_saved", bundle);


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.couponsaved));
                builder.setMessage(getResources().getString(R.string.showcoupon));
                builder.setCancelable(false);

                builder.setPositiveButton(getResources().getString(R.string.show), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        th_layout.setVisibility(View.INVISIBLE);
                        th_webview.loadUrl("about:blank");
                        // Checking the coupons button fires the toggle listener, which refreshes
                        // can and makes it the list adapter.
                        toggle.check(R.id.toggle_coupons);

                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();

            }


        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * A close request from the web view does nothing; the overlay closes only through th_back, a
     * delete or the save dialog.
     */
    @Override
    public void closeBasicWebView() {

    }

    /**
     * Which of the two lists the fragment is showing.
     */
    public enum ListState {

        COUPONS, TREASUREHUNTS;
    }
}
