/*
 * Tests of SplashScreenActivity against a MealService server on the configured port. The server
 * starts before each test and stops after it. The tests cover the first-start path (register, log
 * in through the WebView, open MainActivity), the error dialog on a refused registration, the
 * quiet case when the splash is not in front, and a stored token skipping registration.
 */
package fi.dorsalin.palmiakouluruoka;

import static fi.dorsalin.palmiakouluruoka.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import mealservice.MealService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private MealService service;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        Settings.mInstance = null;
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void firstStartRegistersThenLogsInAndOpensTheApp() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Waits until registration has stored a user token.
        idleUntil(settings::isRegistered);

        // The WebView sits in a private field, so it is read by reflection.
        WebView web = ReflectionHelpers.getField(splash, "mWebView");
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(settings.APP_LOGIN_VIEW_URL, shadowWeb.getLastLoadedUrl());
        Map<String, String> headers = shadowWeb.getLastAdditionalHttpHeaders();
        assertEquals("Token " + settings.getUserAuthToken(), headers.get(settings.USER_AUTH_TOKEN_HEADER_NAME));
        // The stand-in logs in only a token it issued, with the API token beside it.
        HttpURLConnection login = (HttpURLConnection) new URL(settings.APP_LOGIN_VIEW_URL).openConnection();
        // The shadow WebView fetches nothing, so its last headers are replayed on a plain
        // connection. A 200 shows they would log in.
        headers.forEach(login::setRequestProperty);
        assertEquals(200, login.getResponseCode());

        // The shadow never fires onPageFinished, so it is called by hand. A finished login page
        // must start MainActivity and finish the splash.
        shadowWeb.getWebViewClient().onPageFinished(web, settings.APP_LOGIN_VIEW_URL);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedRegistrationShowsTheErrorDialogAndOkClosesTheSplash() throws Exception {
        // A wrong API token makes the server answer 403 to registration.
        settings.APP_SERVER_AUTH_TOKEN = "not-the-api-token";
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // A refused registration leaves no token behind.
        assertFalse(settings.isRegistered());
    }

    @Test
    public void refusalWhileSplashIsNotInFrontShowsNoDialog() throws Exception {
        settings.APP_SERVER_AUTH_TOKEN = "not-the-api-token";
        // Only create() is called, never start or resume, so the splash is never in front when the
        // refusal comes.
        Robolectric.buildActivity(SplashScreenActivity.class).create();
        // Nothing shows when the refusal arrives: give it two seconds.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedTokenSkipsRegistration() {
        // With a token already saved, no network call is made, and the login page loads at once
        // with that token in the header.
        settings.saveUserAuthToken("stored");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        ShadowWebView shadowWeb = shadowOf((WebView) ReflectionHelpers.getField(splash, "mWebView"));
        assertEquals(settings.APP_LOGIN_VIEW_URL, shadowWeb.getLastLoadedUrl());
        assertEquals("Token stored", shadowWeb.getLastAdditionalHttpHeaders().get(settings.USER_AUTH_TOKEN_HEADER_NAME));
    }
}
