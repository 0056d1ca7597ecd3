/*
 * Stand-in for the device's search service: Robolectric's own shadow of SearchManager knows no
 * searchable activity. This one reads the activity's android.app.searchable meta-data (res/xml)
 * as Android does, so a SearchView bound to it offers suggestions and sends ACTION_SEARCH. And
 * Robolectric's shadow of Filter would run the suggestions query on the main thread; RealFilter lets
 * Android's own Filter run it on its worker thread, as on a phone (the app's provider waits there
 * for the server's answer, which arrives through the main thread).
 * Named in robolectric.properties (shadows=).
 */
package stub.host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.Filter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Only getSearchableInfo is replaced. It parses the activity's searchable XML through
 * SearchableInfo's hidden getActivityMetaData, and gives null for an unknown activity or one
 * without that meta-data.
 */
@Implements(SearchManager.class)
public class RealSearchManager {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo activity = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            XmlResourceParser xml = activity.loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
            return xml == null ? null : ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, component));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Implements(Filter.class)
    public static class RealFilter {
    }
}
