package ch.garvavan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import ch.garvavan.model.PresentContextListener;

import com.ixtanix.android.vdarsdk.VDARAnnotationView;
import com.ixtanix.android.vdarsdk.VDARSDKController;

/**
 * Shows a single AR context preview full screen. The context is named by the "model" extra of the
 * launching intent.
 */
public class PreviewActivity extends Activity {

    String model;
    PresentContextListener listener;

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate always runs before this, so model is already read when the preview is requested
        // again on each return to the foreground. Without a model there is nothing to preview.
        if (model != null)
            VDARSDKController.getInstance().previewContext(model,null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK must be started and bound to this activity before the annotation view is created
        // and before any previewContext call.
        VDARSDKController.startSDK(this,getApplicationContext().getFilesDir().getAbsolutePath(),
                "YOUR_VDAR_LICENSE_KEY");
        VDARSDKController.getInstance().setActivity(this);
        VDARSDKController.getInstance().setEnableCodesRecognition(false);
        VDARSDKController.getInstance().registerEventReceiver(null);

        FrameLayout rl = new FrameLayout(this);

        //Create a new annotation view and add it to the layout so we can see the content
        VDARAnnotationView previewView= new VDARAnnotationView(this);
        previewView.setZOrderMediaOverlay(true);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        rl.addView(previewView);


        setContentView(rl);
        Bundle bundle = getIntent().getExtras();
        // Without extras or a "model" key, model stays null and no preview is requested here.
        model = bundle == null ? null : bundle.getString("model");

        if (model != null) {
            VDARSDKController.getInstance().previewContext(model, null);
        }
    }
}
