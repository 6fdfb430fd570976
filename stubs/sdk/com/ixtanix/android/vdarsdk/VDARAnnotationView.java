/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observer;

/** The surface the renderer draws the AR content on; no renderer runs here, so it stays empty. */
public class VDARAnnotationView extends SurfaceView {
    private boolean darkScreenMode;
    private float animationSpeed = 1f;
    private boolean running;

    public VDARAnnotationView(Context context) {
        super(context);
    }

    public void setDarkScreenMode(boolean dark) {
        darkScreenMode = dark;
        setBackgroundColor(dark ? Color.BLACK : Color.TRANSPARENT);
    }

    public boolean getDarkScreenMode() {
        return darkScreenMode;
    }

    public void setAnimationSpeed(float speed) {
        animationSpeed = speed;
    }

    public void onResume() {
        running = true;
    }

    public void onPause() {
        running = false;
    }

    /** Writes what the view shows as a JPEG at path, then notifies the observer with the path. */
    public void captureScreenshot(String path, Observer observer) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            VDARSDKController.log(android.util.Log.ERROR, "VDARAnnotationView", "screenshot not written: " + e);
            return;
        }
        observer.update(null, path);
    }
}
