package ch.garvavan;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: lets TabHost and its TabSpec run Android's own code, which puts each tab's indicator
 * into the TabWidget as a device does. Robolectric's default shadows only list the tabs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
