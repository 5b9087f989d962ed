/*
 * Exercises MainActivity under Robolectric by filling the connect form, clicking OK and then
 * playing the WebView's part by hand. Robolectric's shadowed WebView fetches nothing, so tests
 * call the activity's own WebViewClient callbacks and drive the main looper's clock. Helpers read
 * panel visibility, error texts, the last requested address and the app's private preferences.
 * From these the tests check how the connect screen, dashboard view, saved login, share and
 * download features follow from each callback. Each call to start or connect builds a fresh
 * activity, so cases within one test share only the preferences.
 */
package pt.torvelio.dashboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each call builds a new activity, so form text and load state never carry over between cases;
     * the click on OK is what starts the load.
     */
    private MainActivity connect(String id, String user, String password) {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.tilID)).setText(id);
        ((EditText) activity.findViewById(R.id.tilUser)).setText(user);
        ((EditText) activity.findViewById(R.id.tilPassword)).setText(password);
        activity.findViewById(R.id.btOK).performClick();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * Fakes a completed load by calling onPageStarted then onPageFinished for the same address, in
     * the order a real WebView reports them; the null is the favicon.
     */
    private static void pageLoads(MainActivity activity, String url) {
        client(activity).onPageStarted(webView(activity), url, null);
        client(activity).onPageFinished(webView(activity), url);
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the private preferences file whose name comes from stPreferences, so tests can read
     * what the activity saved and seed a login before start.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.stPreferences), Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsConnectScreenAndAsksForStorage() {
        MainActivity activity = start();
        assertTrue(shown(activity, R.id.llConnect));
        assertFalse(shown(activity, R.id.llWebView));
        // The storage permission is checked as the first entry of the most recent permission
        // request made during setup.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void connectLoadsTheAddressTheIdNames() {
        // An empty ID shows the required-field error and requests no address at all, so the
        // shadow's last URL stays null.
        MainActivity empty = connect("", "", "");
        assertEquals(empty.getString(R.string.error_field_required), text(empty, R.id.errorTilID));
        assertTrue(shown(empty, R.id.errorTilID));
        assertNull(loaded(empty));

        MainActivity plain = connect("Acme", "", "");
        // A bare name is lowercased and placed between stURLPart and stDashboardURL, e.g. "Acme"
        // becomes stURLPart + "acme" + stDashboardURL.
        assertEquals(plain.getString(R.string.stURLPart) + "acme" + plain.getString(R.string.stDashboardURL), loaded(plain));
        assertEquals("http://10.1.2.3/dashboard", loaded(connect("10.1.2.3", "", "")));
        assertEquals("https://example.com:8443/dashboard", loaded(connect("https://www.example.com:8443", "", "")));
        assertEquals("http://example.com/emissorfiscal/dashboard", loaded(connect("example.com/emissorfiscal", "", "")));
        // With a user, the load goes through /auth: "b&b" is sent as b%26b, and the password "a>?"
        // as its Base64 "YT4/" URL-encoded to YT4%2F, with next=/dashboard.
        assertEquals("http://acme/auth?user=b%26b&password=YT4%2F&next=/dashboard", loaded(connect("acme", "b&b", "a>?")));
    }

    @Test
    public void finishedPageShowsDashboardAndSavesLogin() {
        MainActivity activity = connect("acme", "bob", "pw");
        pageLoads(activity, loaded(activity));
        assertTrue(shown(activity, R.id.llWebView));
        assertFalse(shown(activity, R.id.llConnect));
        SharedPreferences preferences = preferences(activity);
        assertEquals("acme", preferences.getString(activity.getString(R.string.stPrefID), ""));
        assertEquals("bob", preferences.getString(activity.getString(R.string.stPrefUser), ""));
        // The saved password is Base64, "pw" giving "cHc=", the same form the auth address
        // carries.
        assertEquals("cHc=", preferences.getString(activity.getString(R.string.stPrefPassword), ""));

        String login = loaded(activity);
        // Navigation to another host or to a mailto link must not make the activity request a new
        // address, so the last loaded URL stays the login one.
        client(activity).shouldOverrideUrlLoading(webView(activity), request("http://other.example/page"));
        client(activity).shouldOverrideUrlLoading(webView(activity), request("mailto:bob@acme"));
        assertEquals(login, loaded(activity));
    }

    @Test
    public void loginPageMeansRejectedLogin() {
        MainActivity activity = connect("acme", "bob", "pw");
        // A finished page at /login counts as a rejected login. Expected results: the connect
        // screen returns with stUserError under the password, and user and password are saved as
        // empty strings; the "none" default shows the keys exist.
        pageLoads(activity, "http://acme/login");
        assertTrue(shown(activity, R.id.llConnect));
        assertFalse(shown(activity, R.id.llWebView));
        assertEquals(activity.getString(R.string.stUserError), text(activity, R.id.errorTilPassword));
        assertEquals("", preferences(activity).getString(activity.getString(R.string.stPrefUser), "none"));
        assertEquals("", preferences(activity).getString(activity.getString(R.string.stPrefPassword), "none"));
    }

    @Test
    public void errorOrTimeoutBringsBackConnectScreen() {
        MainActivity failed = connect("acme", "", "");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a failed main load brings back the form with
        // stConnectionError followed by the ID.
        client(failed).onReceivedError(webView(failed), -2, "no host", loaded(failed));
        assertTrue(shown(failed, R.id.llConnect));
        assertEquals(failed.getString(R.string.stConnectionError) + "acme", text(failed, R.id.errorTilID));

        MainActivity slow = connect("slow", "", "");
        client(slow).onPageStarted(webView(slow), loaded(slow), null);
        // A load that starts but never finishes times out: after 9 seconds of main looper time the
        // form is still hidden, and by 10 seconds it is back.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(shown(slow, R.id.llConnect));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown(slow, R.id.llConnect));
        assertEquals(slow.getString(R.string.stConnectionError) + "slow", text(slow, R.id.errorTilID));
    }

    @Test
    public void redirectLoadsDashboardOnTheNewHost() {
        MainActivity activity = connect("dashboards-host.example", "", "");
        pageLoads(activity, loaded(activity));
        // Finishing the first host's dashboard page alone does not reveal the dashboard view.
        assertFalse(shown(activity, R.id.llWebView));

        // A redirect to another host makes the activity load /dashboard on that host, and
        // finishing that page shows the dashboard.
        client(activity).shouldOverrideUrlLoading(webView(activity), request("http://acme.example/home"));
        assertEquals("http://acme.example/dashboard", loaded(activity));
        pageLoads(activity, loaded(activity));
        assertTrue(shown(activity, R.id.llWebView));
    }

    /**
     * Builds a main-frame GET redirect without gesture or headers, enough to pass a navigation to
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void savedLoginLoadsAtOnceUnlessReset() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the saved login is in place before the next activity
        // starts.
        preferences(context).edit()
                .putString(context.getString(R.string.stPrefID), "acme")
                .putString(context.getString(R.string.stPrefUser), "bob")
                .putString(context.getString(R.string.stPrefPassword), "cHc=")
                .commit();
        MainActivity reopened = start();
        // A saved login loads at once: the stored Base64 password is only URL-encoded, "cHc="
        // becoming "cHc%3D", and placed into stURLLogin with the user and /dashboard.
        assertEquals("http://acme" + reopened.getString(R.string.stURLLogin, "bob", "cHc%3D", "/dashboard"), loaded(reopened));

        // The same saved login is ignored when the activity starts with the RESET action: the form
        // shows and nothing is loaded.
        Intent reset = new Intent("pt.torvelio.dashboards.RESET");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, reset).setup().get();
        assertTrue(shown(activity, R.id.llConnect));
        assertNull(loaded(activity));
    }

    @Test
    public void shareStartsChooserWithText() {
        MainActivity activity = connect("acme", "", "");
        ((MainActivity.ShareBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidShareHandler")).share("look");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadEnqueuesRequest() {
        MainActivity activity = connect("acme", "", "");
        String url = "http://acme/report.pdf";
        // The arguments are address, user agent, content disposition, MIME type and length; one
        // download request for that address and a "Downloading..." toast are expected.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(shadowOf(manager).getRequest(0)).getUri());
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }
}
