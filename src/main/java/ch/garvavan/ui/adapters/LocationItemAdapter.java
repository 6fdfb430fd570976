/*
 * Binds nearby locations to list rows with a label, a formatted distance and a thumbnail, using a
 * private copy of the items that refresh() replaces. Each item carries its own AR context and
 * context id. When that context lists thumbnail.jpg, getView loads it from a path stored on the
 * item, or downloads it through an observer that stores the path. Otherwise Glide loads a remote
 * thumbnail by context id, and when a context exists its own thumbnail is also requested and shown
 * on arrival. Observers drop results whose row now shows another context id.
 */
package ch.garvavan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garvavan.R;
import ch.garvavan.model.LocationItem;
import ch.garvavan.util.FormatUtil;
import ch.garvavan.util.GlideApp;
import ch.garvavan.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixtanix.android.vdarsdk.VDARContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class LocationItemAdapter extends ArrayAdapter<LocationItem> {
    private static final String TAG = "LocationItemAdapter";
    TextView tv;
    /**
     * Read by getCount and getView; refresh() replaces its contents.
     */
    private ArrayList<LocationItem> data = null;
    int layoutId;
    Context context;
    /**
     * Overwritten on every bind; each observer keeps its own row's ImageView.
     */
    VDARContext vdarContext;
    Obs obs;
    ObsAsync obsAsync;

    /**
     * Copies locations into a private list, so later changes to the caller's list show only after
     * refresh().
     */
    public LocationItemAdapter(Context context, int resource, ArrayList<LocationItem> locations) {
        super(context, resource, locations);
        layoutId = resource;
        this.context = context;
        data = new ArrayList<>();

        data.addAll(locations);
    }

    /**
     * Replaces the rows with h and makes the list rebind the visible rows.
     */
    public void refresh(ArrayList<LocationItem> h) {
        data.clear();
        data.addAll(h);
        notifyDataSetChanged();
    }

    /**
     * Views of one row, found once on inflation and kept in the row's tag; distance holds the view
     * whose id is description.
     */
    static class Holder {
        int id;
        TextView name;
        TextView distance;
        ImageView thumb;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read once up front and used below for the context, the tag, the fallback URL and the
        // distance.
        LocationItem locationEntry = data.get(position);

        View view = convertView;
        Holder holder = null;

        if (view == null) {
            // The cast requires the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            holder = new Holder();

            holder.name = view.findViewById(R.id.name);

            holder.distance = view.findViewById(R.id.description);

            holder.name.setText(locationEntry.getLabel());

            holder.thumb = view.findViewById(R.id.thumbnail);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Taken from the item rather than looked up by id; null means only the remote thumbnail is
        // used.
        vdarContext = locationEntry.getContext();
        // Set before the observers are built, since their constructors read it as the context id
        // the row showed when the request started.
        holder.thumb.setTag(R.id.thumbnail, locationEntry.getContextId());
        obs = new Obs(holder.thumb, position);
        obsAsync = new ObsAsync(holder.thumb);
        if (vdarContext != null && vdarContext.getContextFiles().contains("thumbnail.jpg")) {

            // A null path means the file has not been fetched for this location; Obs stores it so
            // later binds load it from disk through Glide.
            if(data.get(position).imgThumbPath == null) {
                // A recycled row drops the earlier item's image and any pending Glide load first.
                GlideApp.with(context).clear(holder.thumb);
                holder.thumb.setImageDrawable(null);
                vdarContext.getContextFile("thumbnail.jpg", obs);
            } else {
                Log.d(TAG, String.format("Found image %s locally, trying to load from there!", locationEntry.imgThumbPath));
                GlideApp
                        .with(context)
                        .load(new File(data.get(position).imgThumbPath))
                        .into(holder.thumb);
            }
        } else {
            // Fallback for a missing context or thumbnail file: the remote thumbnail by context
            // id, with a transparent placeholder and disk caching.
            String scanThumbUrl = "https://armanager.ixtanix.com/api/api.php?getImageThumbnail="
                    + locationEntry.getContextId();
            GlideApp
                    .with(getContext())
                    .load(scanThumbUrl)
                    .placeholder(R.drawable.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.thumb);

            // The context's own thumbnail replaces the Glide image when ObsAsync receives it for a
            // row that still shows this context id.
            if (vdarContext != null) {
                vdarContext.getContextImageThumbnailAsynchronously(obsAsync);
            }
        }
        holder.id = position;
        holder.name.setText(data.get(position).getLabel());
        // The distance is formatted on every bind, so a refresh with updated distances changes the
        // text of visible rows.
        holder.distance.setText(FormatUtil.formatDistance(locationEntry.getDistanceFromCurrentPos()));

        return view;
    }

    /**
     * Shows a downloaded context file on its row and stores the path on the location at the
     * captured position, unless the row now shows another context id.
     */
    class Obs implements Observer {
        ImageView imageView;
        String tag;
        private int position;

        public Obs(ImageView imageView, int pos) {
            position = pos;
            this.imageView = imageView;
            tag = imageView.getTag(R.id.thumbnail).toString();
        }

        @Override
        public void update(Observable o, Object updatedFile) {
            // Check that the view is still relevant, as the view can be reused elsewhere (if the list is longer than the screen).
            if (!imageView.getTag(R.id.thumbnail).toString().equals(tag)) {
                return;
            }
            VDARContext.ContextObserverUpdateInfo contextObserverUpdateInfo = (VDARContext.ContextObserverUpdateInfo) updatedFile;

            Log.d(TAG, String.format("Downloaded image file is located at: %s", contextObserverUpdateInfo.getDownloadedFilePath()));
            imageView.setImageDrawable(new BitmapDrawable(contextObserverUpdateInfo.getDownloadedFilePath()));
            // Later binds of this location take the local branch and skip the download.
            data.get(position).imgThumbPath = contextObserverUpdateInfo.getDownloadedFilePath();
        }
    }

    /**
     * Shows the Bitmap delivered for the context thumbnail while the row's tag still holds the
     * captured context id.
     */
    class ObsAsync implements Observer {
        ImageView imageView;
        String tag;

        public ObsAsync(ImageView imageView) {
            this.imageView = imageView;
            tag = imageView.getTag(R.id.thumbnail).toString();
        }

        @Override
        public void update(Observable o, Object image) {
            // Check that the view is still relevant, as the view can be reused elsewhere (if the list is longer than the screen).
            if (!imageView.getTag(R.id.thumbnail).toString().equals(tag)) {
                return;
            }
            Bitmap bitmap = (Bitmap) image;

            imageView.setImageBitmap(bitmap);
        }
    }


}
