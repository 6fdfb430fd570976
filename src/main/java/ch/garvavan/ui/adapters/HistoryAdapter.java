/*
 * Binds history items to list rows with a name, a description and a thumbnail, using a private
 * copy of the items that refresh() replaces. getView looks up the AR context for each item's id.
 * When that context lists thumbnail.jpg, the image is loaded from a path already stored on the
 * item, or downloaded through an observer that stores the path. Otherwise Glide loads a remote
 * thumbnail by id. Observers compare the row's thumbnail tag with the id they started with and
 * drop results for recycled rows.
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
import ch.garvavan.model.HistoryItem;
import ch.garvavan.util.GlideApp;
import ch.garvavan.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class HistoryAdapter extends ArrayAdapter<HistoryItem> {
    private static final String TAG = "HistoryAdapter";
    TextView tv;
    /**
     * Private copy read by getCount and getView; refresh() replaces its contents.
     */
    private ArrayList<HistoryItem> data = null;
    int layoutId;
    Context context;
    /**
     * Overwritten on every bind; each observer holds its own row's ImageView.
     */
    VDARContext vdarContext;
    Obs obs;
    ObsAsync obsAsync;

    /**
     * Copies history, so later changes to the caller's list show only after refresh().
     */
    public HistoryAdapter(Context context, int resource, ArrayList<HistoryItem> history) {
        super(context, resource, history);
        layoutId = resource;
        this.context = context;
        data = new ArrayList<>();

        data.addAll(history);
    }

    /**
     * Replaces the rows with h and makes the list rebind the visible rows.
     */
    public void refresh(ArrayList<HistoryItem> h) {
        data.clear();
        data.addAll(h);
        notifyDataSetChanged();
    }

    /**
     * Views of one row, found once on inflation and kept in the row's tag for reuse.
     */
    static class Holder {
        int id;
        TextView name;
        TextView scanD;
        ImageView thumb;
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

            holder.scanD = view.findViewById(R.id.description);

            holder.name.setText(data.get(position).getName());

            holder.thumb = view.findViewById(R.id.thumbnail);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Looked up on every bind, since a recycled row may now show another item; null when the
        // SDK holds no context for this id.
        vdarContext = VDARSDKController.getInstance().getContext(data.get(position).getId());
        // Set before the observers are built, since their constructors read this tag as the id the
        // row showed when the request started.
        holder.thumb.setTag(R.id.thumbnail, data.get(position).getId());
        obs = new Obs(holder.thumb, position);
        obsAsync = new ObsAsync(holder.thumb);
        if (vdarContext != null && vdarContext.getContextFiles().contains("thumbnail.jpg")) {

            // A null path means the file has not been downloaded for this item; Obs stores the
            // path so later binds take the local branch.
            if(data.get(position).getImgThumbPath() == null) {
                // A recycled row drops the earlier item's image and any pending Glide load first.
                GlideApp.with(context).clear(holder.thumb);
                holder.thumb.setImageDrawable(null);
                vdarContext.getContextFile("thumbnail.jpg", obs);
            } else {
                Log.d(TAG, String.format("Found image %s locally, trying to load from there!", data.get(position).getImgThumbPath()));
                GlideApp
                        .with(context)
                        .load(new File(data.get(position).getImgThumbPath()))
                        .into(holder.thumb);
            }
        } else {
            // With no context, or one lacking thumbnail.jpg, Glide loads the remote thumbnail for
            // the item id, shows a transparent placeholder until it arrives and caches it on disk.
            String scanThumbUrl = "https://armanager.ixtanix.com/api/api.php?getImageThumbnail=" + data.get(position).getId();
            GlideApp
                    .with(getContext())
                    .load(scanThumbUrl)
                    .placeholder(R.drawable.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.thumb);


        }
        holder.id = position;
        holder.name.setText(data.get(position).getName());
        String sdesc = data.get(position).getDescription();
        holder.scanD.setText(sdesc);

        return view;
    }

    /**
     * Receives a downloaded context file, stores its path on the item at the captured position and
     * shows it, unless the row has since been rebound to another id.
     */
    class Obs implements Observer {
        ImageView imageView;
        String tag;
        private int position;

        public Obs(ImageView imageView, int pos) {
            this.imageView = imageView;
            position = pos;
            tag = imageView.getTag(R.id.thumbnail).toString();
        }

        @Override
        public void update(Observable o, Object updatedFile) {
            // Check that the view is still relevant, as the view can be reused elsewhere (if the list is longer than the screen).
            if (!imageView.getTag(R.id.thumbnail).toString().equals(tag)) {
                return;
            }
            VDARContext.ContextObserverUpdateInfo contextObserverUpdateInfo = (VDARContext.ContextObserverUpdateInfo) updatedFile;

            Log.d(TAG, String.format("Downloaded image file is located at: %s for position %d", contextObserverUpdateInfo.getDownloadedFilePath(), position));
            // Storing the path before showing the image lets the next bind of this item load from
            // disk.
            data.get(position).setImgThumbPath(contextObserverUpdateInfo.getDownloadedFilePath());
            imageView.setImageDrawable(new BitmapDrawable(contextObserverUpdateInfo.getDownloadedFilePath()));
        }
    }

    /**
     * Shows a Bitmap delivered to it on its row while the row's tag still holds the id captured at
     * construction.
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
