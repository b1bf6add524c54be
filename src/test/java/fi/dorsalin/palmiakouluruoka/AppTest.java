/*
 * Robolectric tests of the App class. They check how App set up OneSignal at start, and what a
 * notification tap does depending on whether a user token is saved. setUp clears the static
 * Settings.mInstance before each test, so a Settings object cached by an earlier test is not
 * reused. Taps go through OneSignal's own NotificationOpenedActivity. The tests then check which
 * activity intent the shadow application recorded.
 */
package fi.dorsalin.palmiakouluruoka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.onesignal.NotificationOpenedActivity;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private App app;

    @Before
    public void setUp() {
        Settings.mInstance = null;
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startSetsUpOneSignal() {
        // Reads the init builder from private OneSignal fields by reflection. The test depends on
        // these private field names inside the SDK.
        Object builder = ReflectionHelpers.getStaticField(OneSignal.class, "mInitBuilder");
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, ReflectionHelpers.getField(builder, "mDisplayOption"));
        assertTrue((Boolean) ReflectionHelpers.getField(builder, "mUnsubscribeWhenNotificationsAreDisabled"));
        Object handler = ReflectionHelpers.getField(builder, "mNotificationOpenedHandler");
        // Compared by class name, so the test needs no access to the nested handler class itself.
        assertEquals("fi.dorsalin.palmiakouluruoka.App$AppNotificationOpenedHandler", handler.getClass().getName());
    }

    @Test
    public void tapWithTokenOpensMainActivityWithTheDataAsExtras() throws Exception {
        Settings settings = Settings.getInstance(app);
        settings.saveUserAuthToken("t1");
        // The page lies under the app server's base URL, so it passes the host check that
        // MainActivityTest.urlOutsideTheServerIsDropped shows.
        String page = settings.APP_SERVER_BASE_URL + "app/menu/";
        // An already open MainActivity, used at the end to check the new-intent path.
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        // The day goes in as the number 3 but is read back as the string "3", so the extras carry
        // the data as strings.
        tap(new JSONObject().put("openInternalUrl", page).put("day", 3));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from the application context.
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
        assertEquals("3", started.getStringExtra("day"));
        // Exactly one activity start per tap.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A fresh MainActivity built only from the started intent must load the page from its
        // extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView web = main.findViewById(R.id.webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // An open MainActivity is brought forward and gets the tap as a new intent.
        open.pause().newIntent(started).resume();
        assertEquals(page, shadowOf((WebView) open.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void tapWithoutTokenIsIgnored() throws Exception {
        // setUp left no token saved, so the tap must start nothing.
        tap(new JSONObject().put("openInternalUrl", "http://localhost:8089/app/menu/"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Delivers a tap the way Android does: through the SDK's own notification-opened activity. */
    private void tap(JSONObject additionalData) throws Exception {
        // The test's data goes under "a" in the custom object. That object is then nested as a
        // string, not as an object, inside the payload.
        JSONObject custom = new JSONObject().put("i", "a8f3c1de-8b53-4c1f-9d5e-2b1f6a2c9e01").put("a", additionalData);
        JSONObject data = new JSONObject().put("alert", "Menu changed").put("custom", custom.toString());
        Intent intent = new Intent(app, NotificationOpenedActivity.class).putExtra("onesignalData", data.toString());
        Robolectric.buildActivity(NotificationOpenedActivity.class, intent).create();
        // Runs the work posted to the main looper during the tap before the assertions look for a
        // started activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
