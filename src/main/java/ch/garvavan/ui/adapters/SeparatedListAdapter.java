/*
 * Joins several list adapters into one list, putting a header row before each section's items.
 * Sections keep the order they were added in. Every lookup walks them, subtracting each section's
 * size (item count plus one header) from the position until the position falls inside a section.
 * View type 0 is for headers, and each section's own types are shifted past those of earlier
 * sections.
 */
package ch.garvavan.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import ch.garvavan.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Insertion-ordered; a repeated name keeps its first place and gets the new adapter, while
     * headers gains another title.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    public final SectionHeaderAdapter headers;


    public SeparatedListAdapter(Context context) {
        headers = new SectionHeaderAdapter(context, R.layout.nearby_list_header);
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * Example: section A with 2 items and section B with none. Position 0 is A's header, 1 and 2
     * are A's items, 3 is B's header, and 4 or more returns null.
     */
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return (section);
            }

            if (position < size) {
                return (adapter.getItem(position - 1));
            }

            position -= size;
        }
        return (null);
    }

    public int getCount() {
        int total = 0;

        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return (total);
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 to count the header type.
        int total = 1;

        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }

        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // type is the first type number of the current section, so a section's types never collide
        // with the header type 0 or with another section's types.
        int type = 1;

        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }

            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Reached only for positions past the last row.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * ListView hands back a convertView only of the same view type, so each header or section
     * adapter receives one of its own rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;

        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                // Passes the section's index to pick its title, and its size so an empty section
                // shows its message.
                return headers.getHeaderView(sectionnum, size, convertView, parent);
            }

            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }

            position -= size;
            sectionnum++;
        }

        return (null);
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }
}
