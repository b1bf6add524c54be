/*
 * Gets a user token if needed, then loads the login page into a hidden WebView before handing over
 * to MainActivity. Without a stored token, register posts client details to the register URL. On
 * success it saves the returned token, tags it in OneSignal and calls login; with a token already
 * stored, login runs straight away. Once a page finishes loading, startApp opens MainActivity and
 * finishes this activity. Request failures show an error dialog whose OK closes the activity; if
 * the activity is paused, the dialog waits until onResume.
 */
package fi.dorsalin.palmiakouluruoka;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * True only between onResume and onPause. HTTP callbacks may arrive after the activity has
     * left the foreground, and the error dialog then waits for the next onResume.
     */
    private boolean isRunning = false;
    /**
     * Set when an error arrives while paused, and cleared once the dialog is actually shown.
     */
    private boolean isApiErrorPending = false;

    private Settings mSettings;
    private WebView mWebView;
    private AsyncHttpClient mHttpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        ProgressBar pbar = findViewById(R.id.progressBar);
        // Tints the spinner white.
        pbar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // This WebView is created in code and not added to the layout, so the login page loads
        // without being shown.
        mWebView = new WebView(this);

        mSettings = Settings.getInstance(SplashScreenActivity.this);

        // The client is built before any registration, so it carries whatever token is stored at
        // this moment.
        mHttpClient = mSettings.getHttpClientInstance();

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first page load that finishes moves on to MainActivity.
                startApp();
            }
        });

        if (!mSettings.isRegistered()) {
            register();
        } else {
            // FIXME: Registered users will not get new language
            login();
        }
    }

    private void register() {
        JSONObject jsonParams = new JSONObject();
        try {
            // The body looks like {"client_type": "...", "client_version": "8.1.0",
            // "client_locale": "fi"}, where the locale is the default language code.
            jsonParams.put("client_type", mSettings.CLIENT_TYPE);
            jsonParams.put("client_version", mSettings.getClientVersion());
            String locale = Locale.getDefault().getLanguage();
            jsonParams.put("client_locale", locale);

            StringEntity entity = new StringEntity(jsonParams.toString());


            // The content type is passed separately here because the entity carries only the JSON
            // text.
            mHttpClient.post(getApplicationContext(), mSettings.API_URL_REGISTER, entity, "application/json",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                            try {
                                String token = responseBody.getString("token");
                                // The token is saved before login runs, because login reads it
                                // back from preferences to build its header.
                                mSettings.saveUserAuthToken(token);
                                OneSignal.sendTag("token", token);
                                login();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            // Both failure overloads, one for a JSON error body and one for a
                            // plain-text body, lead to the same dialog.
                            showApiError();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                            showApiError();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // show web view after webview login success.
    }

    @Override
    protected void onResume() {
        super.onResume();

        isRunning = true;
        // Shows the error that arrived while the activity was paused.
        if (isApiErrorPending) showApiError();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so callbacks that arrive from this point defer
        // their dialog.
        isRunning = false;
        super.onPause();
    }

    private void login() {
        Map<String, String> requestHeaders = new HashMap<>();

        requestHeaders.put(mSettings.API_AUTH_TOKEN_HEADER_NAME, mSettings.APP_SERVER_AUTH_TOKEN);
        // The headers are built on each call so that a token saved just before, during
        // registration, is included; for example "Token abc".
        requestHeaders.put(mSettings.USER_AUTH_TOKEN_HEADER_NAME, mSettings.getUserAuthTokenHeaderValue());

        // These extra headers apply to this request only.
        mWebView.loadUrl(mSettings.APP_LOGIN_VIEW_URL, requestHeaders);
    }

    private void startApp() {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing keeps the splash screen out of the back stack.
        this.finish();
    }

    private void showApiError() {
        // For example, an error while paused sets the pending flag and shows nothing; the next
        // onResume calls this again with isRunning true, which clears the flag and shows the
        // dialog.
        isApiErrorPending = !isRunning;
        if (isRunning) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.network_error_msg_title))
                    .setMessage(getString(R.string.network_error_msg_message))
                    // Set up the buttons
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SplashScreenActivity.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
