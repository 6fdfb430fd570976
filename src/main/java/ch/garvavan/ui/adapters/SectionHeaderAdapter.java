/*
 * Holds section titles and builds header rows for SeparatedListAdapter, which passes each
 * section's index and its row count including the header. A header shows its title and, when the
 * section has no items, an empty-section message chosen by the section index.
 */
package ch.garvavan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.garvavan.R;

public class SectionHeaderAdapter extends ArrayAdapter<String> {
    public SectionHeaderAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * position indexes the titles in the order they were added; a given convertView is reused,
     * otherwise the header layout is inflated.
     */
    public View getHeaderView(int position, int totalSectionCount, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.nearby_list_header, parent, false);
        }

        setEmptyTextIfNeeded(position, totalSectionCount, view);

        TextView textView = view.findViewById(R.id.list_header_title);

        textView.setText(getItem(position));
        return view;
    }

    private void setEmptyTextIfNeeded(int position, int totalSectionCount, View view) {
        TextView emptyText = view.findViewById(R.id.list_header_emptytext);
        // SeparatedListAdapter passes the section's item count plus one, so 1 means an empty
        // section. Example: an empty first section (position 0) shows the beacon text, and any
        // later empty section shows the gps text.
        boolean displayEmptyText = totalSectionCount == 1;

        if (displayEmptyText) {
            emptyText.setText(position == 0
                    ? getContext().getString(R.string.beacon_empty_text)
                    : getContext().getString(R.string.gps_empty_text));

            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }
}
