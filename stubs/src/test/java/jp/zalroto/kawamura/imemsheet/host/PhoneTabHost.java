// Stand-in for the phone's TabHost on the host (Robolectric), registered for every test in
// src/test/resources/robolectric.properties. Robolectric's own TabHost shadow keeps the tab specs to
// itself and adds each indicator to the TabHost, not to its TabWidget, so no tab button can be
// tapped. These shadows have no members of their own: the framework's TabHost and TabSpec code runs
// as on a phone, the buttons sit in a row in the TabWidget and a tap switches the tab.
package jp.zalroto.kawamura.imemsheet.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class PhoneTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class PhoneTabSpec {
    }
}
