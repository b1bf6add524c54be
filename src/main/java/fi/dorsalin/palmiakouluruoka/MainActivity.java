/*
 * Shows the app's web interface in a WebView and decides which page to load each time the activity
 * resumes. onCreate and onNewIntent only record a requested internal URL from the intent extras.
 * onResume then sends users without a stored token to SplashScreenActivity. Otherwise it loads the
 * recorded URL once, or else the main view, and sends the user token to OneSignal as a tag the
 * first time. The web view client keeps server links inside the WebView and hands other links to
 * the system; a failed main page shows a bundled error page and a dialog that closes the activity.
 */
package fi.dorsalin.palmiakouluruoka;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.onesignal.OneSignal;

public class MainActivity extends Activity {

    private Settings mSettings;
    private WebView mWebView;
    private AsyncHttpClient mHttpClient;

    /**
     * Page requested by the latest intent; onResume consumes it and clears it so later resumes
     * fall back to the main view.
     */
    private String mOpenInternalUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSettings = Settings.getInstance(MainActivity.this);

        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        mWebView.setWebViewClient(new CustomWebViewClient());
        // The chrome client grants geolocation to pages, which works together with
        // setGeolocationEnabled above.
        mWebView.setWebChromeClient(new CustomChromeClient());

        Intent intent = getIntent();
        if (intent != null) {
            String openInternalUrl = intent.getStringExtra(mSettings.INTENT_INTERNAL_URL);
            // Only URLs under the server base URL are accepted; any other value is dropped and the
            // main view loads instead.
            if (openInternalUrl != null && openInternalUrl.startsWith(mSettings.APP_SERVER_BASE_URL)) {
                mOpenInternalUrl = openInternalUrl;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap brings an existing activity forward with its extras here.
        String openInternalUrl = intent.getStringExtra(mSettings.INTENT_INTERNAL_URL);
        if (openInternalUrl != null && openInternalUrl.startsWith(mSettings.APP_SERVER_BASE_URL)) {
            mOpenInternalUrl = openInternalUrl;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // go through the splash screen when no user token is stored
        if (!mSettings.isRegistered()) {
            startSplashScreen();
            // Returning here skips loading a page, since the activity is finishing.
            return;
        }
        if (mOpenInternalUrl != null) {
            // Because this runs on every resume, the page reloads each time the activity returns
            // to the foreground.
            mWebView.loadUrl(mOpenInternalUrl);
            mOpenInternalUrl = null;
        } else {
            mWebView.loadUrl(mSettings.APP_MAIN_VIEW_URL);
        }

        // The flag is stored in shared preferences, so the tag is sent only once until that flag
        // is cleared.
        if (!mSettings.getIsRegisteredToOnesignal()) {
            OneSignal.sendTag("token", mSettings.getUserAuthToken());
            mSettings.setIsRegisteredToOnesignal(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when no
        // history remains.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void startSplashScreen() {
        Intent intent = new Intent(MainActivity.this, SplashScreenActivity.class);
        startActivity(intent);
        // Finishing removes MainActivity from the back stack, so Back from the splash screen does
        // not return to it.
        this.finish();
    }

    /**
     * When finish is true, pressing OK also closes the activity.
     */
    private void showDialog(String title, String msg, final boolean finish) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                // Set up the buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish) MainActivity.this.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith(mSettings.APP_SERVER_BASE_URL)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            } else {
                return false;
            }
        }

        /**
         * On newer API levels this fires for any failed resource, so only the main page's failure
         * shows the error.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) showError();
        }

        @Override
        public void onReceivedError(WebView wv, int code, String desc, String url) {
            // This older signature carries no request object, so every call shows the error.
            showError();
        }

        private void showError() {
            // The bundled error page replaces the failed page, and the dialog's OK closes the
            // activity because finish is true.
            mWebView.loadUrl("file:///android_asset/error.html");
            showDialog(getString(R.string.network_error_msg_title), getString(R.string.network_error_msg_message), true);
        }
    }

    public class CustomChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is allowed for any origin, and the final false means the grant is not
            // remembered.
            callback.invoke(origin, true, false);
        }
    }
}
