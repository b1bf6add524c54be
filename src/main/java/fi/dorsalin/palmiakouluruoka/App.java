/*
 * Sets up push notifications when the app process starts, and turns a tapped notification into a
 * MainActivity launch. The open handler copies each key of the notification's additional data into
 * a string extra on the intent. MainActivity then reads the INTENT_INTERNAL_URL extra in onCreate
 * or onNewIntent to choose which page to open.
 */
package fi.dorsalin.palmiakouluruoka;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Notifications that arrive while the app is in the foreground are shown as ordinary
        // notifications, and the device unsubscribes if the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new AppNotificationOpenedHandler())
                .init();
    }

    private class AppNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            // Taps are ignored until a user token is stored, because MainActivity would only
            // redirect to the splash screen.
            if (Settings.getInstance(App.this).isRegistered()) {
                JSONObject obj = result.notification.payload.additionalData;

                Intent intent = new Intent(App.this, MainActivity.class);
                // NEW_TASK is required because the activity is started from the Application
                // context; REORDER_TO_FRONT reuses a running MainActivity, so its onNewIntent
                // receives the extras.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                try {
                    if (obj != null) {
                        Iterator<String> keys = obj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                // A key whose value cannot be read is logged and skipped, and the
                                // remaining keys are still copied; for example,
                                // {"openInternalUrl": "<base>/x"} becomes the extra
                                // openInternalUrl.
                                intent.putExtra(key, obj.getString(key));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                startActivity(intent);
            }
        }
    }
}
