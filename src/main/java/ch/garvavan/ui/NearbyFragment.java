/*
 * Hosts either a map or a list of nearby items in a child container, and relays location events
 * and context requests between those children and the host. onCreateView starts LocationHandler
 * with this fragment as its listener and runs a first scan. Each onResume calls switchFragment,
 * which adds a map child when the container is empty and otherwise swaps map for list or list for
 * map. onPause commits a removal for every child. Location callbacks go to whichever child fills
 * the container, and presentContext passes straight to the listener taken from the host
 * LaunchActivity.
 */
package ch.garvavan.ui;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ch.garvavan.R;
import ch.garvavan.gps.LocationHandler;
import ch.garvavan.model.LocationConfigListener;
import ch.garvavan.model.PresentContextListener;
import ch.garvavan.util.Log;

public class NearbyFragment extends Fragment implements LocationConfigListener, PresentContextListener, NearbyListFragment.OnFragmentInteractionListener, NearbyMapFragment.OnFragmentInteractionListener {
    private ImageView nearby_switch;
    private RadioGroup toggle;
    private ViewGroup nearbyContentParent;
    private PresentContextListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Get the PresentContextListener from the host so we can send events to it
            listener = ((LaunchActivity) context).getPresentContextListener();
        } catch (ClassCastException e) {
            // The context is not a LaunchActivity, throw exception
            throw new ClassCastException(context.toString()
                    + " must contain PresentContextListener");
        }
    }

    @Override
    public void onPause() {
        Log.d(getClass().toString(), "onPause");
        super.onPause();

        // Children are removed on every pause, so the container is rebuilt by switchFragment on
        // the next resume.
        unLoadFragments();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View parent = inflater.inflate(R.layout.fragment_nearby, container, false);
        nearbyContentParent = parent.findViewById(R.id.nearby_content_parent);
        toggle = parent.findViewById(R.id.toggle);

        nearby_switch = parent.findViewById(R.id.nearby_switch);

        nearby_switch.setOnClickListener(view -> switchFragment());

        // Init the location handler and run a first scan
        LocationHandler.init(getActivity(), this);
        // init runs first so LocationHandler has this fragment as its listener before the scan
        // starts.
        LocationHandler.scan(3000);

        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        switchFragment();
    }

    private void unLoadFragments() {
        if (this.getChildFragmentManager().getFragments() == null) { return; }
        // Each child is removed in its own transaction; commit applies each removal
        // asynchronously.
        for (Fragment f : this.getChildFragmentManager().getFragments()) {
            this.getChildFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    private void switchFragment() {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        final Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.nearby_content_parent);
        // Defaults to a map, which is used when the container is empty or holds some other
        // fragment type.
        Fragment newFragment = new NearbyMapFragment();

        // With the map showing, the list replaces it and the button gets the map icon as the way
        // back; with the list showing, a map replaces it and the button gets the list icon.
        if (currentFragment instanceof NearbyMapFragment) {
            newFragment = new NearbyListFragment();
            getActivity().runOnUiThread(() -> nearby_switch.setImageDrawable(getResources().getDrawable(R.drawable.nearby_map_icon)));

        } else if (currentFragment instanceof NearbyListFragment) {
            newFragment = new NearbyMapFragment();
            getActivity().runOnUiThread(() -> nearby_switch.setImageDrawable(getResources().getDrawable(R.drawable.nearby_list_icon)));
        }

        // A swap goes on the back stack so Back returns to the previous child. The first child is
        // added without a back stack entry, so Back cannot undo it into an empty container.
        if (currentFragment != null) {
            transaction.replace(R.id.nearby_content_parent, newFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            transaction.add(R.id.nearby_content_parent, newFragment)
                    .commit();
        }
    }

    private void loadFragment(final int id) {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        final Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.nearby_content_parent);

        Fragment newFragment = null;

        // Maps the checked radio id to a fresh child: toggle_map gives a map and toggle_nearby
        // gives a list.
        switch (id) {
            case R.id.toggle_map:
                newFragment = new NearbyMapFragment();
                break;

            case R.id.toggle_nearby:
                newFragment = new NearbyListFragment();
                break;
        }

        if (currentFragment != null) {
            transaction.replace(R.id.nearby_content_parent, newFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            transaction.add(R.id.nearby_content_parent, newFragment)
                    .commit();
        }
    }

    private void initToggles() {
        // RadioGroup reports -1 when no button is checked, so the map toggle becomes the default
        // selection.
        if (toggle.getCheckedRadioButtonId() == -1) {
            // No radio button is checked
            toggle.check(R.id.toggle_map);
        }

        toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Each later selection loads the matching child through loadFragment.
                loadFragment(id);
            }
        });

    }

    @Override
    public void nearbyListInteraction(Uri uri) {

    }

    @Override
    public void nearbyMapInteraction(Uri uri) {

    }

    @Override
    public void locationPermissionJustGranted() {
        // LocationHandler is re-initialised after permission is granted, then the current child is
        // told if it listens for location configuration.
        LocationHandler.init(getActivity(), this);
        final Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.nearby_content_parent);

        if (currentFragment instanceof LocationConfigListener) {
            ((LocationConfigListener) currentFragment).locationPermissionJustGranted();
        }
    }


    @Override
    public void locationChanged(Location location) {
        // Only a child implementing LocationConfigListener receives the new location; otherwise it
        // is dropped.
        final Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.nearby_content_parent);

        if (currentFragment instanceof LocationConfigListener) {
            ((LocationConfigListener) currentFragment).locationChanged(location);
        }
    }

    @Override
    public void presentContext(String contextId) {
        // listener is the one obtained in onAttach, and the context id is passed through
        // unchanged.
        listener.presentContext(contextId);
    }
}
