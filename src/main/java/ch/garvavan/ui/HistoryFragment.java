/*
 * Lists the entries held by HistorySingleton and forwards a tapped entry's context id to the
 * host's PresentContextListener. onAttach fetches that listener from the host, which must be a
 * LaunchActivity. onCreateView builds a HistoryAdapter over the current history, keeps it in the
 * static adapter field, and wires the clear button to empty the history and refresh that adapter.
 * onResume styles the list divider and sets history_empty as the view shown when the list has no
 * items.
 */
package ch.garvavan.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import ch.garvavan.R;
import ch.garvavan.model.PresentContextListener;
import ch.garvavan.ui.adapters.HistoryAdapter;
import ch.garvavan.util.HistorySingleton;
import ch.garvavan.util.Log;

public class HistoryFragment extends ListFragment {
    public static final int FORWARDED_FROM_HISTORY = 12345;

    public static HistoryAdapter adapter;
    public RelativeLayout history_empty;
    public TextView tv;
    boolean isUnused = true;
    ViewGroup container;
    private boolean first = true;
    private ImageView clear;
    private PresentContextListener listener = null;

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
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        Log.i("test", "create HistoryFragment");

        tv = new TextView(getActivity());
        this.container = container;

        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setVisibility(View.VISIBLE);
        // Assigning the static adapter here replaces any earlier instance each time the view is
        // created.
        setListAdapter(adapter = new HistoryAdapter(getActivity(), R.layout.history_list_cell, HistorySingleton.getHistory()));

        // Inflated without a parent, so no layout params from the container are applied to the
        // root.
        View view = inflater.inflate(R.layout.fragment_history, null);

        clear = view.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistorySingleton.clearHistory();
                adapter.refresh(HistorySingleton.getHistory());
                // The clear button is hidden after clearing, and at creation when the history is
                // already empty; no code here shows it again.
                clear.setVisibility(View.GONE);
            }
        });
        if (HistorySingleton.getHistory().isEmpty()) {
            clear.setVisibility(View.GONE);
        }

        history_empty = view.findViewById(R.id.history_empty);

        return view;
    }

    @Override
    public void onResume() {
        // getListView needs the created view, so the 1-pixel tab_normal divider and the empty view
        // are set here rather than in onCreateView.
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.tab_normal)));
        getListView().setDividerHeight(1);
        getListView().setEmptyView(history_empty);

        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (listener != null) {
            // The list position is used directly as an index into HistorySingleton, the same list
            // the adapter was built from; taps are ignored when no listener was obtained.
            listener.presentContext(HistorySingleton.getItem(position).getContextId());
        }
    }
}
