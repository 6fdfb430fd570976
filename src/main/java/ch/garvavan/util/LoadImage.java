/*
 * Downloads a bitmap over HTTP off the UI thread and shows it in an ImageView, reading the URL
 * from the view's tag. The URL is captured when the task is built, so onPostExecute can compare it
 * with the view's current tag and drop a result meant for a URL the view no longer shows. A failed
 * download hides the view.
 */
package ch.garvavan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadImage extends AsyncTask<Object, Void, Bitmap> {

    ImageView iv;
    String path;

    public LoadImage(ImageView view) {
        this.iv = view;
        // The view must already carry a non-null tag, because toString is called on it here.
        this.path = iv.getTag().toString();
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bitmap = null;
        try {
            Log.i("test", path);
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null after any exception, or when BitmapFactory cannot decode the stream, which sends
        // onPostExecute to the hide branch.
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap b) {
        Log.i("test", this.iv.getTag().toString());
        if(!iv.getTag().toString().equals(this.path))
           /* The path is not same. This means that this
              image view is handled by some other async task.
              We don't do anything and return. */
            return;

        // GONE removes the view from layout, so a failed image leaves no empty space.
        if (b != null && iv != null)
            iv.setImageBitmap(b);
        else
            iv.setVisibility(View.GONE);
    }
}
