/*
 * Shows the app's settings screen and runs in-app purchases from it. The activity creates an
 * InAppPurchaseManager, registers itself as the current activity in GlobalObjects and installs
 * MyPrefsFragment. It hands the fragment a parent reference, which the fragment uses to store the
 * purchase rows in the activity's public fields and to attach their click listeners. A click calls
 * buy, which starts the purchase flow tagged with BUY_CODE. onActivityResult then reads the bought
 * product id, sets the matching GlobalObjects flag and marks the row purchased, while the set*
 * methods let other threads change those rows through the Handler.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import jp.zalroto.kawamura.imemsheet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalPreferenceActivity extends Activity {

    /**
     * Set by MyPrefsFragment.onCreate, and only when the fragment has a parent; read by
     * onActivityResult and the set* methods.
     */
    public Preference removeAd;
    public Preference unlimitFileNumber;
    public Preference unlimitPdfNumber;
    public Preference restoreButton;

    /**
     * Created first in onCreate, even when the activity then finishes at once, so onDestroy always
     * has a manager to unbind.
     */
    InAppPurchaseManager purchaseManager;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the main thread, where preference summaries may be changed.
     */
    Handler handler = new Handler();

    // 購入リクエストコード
    static final int BUY_CODE = 100;

    /**
     * Starts the store purchase for the given product id; the result comes back to
     * onActivityResult with BUY_CODE as its request code.
     */
    public void buy(String addon) {
        purchaseManager.buyAction(addon, BUY_CODE);
    }

    /**
     * The restore row in the fragment calls this to ask the manager for earlier purchases.
     */
    public void restore() {
        purchaseManager.restore();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only finished, non-cancelled results of this activity's purchase requests are handled;
        // any other result is ignored.
        if ((requestCode == BUY_CODE) && (resultCode == RESULT_OK)) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            // A response code of 0 counts as success, and a missing extra also reads as 0; any
            // other code is dropped without a message.
            if (response == 0) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    // The purchase data is JSON whose productId names the bought item, e.g.
                    // "unlimit_file_number" sets the unlimited-files flag and marks that row
                    // purchased; an unknown id changes nothing.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if(sku.equals("remove_ad")) {
                        GlobalObjects.setRemoveAd(true);
                        removeAd.setSummary(getString(R.string.purchased));
                    }
                    if(sku.equals("unlimit_file_number")) {
                        GlobalObjects.setUnlimit(true);
                        unlimitFileNumber.setSummary(getString(R.string.purchased));
                    }
                    if(sku.equals("unlimit_pdf_number")) {
                        GlobalObjects.setUnlimitPDF(true);
                        unlimitPdfNumber.setSummary(getString(R.string.purchased));
                    }
                } catch (JSONException je) {
                    GlobalObjects.errorMessage(this.getString(R.string.purchaseFailed));
                    Log.d("GlobalPreference", "購入失敗");
                    je.printStackTrace();
                } catch (Exception e) {
                    GlobalObjects.errorMessage(this.getString(R.string.purchaseFailed));
                    Log.d("GlobalPreference", "購入失敗");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callable from any thread: the summary change is handed to the Handler and applied on the
     * main thread; setUnlimitFile and setUnlimitPDF work the same way.
     */
    public void setRemoveAd(String summary) {
        handler.post(new SetSummaryTask(removeAd, summary));
    }

    public void setUnlimitFile(String summary) {
        handler.post(new SetSummaryTask(unlimitFileNumber, summary));
    }

    public void setUnlimitPDF(String summary) {
        handler.post(new SetSummaryTask(unlimitPdfNumber, summary));
    }

    /**
     * Fills the settings list from R.xml.preference and keeps list summaries in step with stored
     * values; when it has a parent activity it also wires the purchase, restore, version and
     * support-mail rows.
     */
    public static class MyPrefsFragment extends PreferenceFragment {

        /**
         * Set by GlobalPreferenceActivity.onCreate before the fragment is committed; a fragment
         * that the framework recreates by itself keeps it null.
         */
        GlobalPreferenceActivity parent;

        private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener
                = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Any key change refreshes every list summary, so each list shows its current
                // entry.
                loadValues();
                // The loaded images keep bitmaps decoded at the old resolution: load them again.
                if (GlobalObjects.PREF_IMAGE_RESOLUTION.equals(key))
                    GlobalObjects.refreshAllList();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference);

            // With Camera2 the camera resolution row is removed before loadValues runs; loadValues
            // and createSupportMailBody look that row up only when Camera2 is not supported, so
            // the removed row is never touched.
            if (GlobalObjects.supportCamera2() == true) {
                PreferenceGroup pg = (PreferenceGroup) findPreference("root");
                ListPreference cameraResolution = (ListPreference) findPreference("cameraResolution");
                pg.removePreference(cameraResolution);
            }

            loadValues();

            // Without a parent only the value summaries are shown: the purchase, restore, version
            // and mail rows get no listeners, and the PDF and develop rows are not removed.
            if (parent == null) {
                Log.d("MyPrefsFragment", "parent is Null. return");
            } else {
                Log.d("MyPrefsFragment", "parent is Not Null. continue");
                parent.removeAd = (Preference) findPreference("removeAdAddon");
                parent.removeAd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // In debug mode a click toggles the flag locally instead of buying, so
                        // both the purchased and the not-purchased state can be tried without the
                        // store.
                        if (GlobalObjects.isDebug()) {
                            boolean toValue = !GlobalObjects.isRemoveAD();
                            GlobalObjects.setRemoveAd(toValue);
                            if (toValue) {
                                parent.removeAd.setSummary("購入済");
                            } else {
                                parent.removeAd.setSummary("未購入");
                            }
                        } else {
                            parent.buy("remove_ad");
                        }
                        return true;
                    }
                });

                parent.unlimitFileNumber = (Preference) findPreference("unlimitAddon");
                parent.unlimitFileNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same debug toggle as above, but the summary follows the flag as read
                        // back after setting it.
                        if (GlobalObjects.isDebug()) {
                            GlobalObjects.setUnlimit(!GlobalObjects.isUnlimited());
                            if (GlobalObjects.isUnlimited()) {
                                parent.unlimitFileNumber.setSummary("購入済");
                            } else {
                                parent.unlimitFileNumber.setSummary("未購入");
                            }
                        } else {
                            parent.buy("unlimit_file_number");
                        }
                        return true;
                    }
                });

                parent.unlimitPdfNumber = (Preference) findPreference("unlimitPDF");
                parent.unlimitPdfNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (GlobalObjects.isDebug()) {
                            GlobalObjects.setUnlimitPDF(!GlobalObjects.isUnlimitPDF());
                            if (GlobalObjects.isUnlimitPDF()) {
                                parent.unlimitPdfNumber.setSummary("購入済");
                            } else {
                                parent.unlimitPdfNumber.setSummary("未購入");
                            }
                        } else {
                            // Outside debug mode the PDF add-on is offered for purchase only where
                            // PDF is supported; otherwise an error message is shown.
                            if (GlobalObjects.supportPDF()) {
                                parent.buy("unlimit_pdf_number");
                            } else {
                                GlobalObjects.errorMessage(R.string.notSupportPDF);
                            }
                        }
                        return true;
                    }
                });

                parent.restoreButton = (Preference) findPreference("restore");
                parent.restoreButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        parent.restore();
                        return true;
                    }
                });

                Preference version = findPreference("version");
                version.setSummary(GlobalObjects.getVersionCode());

                Preference support = findPreference("mail");
                support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens a mail composer with a localized subject and the body from
                        // createSupportMailBody.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:support@mail.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, GlobalObjects.getLocalizedString(R.string.supportmailTitle));
                        intent.putExtra(Intent.EXTRA_TEXT, createSupportMailBody());
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No mail app on the device.
                            GlobalObjects.errorMessage(e.getMessage(), getActivity());
                        }
                        return false;
                    }
                });

                // Without PDF support the last-page option and the PDF add-on row are taken out of
                // their groups.
                if (!GlobalObjects.supportPDF()) {
                    PreferenceGroup pg = (PreferenceGroup) findPreference("root");
                    Preference lastOpen = findPreference("openLastPage");
                    pg.removePreference(lastOpen);

                    PreferenceGroup pg1 = (PreferenceGroup) findPreference("buy");
                    pg1.removePreference(parent.unlimitPdfNumber);
                }

                // The develop category stays only while GlobalObjects.isDebug() is true.
                if (!GlobalObjects.isDebug()) {
                    PreferenceCategory develop = (PreferenceCategory) findPreference("develop");
                    getPreferenceScreen().removePreference(develop);
                }

            }

        }

        /**
         * Builds a body with spaces for the user's name and message, then a block marked not to
         * edit. That block lists device model, OS version, display size, density, memory, app name
         * and version, the chosen image and camera resolutions, and a hash of the purchase flags.
         */
        private String createSupportMailBody() {
            StringBuilder sb = new StringBuilder();

            sb.append(GlobalObjects.getLocalizedString(R.string.supportnameHere));
            sb.append("\n");
            sb.append("\n");
            sb.append(GlobalObjects.getLocalizedString(R.string.supportmailHere));
            sb.append("\n");
            sb.append("\n");
            sb.append("\n");
            sb.append("---");
            sb.append(GlobalObjects.getLocalizedString(R.string.supportmailDontEdit));
            sb.append("---\n");
            sb.append("MODEL: ");
            sb.append(Build.MODEL);
            sb.append("\n");
            sb.append("OS Version: ");
            sb.append(Build.VERSION.RELEASE);
            sb.append("\n");
            sb.append("Display Size: ");
            sb.append(GlobalObjects.getDisplaySize().toString());
            sb.append("\n");
            sb.append("Density: ");
            sb.append(String.valueOf(GlobalObjects.getScaledDensity()));
            sb.append("\n");
            sb.append("LargeHeap: ");
            sb.append(GlobalObjects.getMemorySize());
            sb.append("MB\n");
            sb.append("\n");
            sb.append("Application: ");
            sb.append(GlobalObjects.getLocalizedString(R.string.app_name));
            sb.append("\n");
            sb.append("Version: ");
            sb.append(GlobalObjects.getVersionCode());
            sb.append("\n");
            sb.append("\n");
            sb.append(GlobalObjects.getLocalizedString(R.string.imageResolution));
            sb.append(": ");
            ListPreference imageResolution = (ListPreference) this.findPreference("imageResolution");
            // getEntry gives the displayed label of the stored value, not the value itself.
            sb.append(imageResolution.getEntry());
            sb.append("\n");

            // The camera row exists only without Camera2, as set up in onCreate, so it is read
            // only then.
            if(GlobalObjects.supportCamera2() == false) {
                ListPreference cameraResolution = (ListPreference) this.findPreference("cameraResolution");
                sb.append(GlobalObjects.getLocalizedString(R.string.cameraResolution));
                sb.append(": ");
                sb.append(cameraResolution.getEntry());
                sb.append("\n");
            }
            // The three flags are joined in a fixed order (remove-ad, unlimited files, unlimited
            // PDF) and a fixed suffix is added before md5; buying only remove-ad gives "YESNONO"
            // plus the suffix.
            StringBuilder sb1 = new StringBuilder();
            if (GlobalObjects.isRemoveAD() == true) {
                sb1.append("YES");
            } else {
                sb1.append("NO");
            }

            if (GlobalObjects.isUnlimited() == true) {
                sb1.append("YES");
            } else {
                sb1.append("NO");
            }

            if (GlobalObjects.isUnlimitPDF() == true) {
                sb1.append("YES");
            } else {
                sb1.append("NO");
            }

            sb1.append("imem");
            String hash = GlobalObjects.md5(sb1.toString());
            sb.append("hash: ");
            sb.append(hash);
            sb.append("\n");

            return sb.toString();
        }

        /**
         * Puts the chosen entry of each list into its summary; for the camera list it first
         * rebuilds the choices from the back camera's supported picture sizes.
         */
        private void loadValues() {
            ListPreference imageResolution = (ListPreference) this.findPreference("imageResolution");
            imageResolution.setSummary(imageResolution.getEntry());

            ListPreference filterPosition = (ListPreference) this.findPreference(GlobalObjects.PREF_FILTER_POSITION);
            filterPosition.setSummary(filterPosition.getEntry());

            final ListPreference cameraResolution = (ListPreference) this.findPreference("cameraResolution");
            if (GlobalObjects.supportCamera2() == false) {
                Camera myCamera;
                try {
                    // The back camera is opened only to read its parameters and is released once
                    // the sizes are copied.
                    myCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                } catch (RuntimeException e) {
                    // The camera is held by another app or absent: the list keeps its entries.
                    return;
                }
                Camera.Parameters parameters = myCamera.getParameters();
                List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();

                String[] entries = new String[sizeList.size()];
                String[] values = new String[sizeList.size()];

                // Entries show sizes as width x height and values are list positions, e.g. sizes
                // 4000x3000 and 1920x1080 give entries "4000x3000", "1920x1080" and values "0",
                // "1", so a stored value is an index into the camera's own size order.
                for (int i = 0; i < sizeList.size(); i++) {
                    Camera.Size size = sizeList.get(i);
                    String sizeText = size.width + "x" + size.height;
                    entries[i] = sizeText;
                    values[i] = String.valueOf(i);
                }

                myCamera.release();

                cameraResolution.setEntries(entries);
                cameraResolution.setEntryValues(values);

                // Set after entries and values are replaced, so the stored index is matched
                // against the new list.
                cameraResolution.setSummary(cameraResolution.getEntry());
            }

        }

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences preference = getPreferenceScreen().getSharedPreferences();
            // The listener is registered only while the fragment is resumed; onPause removes it,
            // so changes made while paused refresh nothing until the next loadValues.
            preference.registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences preference = getPreferenceScreen().getSharedPreferences();
            preference.unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        purchaseManager = new InAppPurchaseManager(this);

        // With no current activity recorded in GlobalObjects the screen closes at once. Otherwise
        // this activity becomes the current one, and the fragment gets its parent before the
        // commit, because its onCreate reads that parent.
        if(GlobalObjects.getCurrentActivity() == null) {
            Log.d("GlobalPreference", "GlobalObject is Null");
            this.finish();
        } else {
            Log.d("GlobalPreference:Locale", Locale.getDefault().getDisplayCountry());

            GlobalObjects.setCurrentActivity(this);
            MyPrefsFragment childFragment = new MyPrefsFragment();
            childFragment.parent = this;
            getFragmentManager().beginTransaction().replace(
                    android.R.id.content, childFragment).commit();
        }
    }

    public void reloadPurchase() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs even when onCreate finished early, since the manager is created before that check.
        purchaseManager.unbindService();
    }

    /**
     * Used only as a Runnable posted by the set* methods. Its run executes on the main thread and
     * posts one more runnable, and that runnable sets the summary.
     */
    private class SetSummaryTask extends Thread {

        Preference preference;
        String summary;

        public SetSummaryTask(Preference preference, String summary) {
            this.preference = preference;
            this.summary = summary;
        }

        @Override
        public void run() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    preference.setSummary(summary);
                }
            });
        }

    }


}
