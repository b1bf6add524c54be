/*
 * Robolectric tests of MainActivity's WebView behaviour: it sends users without a token to the
 * splash, loads an intent's internal URL once, drops off-server URLs, routes links, handles load
 * errors, goes back through history and answers geolocation prompts. Most tests build the activity
 * through start(), which saves a user token first. They then use web() to reach the shadow
 * WebView, which records the last loaded URL and exposes the clients the tests call directly.
 */
package fi.dorsalin.palmiakouluruoka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.onesignal.OneSignal;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Settings settings;

    @Before
    public void setUp() {
        Settings.mInstance = null;
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The token is saved first because without one MainActivity leaves for the splash. A null URL
     * adds no extra, so the main view URL is loaded.
     */
    private ActivityController<MainActivity> start(String openInternalUrl) {
        settings.saveUserAuthToken("t1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (openInternalUrl != null) intent.putExtra("openInternalUrl", openInternalUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void withoutTokenSendsTheUserToTheSplash() {
        // Built without start(), so no token exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void internalUrlLoadsOnceAndTheTokenTagGoesOnce() {
        // Measured relative to the current size because the static queue may already hold entries
        // from other tests. The token tag must add exactly one.
        int tasks = OneSignal.taskQueueWaitingForInit.size();
        String page = settings.APP_SERVER_BASE_URL + "app/menu/";
        ActivityController<MainActivity> controller = start(page);
        assertEquals(page, web(controller.get()).getLastLoadedUrl());
        assertEquals(tasks + 1, OneSignal.taskQueueWaitingForInit.size());
        assertTrue(settings.getIsRegisteredToOnesignal());

        // After a pause and resume the main view loads instead of the extra's URL, and the queue
        // does not grow. Both the intent URL and the tag are used once only.
        controller.pause().resume();
        assertEquals(settings.APP_MAIN_VIEW_URL, web(controller.get()).getLastLoadedUrl());
        assertEquals(tasks + 1, OneSignal.taskQueueWaitingForInit.size());
    }

    @Test
    public void urlOutsideTheServerIsDropped() {
        // An off-server URL in the extra is ignored and the main view loads instead.
        MainActivity main = start("https://elsewhere.example/phish").get();
        assertEquals(settings.APP_MAIN_VIEW_URL, web(main).getLastLoadedUrl());
    }

    @Test
    public void externalLinksOpenInAnotherAppAndInternalOnesStay() {
        MainActivity main = start(null).get();
        WebView view = main.findViewById(R.id.webview);
        WebViewClient client = web(main).getWebViewClient();

        // Returning false lets the WebView load the link itself. Returning true means the app
        // handled it, here by starting an ACTION_VIEW intent carrying the URL as data.
        assertFalse(client.shouldOverrideUrlLoading(view, settings.APP_SERVER_BASE_URL + "app/week/"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/info"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://elsewhere.example/info", started.getDataString());
    }

    @Test
    public void loadErrorsShowTheErrorPageAndOkClosesTheActivity() {
        // Each form runs on a fresh activity. Form 0 uses the request-based onReceivedError
        // overload with a main-frame request. Form 1 uses the older overload with an error code,
        // description and failing URL. Both must load the bundled error.html and show an
        // AlertDialog.
        for (int form = 0; form < 2; form++) {
            MainActivity main = start(null).get();
            WebView view = main.findViewById(R.id.webview);
            if (form == 0) web(main).getWebViewClient().onReceivedError(view, request(true), null);
            else web(main).getWebViewClient().onReceivedError(view, -2, "host lookup", settings.APP_MAIN_VIEW_URL);

            assertEquals("file:///android_asset/error.html", web(main).getLastLoadedUrl());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets work queued by the button click run before checking that the activity is
            // finishing.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void failedSubresourceLeavesThePage() {
        // A request that is not for the main frame must leave the loaded page alone and show no
        // dialog.
        MainActivity main = start(null).get();
        web(main).getWebViewClient().onReceivedError((WebView) main.findViewById(R.id.webview), request(false), null);
        assertEquals(settings.APP_MAIN_VIEW_URL, web(main).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static WebResourceRequest request(boolean forMainFrame) {
        // Every method of the proxy returns forMainFrame. That is enough because only
        // isForMainFrame is asked. A method with another return type would fail with a cast error.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
    }

    @Test
    public void backGoesThroughTheHistoryThenLeaves() {
        MainActivity main = start(null).get();
        // Two history entries make canGoBack true once. After one goBack only one entry remains,
        // so the second press finishes the activity.
        web(main).pushEntryToHistory(settings.APP_MAIN_VIEW_URL);
        web(main).pushEntryToHistory(settings.APP_SERVER_BASE_URL + "app/week/");

        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void geolocationIsGrantedNotRetained() {
        MainActivity main = start(null).get();
        // Captures the callback's three arguments. The origin must come back unchanged, allow must
        // be true and retain false, so the grant is not remembered and the prompt comes again.
        Object[] answer = new Object[3];
        web(main).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8089",
                (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; answer[2] = retain; });
        assertEquals("http://localhost:8089", answer[0]);
        assertEquals(true, answer[1]);
        assertEquals(false, answer[2]);
    }
}
