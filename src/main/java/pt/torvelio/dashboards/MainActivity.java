/*
 * Shows a dashboard web page in a WebView behind a login form. The user enters an address or short
 * name plus an optional user and password. loadDashboard turns these into a URL, configures the
 * WebView and loads it, while a WebViewClient tracks page starts and finishes through the shared
 * fields loadCount, redirectPending and loadFailed. A page that finishes after enough counted
 * builds is shown, and its ID and credentials are stored in shared preferences. A load error or a
 * ten-second timeout returns to the form with an error. onCreate reloads the stored dashboard
 * unless launched with the reset action.
 */
package pt.torvelio.dashboards;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {
    private LinearLayout connectLayout;
    /**
     * Swapped with webViewLayout: showLogin shows it and hides the web view, and an accepted
     * onPageFinished does the reverse.
     */
    private LinearLayout mainScreenLayout;
    private LinearLayout webViewLayout;
    private LinearLayout progressBarLayout;
    private SharedPreferences preferences;
    /**
     * Runs the ten-second timeout runnables posted by onPageStarted; assigned at the end of
     * onCreate.
     */
    private android.os.Handler handler;
    /**
     * Set by onRequestPermissionsResult whatever was granted; onResume stores it as the
     * permissions-checked preference.
     */
    private boolean permissionsRequested;
    /**
     * Set on a load error, a timeout or rejected credentials so a later onPageFinished does not
     * show the page; cleared at the start of each loadDashboard.
     */
    private boolean loadFailed = false;
    /**
     * Prefill values for the login form, kept from the last loadDashboard call; savedId is
     * lowercased.
     */
    private String savedId = "";
    private String savedUser = "";
    private String protocol = "http://";
    /**
     * Latest URL built by buildUrl, onPageStarted or loadDashboard; it is what the WebView loads
     * and what onPageFinished checks for the dashboards-host.example host.
     */
    private String currentUrl = "";
    /**
     * True from loadDashboard until onPageFinished accepts a page. The timeout runnable acts only
     * while it is true, and the first redirect sets up the WebView only while it is true.
     */
    private boolean redirectPending = true;
    /**
     * Counts URL builds since the last reset; onPageFinished accepts a page only once it reaches
     * 2.
     */
    private int loadCount = 0;
    /**
     * Keeps the WebView setup in shouldOverrideUrlLoading to one run per attempt. It is cleared
     * when stored credentials are rejected, so the next redirect sets the WebView up again.
     */
    private boolean webViewConfigured = false;
    private InputMethodManager inputMethodManager;

    /**
     * Removes every cookie from the WebView cookie store so a load starts without an earlier
     * session; the CookieSyncManager instance is created before CookieManager is used.
     */
    private void clearCookies(WebView webview) {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    private void showProgress(boolean show) {
        // The progress bar and the connect form are mutually exclusive: showing one hides the
        // other.
        progressBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        connectLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public static boolean isValidIp(String ip) {
        try {
            if (ip == null || ip.isEmpty()) return false;

            String[] parts = ip.split("\\.");
            if (parts.length != 4) return false;

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) return false;
            }

            // split drops a trailing empty string, so "1.2.3.4." still yields four parts and is
            // rejected only by this check.
            return !ip.endsWith(".");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    // Returns the host (without a leading "www.") plus the port, if any.
    public static String hostOf(String s) throws URISyntaxException {
        URI u = new URI(s);
        String host = u.getHost();
        int port = u.getPort();
        if (host == null) throw new URISyntaxException(s, "No host");
        if (host.startsWith("www.")) {
            return host.substring(4) + ((port > 0) ? (":" + port) : "");
        } else {
            return host + ((port > 0) ? (":" + port) : "");
        }
    }

    private void requestStoragePermission() {
        // Runtime permission requests exist only from API 23; the answer arrives in
        // onRequestPermissionsResult with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    private void bindViews() {
        // Hides the status and navigation bars for full-screen display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        connectLayout = findViewById(R.id.llConnect);
        mainScreenLayout = findViewById(R.id.llMainScreen);
        webViewLayout = findViewById(R.id.llWebView);
        progressBarLayout = findViewById(R.id.llProgressBar);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;

        int pixelMargins = (int) getResources().getDimension(R.dimen.main_screen_margin);
        // The bottom margin is a third of the screen height, for example 640 px on a display 1920
        // px tall.
        ll.setMargins(pixelMargins, pixelMargins, pixelMargins, height/3);
        progressBarLayout.setLayoutParams(ll);
        inputMethodManager = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    // Exposed to the page's JavaScript to open the system share sheet.
    public class ShareBridge {
        /**
         * The bridge is registered as AndroidShareHandler, so page script calls
         * AndroidShareHandler.share(text). The annotation is what makes the method reachable from
         * JavaScript.
         */
        @JavascriptInterface
        public void share(String text) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Compartilhar");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            // Wrapping the intent in a chooser makes the system ask each time which app receives
            // the text.
            startActivity(Intent.createChooser(sendIntent, "Compartilhar"));
        }
    }

    public void buildUrl(String url, String user, String password) {
        try {
            // Incremented before parsing, so a URL without a host still counts toward the
            // threshold in onPageFinished while currentUrl keeps its previous value.
            loadCount++;
            boolean hasLoginData = false;
            if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
                hasLoginData = true;
            }
            if (hasLoginData) {
                // Uri.encode stops reserved characters in the user or password from breaking the
                // built URL.
                currentUrl = String.format("%s%s%s", protocol, hostOf(url), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), getString(R.string.stDashboardURL)));
            } else {
                currentUrl = String.format("%s%s%s", protocol, hostOf(url), getString(R.string.stDashboardURL));
            }
            // A case-insensitive match anywhere in the URL inserts "/emissorfiscal" after the host
            // and replaces the URL built above.
            if (url.toLowerCase().contains("emissorfiscal")) {
                if (hasLoginData) {
                    currentUrl = String.format("%s%s/emissorfiscal%s", protocol, hostOf(url), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), getString(R.string.stDashboardURL)));
                } else {
                    currentUrl = String.format("%s%s/emissorfiscal%s", protocol, hostOf(url), getString(R.string.stDashboardURL));
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the form with the saved ID and user filled in. When dashboardFound is false,
     * loginError false shows the connection error string followed by the typed ID and clears user
     * and password. loginError true instead marks the password field with the user error string.
     * onCreate passes true for a form without errors. Each call installs a fresh listener on the
     * OK button.
     */
    public void showLogin(boolean dashboardFound, boolean loginError) {
        connectLayout.setVisibility(View.VISIBLE);
        mainScreenLayout.setVisibility(View.VISIBLE);
        webViewLayout.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);
        final EditText etID = findViewById(R.id.tilID);
        if (etID != null) {
            if (!savedId.isEmpty()) {
                etID.setText(savedId);
                etID.setSelection(etID.getText().length());
            }
        }
        if (etID != null) {
            etID.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is requested so the ID can be typed straight away.
            imm.showSoftInput(etID, InputMethodManager.SHOW_IMPLICIT);
        }
        final EditText etUser = findViewById(R.id.tilUser);
        if (etUser != null) {
            if (!savedUser.isEmpty()) {
                etUser.setText(savedUser);
                etUser.setSelection(etUser.getText().length());
            }
        }
        final EditText etPassword = findViewById(R.id.tilPassword);
        if (!dashboardFound) {
            if (!loginError) {
                LinearLayout llTilID = findViewById(R.id.llTilID);
                TextView errorTilID;
                if (etID != null) {
                    llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }
                errorTilID = findViewById(R.id.errorTilID);
                if (errorTilID != null) {
                    errorTilID.setText(getResources().getString(R.string.stConnectionError) + etID.getText());
                    errorTilID.setVisibility(View.VISIBLE);
                    etUser.setText("");
                    etPassword.setText("");
                }
            } else {
                LinearLayout llTilPassword = findViewById(R.id.llTilPassword);
                TextView errorTilPassword;
                if (etPassword != null) {
                    llTilPassword.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }
                errorTilPassword = findViewById(R.id.errorTilPassword);
                if (errorTilPassword != null) {
                    errorTilPassword.setText(getResources().getString(R.string.stUserError));
                    errorTilPassword.setVisibility(View.VISIBLE);
                }
            }
        }

        Button bt = findViewById(R.id.btOK);
        if (bt != null) {
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel and focusView record a failed check, so focus goes back to the ID
                    // field instead of loading.
                    boolean cancel = false;
                    View focusView = null;

                    if (etID != null) {
                        String id = etID.getText().toString();

                        // Only the ID is required. User and password may stay empty, and then the
                        // dashboard loads without login data.
                        if (id.isEmpty()) {
                            LinearLayout llTilID = findViewById(R.id.llTilID);
                            if (llTilID != null) {
                                llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                            }
                            TextView error = findViewById(R.id.errorTilID);
                            if (error != null) {
                                error.setVisibility(View.VISIBLE);
                                error.setText(getResources().getString(R.string.error_field_required));
                            }
                            focusView = etID;
                            etID.requestFocus();
                            inputMethodManager.showSoftInput(etID, InputMethodManager.SHOW_IMPLICIT);
                            cancel = true;
                        }

                        String user = "";
                        String password = "";
                        if (etUser != null && etPassword != null) {
                            user = etUser.getText().toString();
                            password = etPassword.getText().toString();
                        }

                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            inputMethodManager.hideSoftInputFromWindow(etID.getWindowToken(), 0);
                            // The password is Base64-encoded here, and loadDashboard stores it in
                            // that form, so onCreate passes the stored value on without encoding
                            // it again. An empty password encodes to an empty string, so no login
                            // data is used.
                            loadDashboard(id, user, Base64Encoder.encode(password.getBytes()));
                        }
                    }
                }
            });
        }
    }

    public void loadDashboard(final String id, final String user, final String password) {
        // Clearing both flags lets a new attempt proceed after a timeout or rejected credentials.
        loadFailed = false;
        redirectPending = true;
        boolean hasLoginData = false;

        // Both values must be non-empty for the login path to be used; if either is empty, only
        // the dashboard path is built.
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
            hasLoginData = true;
        }

        savedId = id.toLowerCase();
        savedUser = user;

        showProgress(true);

        String url = "";
        if (isValidIp(id)) {
            url = String.format("http://%s", id);
        } else if (Patterns.WEB_URL.matcher(id).matches()) {
            if (!id.toLowerCase().startsWith("http://") && !id.toLowerCase().startsWith("https://")) {
                url = String.format("http://%s", id.toLowerCase());
            } else {
                if (id.toLowerCase().startsWith("https://")) {
                    protocol = "https://";
                }
                url = id.toLowerCase();
            }
        } else {
            url = String.format("%s%s", getString(R.string.stURLPart), id.toLowerCase());
        }

        // Captured as a final copy so the anonymous client below can read it.
        final boolean finalHasLoginData = hasLoginData;
        final WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(true);
                // Falls back to the login screen if the dashboard has not finished loading in time.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Each page start queues its own runnable, and each checks redirectPending
                        // when it runs. removeMessages(0) in the other callbacks drops those still
                        // queued, since posted runnables carry message code 0.
                        if (redirectPending) {
                            showProgress(false);
                            loadFailed = true;
                            loadCount = 0;
                            handler.removeMessages(0);
                            showLogin(false, false);
                        }
                    }
                };

                try {
                    loadCount++;
                    if (finalHasLoginData) {
                        // Rebuilds currentUrl from the host of the page that started, by the same
                        // rules as buildUrl, using the user and password given to loadDashboard.
                        currentUrl = String.format("%s%s%s", protocol, hostOf(url), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), getString(R.string.stDashboardURL)));
                    } else {
                        currentUrl = String.format("%s%s%s", protocol, hostOf(url), getString(R.string.stDashboardURL));
                    }
                    if (url.toLowerCase().contains("emissorfiscal")) {
                        if (finalHasLoginData) {
                            currentUrl = String.format("%s%s/emissorfiscal%s", protocol, hostOf(url), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), getString(R.string.stDashboardURL)));
                        } else {
                            currentUrl = String.format("%s%s/emissorfiscal%s", protocol, hostOf(url), getString(R.string.stDashboardURL));
                        }
                    }
                    // Each start adds 1, and 1 more when the rebuilt URL is not on the
                    // dashboards-host.example host. So one start off that host already reaches the
                    // count of 2 that onPageFinished needs.
                    if (!currentUrl.contains("dashboards-host.example")) loadCount++;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                handler.postDelayed(r, 10000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Finishes whose current URL is on the dashboards-host.example host are never
                // accepted here. Only finishes on other hosts, with no failure since loadDashboard
                // and at least two counted builds, switch to the web view.
                if (!currentUrl.toLowerCase().contains("dashboards-host.example"))
                    if (!loadFailed && loadCount >= 2) {
                        // Cancelling pending timeouts before clearing redirectPending keeps a
                        // queued runnable from sending the user back to the form.
                        handler.removeMessages(0);
                        redirectPending = false;
                        loadCount = 0;
                        showProgress(false);
                        SharedPreferences.Editor edit = preferences.edit();
                        // The ID is saved on every accepted finish, even when the credential check
                        // below returns to the form.
                        edit.putString(getString(R.string.stPrefID), id.toLowerCase());
                        mainScreenLayout.setVisibility(View.GONE);
                        webViewLayout.setVisibility(View.VISIBLE);
                        if (finalHasLoginData) {
                            // Landing on a login page means the stored credentials were rejected.
                            if (url.contains("/mobile") || url.contains("/login")) {
                                // Setting loadFailed blocks further acceptance until the next
                                // loadDashboard, and clearing webViewConfigured lets the next
                                // redirect set up the WebView again. Clearing the stored user and
                                // password makes the next launch load without login data.
                                loadFailed = true;
                                loadCount = 0;
                                showLogin(false, true);
                                edit.putString(getString(R.string.stPrefUser), "");
                                edit.putString(getString(R.string.stPrefPassword), "");
                                webViewConfigured = false;
                            } else {
                                // The user and the already-encoded password are stored only after
                                // a finish outside a login page.
                                edit.putString(getString(R.string.stPrefUser), user);
                                edit.putString(getString(R.string.stPrefPassword), password);
                            }
                        }
                        // The ID and any credential change are written together in one
                        // asynchronous apply.
                        edit.apply();
                    }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error, whatever its code or URL, counts as a failure: the timeouts are
                // cancelled and the form returns with the connection error.
                showProgress(false);
                loadFailed = true;
                loadCount = 0;
                handler.removeMessages(0);
                showLogin(false, false);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Rebuilding currentUrl for every requested URL also adds to loadCount.
                buildUrl(uri.toString(), user, password);
                // Only the first redirect of an attempt, while no page has been accepted, sets up
                // the WebView and loads currentUrl built from the redirect target's host.
                if (!webViewConfigured && redirectPending) {
                    webViewConfigured = true;
                    clearCookies(webView);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setAllowContentAccess(true);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    webView.addJavascriptInterface(
                            new ShareBridge(),
                            "AndroidShareHandler"
                    );
                    webView.loadUrl(currentUrl);
                    webView.setDownloadListener(new DownloadListener() {
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            Toast.makeText(MainActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
                            // DownloadManager fetches the file outside the WebView, so the WebView
                            // cookies for that URL are copied into the request to keep the
                            // session.
                            String cookies = CookieManager.getInstance().getCookie(url);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.addRequestHeader("Cookie", cookies);
                            DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            dManager.enqueue(request);
                        }
                    });
                }
                // Returning false lets the WebView carry on with the requested navigation itself.
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same steps as the WebResourceRequest overload above, for older API levels.
                buildUrl(url, user, password);
                if (!webViewConfigured && redirectPending) {
                    webViewConfigured = true;
                    clearCookies(webView);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setAllowContentAccess(true);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    webView.addJavascriptInterface(
                            new ShareBridge(),
                            "AndroidShareHandler"
                    );
                    webView.loadUrl(currentUrl);
                    webView.setDownloadListener(new DownloadListener() {
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            Toast.makeText(MainActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
                            String cookies = CookieManager.getInstance().getCookie(url);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.addRequestHeader("Cookie", cookies);
                            DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            dManager.enqueue(request);
                        }
                    });
                }
                return false;
            }
        });
        // Builds the first URL from the base URL's host without touching loadCount, so only page
        // starts and redirects count toward acceptance.
        try {
            if (hasLoginData) {
                currentUrl = String.format("%s%s%s", protocol, hostOf(url), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), getString(R.string.stDashboardURL)));
            } else {
                currentUrl = String.format("%s%s%s", protocol, hostOf(url), getString(R.string.stDashboardURL));
            }
            if (url.toLowerCase().contains("emissorfiscal")) {
                if (hasLoginData) {
                    currentUrl = String.format("%s%s/emissorfiscal%s", protocol, hostOf(url), String.format(getString(R.string.stURLLogin), Uri.encode(user), Uri.encode(password), getString(R.string.stDashboardURL)));
                } else {
                    currentUrl = String.format("%s%s/emissorfiscal%s", protocol, hostOf(url), getString(R.string.stDashboardURL));
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A base URL that cannot be parsed or has no host returns to the form with the
            // connection error before anything is loaded.
            showLogin(false, false);
            return;
        }
        // Cookies are cleared before each attempt so a session from an earlier dashboard or user
        // is not reused.
        clearCookies(webView);
        // JavaScript must be on for page script to reach the AndroidShareHandler bridge added
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        // The autoplay setting is applied only above API 17.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(
                new ShareBridge(),
                "AndroidShareHandler"
        );
        webView.loadUrl(currentUrl);
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Toast.makeText(MainActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
                String cookies = CookieManager.getInstance().getCookie(url);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is saved in the public Downloads directory, under a name guessed from
                // the URL, the Content-Disposition header and the MIME type.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.addRequestHeader("Cookie", cookies);
                DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                dManager.enqueue(request);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Missing values come back as empty strings, so a first launch shows the form instead of
        // loading.
        preferences = getSharedPreferences(getString(R.string.stPreferences), MODE_PRIVATE);
        String id = preferences.getString(getString(R.string.stPrefID), "");
        String user = preferences.getString(getString(R.string.stPrefUser), "");
        String password = preferences.getString(getString(R.string.stPrefPassword), "");

        bindViews();

        // The permissions-checked flag is written only in onResume; until it is true, storage
        // permission is requested at each launch.
        if (!preferences.getBoolean("pt.torvelio.dashboards.PERMISSIONS_CHECKED", false)) {
            requestStoragePermission();
        }

        // With the reset action, the stored values are ignored for this start but stay in
        // preferences.
        if ("pt.torvelio.dashboards.RESET".equals(getIntent().getAction())) {
            id = "";
            user = "";
            password = "";
        }

        if (!id.isEmpty()) {
            // The stored password is passed unchanged, since it was stored already encoded.
            loadDashboard(id, user, password);
        } else {
            // Passing true shows the form without an error.
            showLogin(true, false);
        }

        // It must exist before the first onPageStarted or onReceivedError, which arrive after
        // onCreate returns.
        handler = new android.os.Handler(Looper.myLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Records that an answer arrived, whether or not the permission was granted.
        permissionsRequested = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero animation resources turn off the transition when the activity comes to the front.
        overridePendingTransition(0, 0);

        // On the first resume no answer has arrived yet, so false is stored and the request
        // repeats. Once onRequestPermissionsResult has set the flag, the next resume stores true
        // and the checks here and in onCreate stop.
        if (!preferences.getBoolean("pt.torvelio.dashboards.PERMISSIONS_CHECKED", false)) {
            requestStoragePermission();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pt.torvelio.dashboards.PERMISSIONS_CHECKED", permissionsRequested);
            editor.apply();
        }
    }
}
