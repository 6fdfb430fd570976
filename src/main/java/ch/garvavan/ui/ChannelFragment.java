/*
 * Dialog listing the host LaunchActivity's tag priors (channels), except the "aliveSamples" sample
 * prior. The plus button opens an input dialog that adds a new tag. Tapping a row asks for
 * confirmation and then deletes that tag. Each change edits mListener.priors, calls synchronize on
 * the full list, rebuilds priorStrings in place and notifies the adapter; a deletion also calls
 * onChannelDeleted. The host must be both a LaunchActivity and an OnChannelDeletedListener, and
 * onAttach must have run before onCreate, because reloading and the adapter both use the activity.
 */
package ch.garvavan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ch.garvavan.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixtanix.android.vdarsdk.VDARPrior;
import com.ixtanix.android.vdarsdk.VDARTagPrior;

import java.util.ArrayList;

public class ChannelFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The same list object backs mAdapter, so reloadPriors refills it in place rather than
     * replacing it; assigning a new list would leave the adapter showing stale rows.
     */
    private ArrayList<String> priorStrings;
    private AbsListView mListView;
    /**
     * The same host activity as mListener, typed as the deletion callback.
     */
    OnChannelDeletedListener mCallback;

    private ArrayAdapter mAdapter;

    /**
     * The host activity, which owns the priors list. It is cleared in onDetach, and onItemClick
     * checks it before acting.
     */
    private LaunchActivity mListener;
    private ImageView mPlus;

    public static ChannelFragment newInstance() {
        return new ChannelFragment();
    }

    /**
     * Fragment lifecycle runs onAttach before onCreate, so mListener is already set when
     * reloadPriors reads its priors here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        priorStrings = new ArrayList<>();
        reloadPriors();
        // Shows the dialog with no title bar, in the Holo dialog theme.
        int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Dialog;
        setStyle(style, theme);

        // The adapter keeps a reference to priorStrings, so later reloads followed by
        // notifyDataSetChanged update the rows.
        mAdapter = new ArrayAdapter<String>(mListener, android.R.layout.simple_list_item_1,
                android.R.id.text1, priorStrings
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a list with id android.R.id.list and a view with id plus, or the
        // lookups below return null.
        View view = inflater.inflate(R.layout.fragment_channel, container, false);

        // Set the adapter
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        mPlus = view.findViewById(R.id.plus);
        mPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view1) {
                // A new input field is created on each click, so no text carries over from an
                // earlier add.
                final EditText input = new EditText(mListener);
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.ch_add));
                builder.setMessage(getResources().getString(R.string.ch_add_desc));
                builder.setCancelable(false);
                builder.setView(input);


                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // findPrior guards against duplicates: if the tag already exists, nothing
                        // changes and the dialog only closes.
                        if(!mListener.findPrior(input.getText().toString())){
                            mListener.priors.add(new VDARTagPrior(input.getText().toString()));
                            // The full list is synchronized after each add, and the displayed
                            // strings are rebuilt from it afterwards.
                            mListener.synchronize(mListener.priors);
                            reloadPriors();
                            mAdapter.notifyDataSetChanged();

                            // Firebase: new channel added
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Added Channel manually");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag");
                            bundle.putString("channel", input.getText().toString());
                            // The analytics event records the typed tag under the key "channel".
                            LaunchActivity.mFirebaseAnalytics.logEvent("add_channel_manually", bundle);
                        }
                        dialogInterface.dismiss();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                AlertDialog dialog =  builder.create();
                // Ties the input dialog to the hosting activity.
                dialog.setOwnerActivity(getActivity());
                dialog.show();
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt from the current priors each time the dialog resumes.
        reloadPriors();
        mAdapter.notifyDataSetChanged();

        Window wind = getDialog().getWindow();
        // Pins the dialog to the top of the screen, centered horizontally.
        wind.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);

        DisplayMetrics display   = getResources().getDisplayMetrics();
        // The dialog takes 90% of the screen width and 85% of its height, truncated to whole
        // pixels; a 1080 by 1920 screen gives 972 by 1632.
        int dialogWidth = Double.valueOf(display.widthPixels * 0.9).intValue();
        int dialogHeight = Double.valueOf(display.heightPixels * 0.85).intValue();

        wind.setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            mCallback = (OnChannelDeletedListener) activity;
            mListener = (LaunchActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChannelDeletedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared; mCallback keeps pointing at the activity after detach.
        mListener = null;
    }

    /**
     * position counts rows in the filtered list, which omits the sample prior.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (mListener != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.ch_delete))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {

                            // The sample prior at the start isn't shown in the list,
                            // so skip it!
                            int index = position;
                            // Every prior is cast to VDARTagPrior; any other prior type throws
                            // ClassCastException.
                            if (mListener.priors.size() > 0 && ((VDARTagPrior) mListener.priors.get(0)).getTag().equals("aliveSamples")) {
                                index = position + 1;
                            }

                            // Firebase: delete channel
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Delete Channel");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag");
                            // The tag is read for the event before the prior is removed, while the
                            // index still points at it.
                            bundle.putString("channel", ((VDARTagPrior) mListener.priors.get(index)).getTag());
                            LaunchActivity.mFirebaseAnalytics.logEvent("del_channel", bundle);

                            mListener.priors.remove(index);

                            // The shortened list is synchronized before the display is rebuilt and
                            // the host is told about the deletion.
                            mListener.synchronize(mListener.priors);
                            reloadPriors();

                            mAdapter.notifyDataSetChanged();
                            // The host is notified only after the list and adapter have been
                            // updated.
                            mCallback.onChannelDeleted();
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Sets the text of the list's empty view, if it is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        // onCreateView must have run first, or mListView is still null.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

    /**
     * Clears and refills priorStrings in place with the tag of every prior except "aliveSamples",
     * wherever it sits in the list. mListener must be attached.
     */
    private void reloadPriors() {
        priorStrings.clear();
        for (VDARPrior prior : mListener.priors) {

            VDARTagPrior vdarTagPrior = (VDARTagPrior) prior;

            // Filter out the sample prior
            if (!vdarTagPrior.getTag().equals("aliveSamples")) {
                priorStrings.add(vdarTagPrior.getTag());
            }
        }
    }

    /**
     * Implemented by the host activity and called once after each confirmed deletion.
     */
    public interface OnChannelDeletedListener{
        public void onChannelDeleted();
    }

}
