/*
 * Tests of Settings. The first checks how loading stops when a key is missing from the settings
 * JSON. The second checks that the shared HTTP client sends the headers the local MealService
 * server requires. That test makes real HTTP calls to a server started from the app's
 * production.json, and waits with idleUntil because AsyncHttpClient delivers its callbacks on the
 * main looper.
 */
package fi.dorsalin.palmiakouluruoka;

import static fi.dorsalin.palmiakouluruoka.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import mealservice.MealService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;

    @Before
    public void setUp() {
        Settings.mInstance = null;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aMissingKeyStopsLoadingThere() throws Exception {
        // Built by reflection instead of getInstance, so loadSettings can be called directly with
        // edited JSON.
        Settings settings = ReflectionHelpers.callConstructor(Settings.class, ClassParameter.from(Context.class, context));
        JSONObject json = Settings.loadJSONFromAsset(context, "production.json");
        json.remove("APP_SERVER_BASE_URL");
        ReflectionHelpers.callInstanceMethod(settings, "loadSettings", ClassParameter.from(JSONObject.class, json));

        // The key read before the missing one keeps its value. The base URL and the register URL
        // read after it stay empty, so loading stops at the gap rather than skipping it.
        assertEquals("local-api-token", settings.APP_SERVER_AUTH_TOKEN);
        assertEquals("", settings.APP_SERVER_BASE_URL);
        assertEquals("", settings.API_URL_REGISTER);
    }

    @Test
    public void httpClientCarriesTheApiAndUserTokenHeaders() throws Exception {
        MealService service = TestSupport.startService();
        try {
            Settings settings = Settings.getInstance(context);
            String[] answer = new String[2];
            // The server requires all three fields. It then answers 201 with a token in a JSON
            // body.
            StringEntity body = new StringEntity("{\"client_type\": \"android\", \"client_version\": \"15\", \"client_locale\": \"fi\"}");
            // Registration needs the API token header, so a 201 shows the client sent it.
            settings.getHttpClientInstance().post(context, settings.API_URL_REGISTER, body, "application/json", handler(answer));
            idleUntil(() -> answer[0] != null);
            assertEquals("201", answer[0]);

            // The stand-in logs in only a token it issued, with the API token beside it.
            settings.saveUserAuthToken(new JSONObject(answer[1]).getString("token"));
            // Cleared so that idleUntil waits for the login reply rather than stopping on the
            // registration status.
            answer[0] = null;
            // The login view answers 200 only when the API token and a "Token " header with a
            // token the server issued are both present.
            settings.getHttpClientInstance().get(settings.APP_LOGIN_VIEW_URL, handler(answer));
            idleUntil(() -> answer[0] != null);
            assertEquals("200", answer[0]);
        } finally {
            service.stop();
        }
    }

    private static AsyncHttpResponseHandler handler(String[] answer) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // The body is stored before the status because the waiting loop watches answer[0].
                // By the time the loop stops, the body is already there.
                answer[1] = new String(body);
                answer[0] = String.valueOf(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // On failure only the status is recorded, so the test fails on the status
                // assertion instead of timing out.
                answer[0] = String.valueOf(statusCode);
            }
        };
    }
}
