/*
 * Shows one URL full-screen in a WebView. openUrl packs the URL into an Intent extra under
 * PARAMETER_URL and starts this activity, and onCreate reads the extra back and loads it. Setting
 * a WebViewClient keeps link navigation inside the view instead of handing it to another app.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewActivity extends  Activity{
    public static final String PARAMETER_URL = "URL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(PARAMETER_URL);
        WebView wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(url);
        int p = LinearLayout.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(p, p);
        setContentView(wv, params);
    }

    public static void openUrl(Activity activity, String url){
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(PARAMETER_URL, url);
        activity.startActivity(intent);
    }
}
