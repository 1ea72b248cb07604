/*
 * Shows a list of help topics and opens each one in WebViewActivity. The activity registers itself
 * as the current activity in GlobalObjects and installs HelpFragment, which loads the topics from
 * R.xml.help and gives each row a WebActionListener holding that topic's localized URL string. A
 * click passes that URL to gotoHelp, which starts WebViewActivity with it as PARAMETER_URL.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import jp.zalroto.kawamura.imemsheet.R;

public class HelpActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObjects.setCurrentActivity(this);
        HelpFragment childFragment = new HelpFragment();
        // Set before the commit, so the fragment already has its parent when it is created.
        childFragment.parent = this;
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, childFragment).commit();
    }

    public static class HelpFragment extends PreferenceFragment {

        /**
         * Used as the Context of the intent in gotoHelp; it is set only when HelpActivity.onCreate
         * creates the fragment.
         */
        Activity parent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.help);

            Preference helpAbout = findPreference("helpAbout");
            helpAbout.setOnPreferenceClickListener(new WebActionListener(R.string.helpAbout));

            Preference helpMenu = findPreference("helpMenu");
            helpMenu.setOnPreferenceClickListener(new WebActionListener(R.string.helpMenu));

            Preference helpStudy = findPreference("helpStudy");
            helpStudy.setOnPreferenceClickListener(new WebActionListener(R.string.helpStudy));

            Preference helpPDF = findPreference("helpPDF");
            helpPDF.setOnPreferenceClickListener(new WebActionListener(R.string.helpPDF));

            Preference helpEdit = findPreference("helpEdit");
            helpEdit.setOnPreferenceClickListener(new WebActionListener(R.string.helpEdit));

            Preference helpProperty = findPreference("helpProperty");
            helpProperty.setOnPreferenceClickListener(new WebActionListener(R.string.helpProperty));

            Preference helpAdjust = findPreference("helpAdjust");
            helpAdjust.setOnPreferenceClickListener(new WebActionListener(R.string.helpAdjust));

            Preference helpSetting = findPreference("helpSetting");
            helpSetting.setOnPreferenceClickListener(new WebActionListener(R.string.helpSetting));
        }

        private void gotoHelp(String url) {
            Log.d("HelpActivity", url);
            Intent gotoIntent = new Intent(parent, WebViewActivity.class);
            gotoIntent.putExtra(WebViewActivity.PARAMETER_URL, url);
            startActivity(gotoIntent);
        }

        /**
         * Looks up the URL once, when the listener is built in onCreate, so every click of a row
         * opens the same address.
         */
        private class WebActionListener implements Preference.OnPreferenceClickListener {
            private String url;

            public WebActionListener(int urlId) {
                url = GlobalObjects.getLocalizedString(urlId);
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                gotoHelp(url);
                // Returning false reports the click as not handled, after the help page has
                // already been started.
                return false;
            }
        }
    }
}
