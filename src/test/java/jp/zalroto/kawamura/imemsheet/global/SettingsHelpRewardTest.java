/*
 * Drives the settings, help, web-page and reward activities under Robolectric after a fresh top
 * screen, checking what each preference shows and what it starts. Before each test the static file
 * and PDF caches and the tag singleton are cleared, and the billing bind action is made
 * unbindable, so every purchase path sees no connection. Preferences are clicked by calling their
 * click listeners through a shared helper. Started activities, toasts and dialogs are read back
 * through Robolectric shadows.
 */
package jp.zalroto.kawamura.imemsheet.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.zalroto.kawamura.imemsheet.R;
import jp.zalroto.kawamura.imemsheet.TopViewActivity;
import jp.zalroto.kawamura.imemsheet.imageobject.ImageObject;
import jp.zalroto.kawamura.imemsheet.imageobject.TagMaster;

/**
 * Settings, help and the reward screen, reached from the top screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpRewardTest {

    /**
     * Runs before every test. The statics must be null and the billing action unbindable before
     * the top screen is set up, so that it starts from empty caches and with billing unavailable.
     */
    @Before
    public void launchTop() {
        // Nulling these drops groups and tags cached by earlier tests, which would otherwise point
        // at those tests' files directories.
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allFiles", null);
        ReflectionHelpers.setStaticField(GlobalObjects.class, "allPDFs", null);
        ReflectionHelpers.setStaticField(TagMaster.class, "singleton", null);
        // this device has no Play Store: binding the billing service fails
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // setup() runs create, start and resume, so the top screen is fully initialised before any
        // test body runs.
        Robolectric.buildActivity(TopViewActivity.class).setup();
    }

    /**
     * The order matters here. The image is loaded before the resolution changes, so the change has
     * a loaded bitmap to decode again.
     */
    @Test
    public void settingsShowSummariesAndBillingStaysUnpaid() {
        // a stored 600 x 800 image, loaded at the first run's resolution
        ImageObject image = new ImageObject(GlobalObjects.saveImage(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)));
        image.createVividImage(null);
        // refreshList makes the file list pick up the newly saved image, so get(0) returns it.
        GlobalObjects.getAllFiles().refreshList();
        ((ImageObject) GlobalObjects.getAllFiles().get(0)).getBitmap();

        GlobalPreferenceActivity settings = Robolectric.buildActivity(GlobalPreferenceActivity.class).setup().get();
        // The settings fragment is looked up in android.R.id.content. The cast fails if something
        // else is shown there.
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        ListPreference resolution = (ListPreference) prefs.findPreference("imageResolution");
        assertNotNull(resolution.getEntry());
        // The summary equals the selected entry, so the summary follows the stored value.
        assertEquals(resolution.getEntry(), resolution.getSummary());
        // high resolution: the loaded image is decoded again to fit 1536 px
        resolution.setValue("0");
        // Worked number: fitting the 800 px height to 1536 gives a factor of 1.92, so the 600 px
        // width becomes 1152.
        assertEquals(1152, ((ImageObject) GlobalObjects.getAllFiles().get(0)).getBitmap().getWidth());
        ListPreference filter = (ListPreference) prefs.findPreference("filterPosition");
        filter.setValue("1");
        assertEquals(filter.getEntries()[1], filter.getSummary());
        assertEquals(56, GlobalObjects.getFilterPercentage());
        // These keys are not on the screen, so findPreference returns null for them.
        assertNull(prefs.findPreference("cameraResolution"));
        assertNull(prefs.findPreference("develop"));
        assertEquals(GlobalObjects.getVersionCode(), prefs.findPreference("version").getSummary());

        // support mail carries the device report
        click(prefs, "mail");
        // getNextStartedActivity takes the intent queued by the click, and it is null if the click
        // started nothing.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("MODEL: "));

        // purchase cannot connect, restore reports failure, nothing unlocks
        click(prefs, "removeAdAddon");
        click(prefs, "unlimitAddon");
        // Only the latest toast is read, so this asserts the message of the second add-on click.
        assertEquals(settings.getString(R.string.cannotConnectGooglePlay), ShadowToast.getTextOfLatestToast());
        click(prefs, "restore");
        assertEquals(settings.getString(R.string.cannotConnectGooglePlay),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Idling the main looper runs any queued callbacks before the unlock flags are read, so a
        // late unlock would still fail the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GlobalObjects.isRemoveAD() || GlobalObjects.isUnlimited() || GlobalObjects.isUnlimitPDF());
    }

    @Test
    public void eachHelpTopicOpensItsPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        PreferenceFragment topics = (PreferenceFragment) help.getFragmentManager().findFragmentById(android.R.id.content);
        // keys and urls are parallel arrays: index i of one pairs with index i of the other, so
        // both must keep the same length and order.
        String[] keys = {"helpAbout", "helpMenu", "helpStudy", "helpPDF", "helpEdit", "helpProperty", "helpAdjust", "helpSetting"};
        int[] urls = {R.string.helpAbout, R.string.helpMenu, R.string.helpStudy, R.string.helpPDF,
                R.string.helpEdit, R.string.helpProperty, R.string.helpAdjust, R.string.helpSetting};
        // After the loop, page holds the last topic's intent, the helpSetting one, which is then
        // opened.
        Intent page = null;
        for (int i = 0; i < keys.length; i++) {
            click(topics, keys[i]);
            page = shadowOf(help).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(help.getString(urls[i]), page.getStringExtra(WebViewActivity.PARAMETER_URL));
        }
        // Building the activity with that intent hands it the URL extra. The web view is taken as
        // the first child of the content root.
        Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow's last loaded URL shows that the page loaded the URL it was handed.
        assertEquals(help.getString(R.string.helpSetting), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void rewardScreenShowsCountWaitsForAdAndBuysThroughBilling() {
        // The message and the count checks below both expect 2 after these two calls.
        GlobalObjects.increaseReward();
        GlobalObjects.increaseReward();
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
        TextView message = (TextView) reward.findViewById(R.id.message);
        assertEquals(String.format(reward.getString(R.string.rewardMessage), 2), message.getText().toString());

        // the ad stand-in never has an ad: the button waits and a tap earns nothing
        Button watch = (Button) reward.findViewById(R.id.reward);
        // With no ad available, the button stays disabled and shows the waiting label, and the tap
        // must leave the count unchanged.
        assertFalse(watch.isEnabled());
        assertEquals(reward.getString(R.string.waitReward), watch.getText().toString());
        watch.performClick();
        assertEquals(2, GlobalObjects.getRewardCount());

        // The buy button reaches the same unbindable billing service, so it shows the connection
        // toast and the add-on stays locked.
        reward.findViewById(R.id.buyAddon).performClick();
        assertEquals(reward.getString(R.string.cannotConnectGooglePlay), ShadowToast.getTextOfLatestToast());
        assertFalse(GlobalObjects.isUnlimited());
    }

    /**
     * Calls the preference's click listener directly instead of dispatching a touch. A missing key
     * or a preference with no listener throws a NullPointerException.
     */
    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
