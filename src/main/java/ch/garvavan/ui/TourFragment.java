/*
 * Shows the tour screen by inflating one fixed layout, with no state or data binding; the fragment
 * manager, not the inflater, attaches the view to the container.
 */
package ch.garvavan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.garvavan.R;

public class TourFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tour, container, false);
    }
}
