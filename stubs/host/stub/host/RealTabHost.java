/*
 * Stand-in for the device's TabHost: Robolectric's own shadows of TabHost and its TabSpec re-fire the
 * tab listener when the current tab is selected again (MainActivity's TabManager then recurses) and
 * never build the tabs' indicators and content. These shadows implement nothing, so Android's own
 * TabHost code runs, as on a phone. Named in robolectric.properties (shadows=).
 */
package stub.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
