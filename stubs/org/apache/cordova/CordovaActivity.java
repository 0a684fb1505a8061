package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for Cordova's host activity (cordova-android). The versions of this code's support-library era call
 * WebSettings methods that Android API 33 removed, and later ones need AndroidX AppCompat, so none runs on this host.
 * It keeps what the app uses: the launch URL, Cordova's default page, and loadUrl, which shows it in a WebView.
 */
public class CordovaActivity extends Activity {
    protected String launchUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchUrl = "file:///android_asset/www/index.html";
    }

    public void loadUrl(String url) {
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(url);
    }
}
