/*
 * Serves as the process-wide holder of configuration and stored user state. The first getInstance
 * call creates the single instance and fills its public string fields from the asset named after
 * MODE. Later calls return that same instance whatever context they pass. The user auth token and
 * the OneSignal flag live in the private "defaultpreferences" shared preferences, and isRegistered
 * depends only on whether a token is present there. getHttpClientInstance builds an HTTP client
 * that carries the API header and the user token header.
 */
package fi.dorsalin.palmiakouluruoka;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

    public final static String MODE = "production";

    /**
     * App copies notification data under its own keys, so a notification must use exactly this key
     * for MainActivity to open a page.
     */
    public final String INTENT_INTERNAL_URL = "openInternalUrl";

    /**
     * These fields stay as empty strings unless the settings asset supplies them.
     */
    public String CLIENT_TYPE = "";

    public String API_AUTH_TOKEN_HEADER_NAME = "";
    public String USER_AUTH_TOKEN_HEADER_NAME = "";

    public String APP_SERVER_AUTH_TOKEN = "";
    public String APP_SERVER_BASE_URL = "";
    public String APP_LOGIN_VIEW_URL = "";
    public String APP_MAIN_VIEW_URL = "";

    public String API_URL_REGISTER = "";

    private Context mContext;

    public static Settings mInstance;

    public static Settings getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Settings(context);

            // With MODE "production", the asset read is "production.json".
            JSONObject settingsJson = loadJSONFromAsset(context, MODE + ".json");
            mInstance.loadSettings(settingsJson);
        }
        return mInstance;
    }

    private Settings(Context context) {
        mContext = context;
    }

    private void loadSettings(JSONObject json) {
        // Keys are read in order, and the first missing key throws, so that field and every later
        // one keep their empty defaults.
        try {
            CLIENT_TYPE = json.getString("CLIENT_TYPE");

            API_AUTH_TOKEN_HEADER_NAME = json.getString("API_AUTH_TOKEN_HEADER_NAME");
            USER_AUTH_TOKEN_HEADER_NAME = json.getString("USER_AUTH_TOKEN_HEADER_NAME");

            APP_SERVER_AUTH_TOKEN = json.getString("APP_SERVER_AUTH_TOKEN");
            APP_SERVER_BASE_URL = json.getString("APP_SERVER_BASE_URL");
            APP_LOGIN_VIEW_URL = json.getString("APP_LOGIN_VIEW_URL");
            APP_MAIN_VIEW_URL = json.getString("APP_MAIN_VIEW_URL");

            API_URL_REGISTER = json.getString("API_URL_REGISTER");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject loadJSONFromAsset(Context context, String fileName) {
        String json = null;
        JSONObject jsonObj = null;

        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Returns null when the asset cannot be opened or its text is not valid JSON; both
            // errors are only logged.
            json = new String(buffer, "UTF-8");

            jsonObj = new JSONObject(json);

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    public void saveUserAuthToken(String token) {
        mContext.getSharedPreferences("defaultpreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("userauthtoken", token)
                .commit();
    }

    public String getUserAuthToken() {
        return mContext.getSharedPreferences("defaultpreferences", Context.MODE_PRIVATE)
                .getString("userauthtoken", null);
    }

    public String getUserAuthTokenHeaderValue() {
        // A stored token "abc" gives "Token abc".
        return "Token " + getUserAuthToken();
    }

    /**
     * Registered means only that a token is stored, with no check against the server.
     */
    public boolean isRegistered() {
        if (getUserAuthToken() == null) {
            return false;
        } else {
            return true;
        }
    }

    public String getClientVersion() {
        // Reports the Android release string, for example "8.1.0".
        return Build.VERSION.RELEASE;
    }

    public AsyncHttpClient getHttpClientInstance() {
        // A new client is built on each call, and its headers are fixed now, so a token saved
        // later is not seen by this client.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader(API_AUTH_TOKEN_HEADER_NAME, APP_SERVER_AUTH_TOKEN);
        String tokenHeader = getUserAuthTokenHeaderValue();
        if (tokenHeader != null)
            client.addHeader(USER_AUTH_TOKEN_HEADER_NAME, tokenHeader);
        return client;
    }

    /**
     * Defaults to false on a fresh install.
     */
    public boolean getIsRegisteredToOnesignal() {
        return mContext.getSharedPreferences("defaultpreferences", Context.MODE_PRIVATE)
                .getBoolean("isregisteredtoonesignal", false);
    }

    public void setIsRegisteredToOnesignal(boolean registered) {
        mContext.getSharedPreferences("defaultpreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("isregisteredtoonesignal", registered)
                .commit();
    }

}
