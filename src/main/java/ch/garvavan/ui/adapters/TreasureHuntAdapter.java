/*
 * Binds treasure hunts to list rows with a name, a description, an image that Glide loads from
 * each hunt's link, and a delete button that can be hidden. Rows read from a private copy of the
 * hunts that refresh() replaces. A delete removes the entry at the row's position from
 * CouponFragment.hunts and then shows that list.
 */
package ch.garvavan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garvavan.R;
import ch.garvavan.model.TreasureHunt;
import ch.garvavan.ui.CouponFragment;
import ch.garvavan.util.GlideApp;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class TreasureHuntAdapter extends ArrayAdapter<TreasureHunt> {
    private static final String TAG = "TreasureHuntAdapter";
    TextView tv;
    /**
     * Read by getCount and getView; the constructor and refresh() fill it.
     */
    private List<TreasureHunt> data = null;
    int layoutId;
    Context context;
    /**
     * When false, each newly inflated row hides its delete button while keeping its layout space.
     */
    boolean delbutton;

    /**
     * Copies hunts into a private list, so later changes to the caller's list show only after
     * refresh().
     */
    public TreasureHuntAdapter(Context context, int resource, List<TreasureHunt> hunts, boolean b) {
        super(context, resource, hunts);
        layoutId = resource;
        this.context = context;
        data = new ArrayList<>();
        data.addAll(hunts);
        delbutton=b;
    }

    /**
     * Replaces the rows with hunts and makes the list rebind the visible rows.
     */
    public void refresh(List<TreasureHunt> hunts) {
        data.clear();
        data.addAll(hunts);
        notifyDataSetChanged();
    }

    /**
     * Views of one row, found once on inflation and kept in the row's tag.
     */
    static class Holder {
        int id;
        TextView name;
        TextView scanD;
        ImageView thumb;
        Button del;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        Holder holder = null;

        if (view == null) {
            // The cast requires the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            holder = new Holder();

            holder.name = view.findViewById(R.id.name);

            holder.del = view.findViewById(R.id.loeschen);
            if (!delbutton) {
                holder.del.setVisibility(View.INVISIBLE);
            }

            holder.scanD = view.findViewById(R.id.description);

            holder.name.setText(data.get(position).getName());

            holder.thumb = view.findViewById(R.id.thumbnail);
            // One listener per inflated row; it reads the position from the button tag at click
            // time, which every bind resets, so a recycled row deletes the hunt it now shows.
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = (int) view.getTag();
                    CouponFragment.hunts.remove(idx);
                    refresh(CouponFragment.hunts);
                }
            });
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Keys the thumbnail view by the hunt id, as a string, in the same tag slot the other
        // adapters use.
        holder.thumb.setTag(R.id.thumbnail, Integer.toString(data.get(position).getId()));

        // Glide ties the load to the ImageView, so rebinding a recycled row replaces any earlier
        // request; a transparent placeholder shows until the image arrives, and the result is
        // cached on disk.
        GlideApp
                .with(getContext())
                .load(data.get(position).getImageLink())
                .placeholder(R.drawable.transparent)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.thumb);

        // Must be set on every bind, since the click listener reads the position from here.
        holder.del.setTag(position);
        holder.id = position;
        holder.name.setText(data.get(position).getName());
        String sdesc = data.get(position).getDescription();
        holder.scanD.setText(sdesc);

        return view;
    }
}
