/*
 * Binds coupons to list rows with a name, a description, a thumbnail and an optional delete
 * button. The adapter works on its own copy of the coupons, which refresh() replaces. For each
 * bound row getView looks up the coupon's AR context. If that context lists the thumbnail file,
 * the image comes from a path already cached on the coupon or from a download whose observer
 * caches the path. Otherwise Glide loads a remote thumbnail, and the context, if any, is also
 * asked for its own thumbnail. Observers drop late results once a recycled row shows another
 * coupon id.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.garvavan.R;
import ch.garvavan.model.Coupon;
import ch.garvavan.ui.CouponFragment;
import ch.garvavan.util.GlideApp;
import ch.garvavan.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class CouponAdapter extends ArrayAdapter<Coupon> {
    private static final String TAG = "CouponAdapter";
    TextView tv;
    /**
     * Private copy of the coupons; getCount and getView read only this list, and refresh()
     * replaces its contents.
     */
    private ArrayList<Coupon> data = null;
    int layoutId;
    Context context;
    /**
     * Overwritten on every getView call; each observer keeps its own ImageView, so these fields
     * only hold the latest row's objects.
     */
    VDARContext vdarContext;
    Obs obs;
    ObsAsync obsAsync;
    /**
     * Fixed per adapter: when false, each newly inflated row hides its delete button but keeps its
     * space in the layout.
     */
    boolean delbutton;

    /**
     * Copies objects, so changes to the caller's list show only after refresh(); resource is the
     * row layout inflated for each new row.
     */
    public CouponAdapter(Context context, int resource, ArrayList<Coupon> objects, boolean b) {
        super(context, resource, objects);
        layoutId = resource;
        this.context = context;
        data = new ArrayList<>();
        data.addAll(objects);
        delbutton=b;
    }

    /**
     * Replaces the rows with the given coupons and makes the list rebind every visible row.
     */
    public void refresh(ArrayList<Coupon> coupons) {
        data.clear();
        data.addAll(coupons);
        notifyDataSetChanged();
    }

    /**
     * Views of one row, found once when the row is inflated and reused through the row's tag.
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

            holder.name.setText(data.get(position).name);

            holder.thumb = view.findViewById(R.id.thumbnail);
            // Created once per inflated row, so it reads the position from the button tag at click
            // time, which every bind resets to the row's current position. After the removal the
            // adapter shows CouponFragment.used, whatever list it was built from.
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int idx = (int) view.getTag();
                    CouponFragment.used.remove(idx);
                    refresh(CouponFragment.used);
                }
            });
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Looked up on every bind, since a recycled row may now show another coupon; null when the
        // SDK holds no context for this id.
        vdarContext = VDARSDKController.getInstance().getContext(data.get(position).id);
        // Must be set before the observers are built, because their constructors read this tag as
        // the id the row showed when the request started.
        holder.thumb.setTag(R.id.thumbnail, data.get(position).id);
        // getView() returns a view per item for each position so we need observer per position
        obs = new Obs(holder.thumb, position);
        obsAsync = new ObsAsync(holder.thumb);
        String tn;
        // Example: a subId of "2" asks for "2_thumbnail.jpg"; a coupon without subId asks for
        // "thumbnail.jpg".
        if (data.get(position).subId == null) {
            tn = "thumbnail.jpg";
        } else {
            tn = data.get(position).subId + "_thumbnail.jpg";
        }
        if (vdarContext != null && vdarContext.getContextFiles().contains(tn)) {

            // A null path means this coupon's file has not been fetched yet; Obs stores the
            // downloaded path on the coupon so the next bind loads it from disk through Glide.
            if(data.get(position).imgThumbPath == null) {
                vdarContext.getContextFile(tn, obs);
            } else {
                Log.d(TAG, String.format("Found image %s locally, trying to load from there!", data.get(position).imgThumbPath));
                GlideApp
                        .with(context)
                        .load(new File(data.get(position).imgThumbPath))
                        .into(holder.thumb);
            }
        } else {
            // Fallback when there is no context or it lacks the file: the remote thumbnail for the
            // coupon id, replaced by the voucher's third image URL when the coupon carries a
            // voucher.
            String scanThumbUrl = "https://armanager.ixtanix.com/api/api.php?getImageThumbnail="
                    + data.get(position).id;
            if (data.get(position).voucherDto != null) {
                scanThumbUrl = data.get(position).voucherDto.getThirdImageUrl();
            }
            GlideApp
                    .with(getContext())
                    .load(scanThumbUrl)
                    .placeholder(R.drawable.transparent)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.thumb);

            // The context's own thumbnail replaces whatever Glide showed when it arrives, provided
            // the row still shows the same id.
            if (vdarContext != null) {
                vdarContext.getContextImageThumbnailAsynchronously(obsAsync);
            }
        }
        // Reset on every bind so the delete listener of a recycled row removes the entry it now
        // shows.
        holder.del.setTag(position);
        holder.id = position;
        holder.name.setText(data.get(position).name);
        String sdesc = data.get(position).description;
        holder.scanD.setText(sdesc);

        return view;
    }

    /**
     * Receives a downloaded context file, shows it in its row and caches its path on the coupon at
     * the position bound when the request started.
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
            // The cast expects the update argument to carry the download info for the requested
            // file.
            VDARContext.ContextObserverUpdateInfo contextObserverUpdateInfo = (VDARContext.ContextObserverUpdateInfo) updatedFile;

            Log.d(TAG, String.format("Downloaded image file is located at: %s", contextObserverUpdateInfo.getDownloadedFilePath()));
            imageView.setImageDrawable(new BitmapDrawable(contextObserverUpdateInfo.getDownloadedFilePath()));
            // Caching the path lets later binds of this coupon skip the download.
            data.get(position).imgThumbPath = contextObserverUpdateInfo.getDownloadedFilePath();
        }
    }

    /**
     * Shows the Bitmap delivered for the context thumbnail, but only while the row still shows the
     * id captured at construction.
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
