// Stand-in for the phone's Activity.getCurrentFocus() on the host (Robolectric), registered for
// every test in src/test/resources/robolectric.properties. Robolectric's activity shadow answers only
// what a test recorded with setCurrentFocus; a phone answers the window's focused view, and so does
// this shadow. Everything else is Robolectric's own activity shadow.
package jp.zalroto.kawamura.imemsheet.host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class PhoneFocusActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    protected View getCurrentFocus() {
        return realActivity.getWindow().getCurrentFocus();
    }
}
