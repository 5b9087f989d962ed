/*
 * Is a manual tool rather than a test with assertions. start builds and sets up the activity
 * through its full lifecycle. print then reports the visibility of the three panels and the
 * WebView's last loaded address, before and, when an ID is given, after the form is submitted.
 */
package pt.torvelio.dashboards;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts MainActivity as Android's launcher does and prints what it shows; with -Did, -Duser and
// -Dpassword it types them into the form, presses OK and prints again. Run: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        String id = System.getProperty("id");
        // Without -Did the form is left alone and only the first report appears; a missing user or
        // password is typed as empty text.
        if (id != null) {
            ((EditText) activity.findViewById(R.id.tilID)).setText(id);
            ((EditText) activity.findViewById(R.id.tilUser)).setText(System.getProperty("user", ""));
            ((EditText) activity.findViewById(R.id.tilPassword)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.btOK).performClick();
            print(activity);
        }
    }

    private static void print(MainActivity activity) {
        System.out.println("connect screen: " + shown(activity, R.id.llConnect));
        System.out.println("progress bar: " + shown(activity, R.id.llProgressBar));
        System.out.println("dashboard view: " + shown(activity, R.id.llWebView));
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow only records the address the activity asked for, so this prints null when
        // nothing was loaded yet.
        System.out.println("last address loaded: " + shadowOf(webView).getLastLoadedUrl());
    }

    private static String shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // isShown is true only if the view and every ancestor are visible and attached, so a
        // visible child inside a hidden panel reports hidden.
        return view.isShown() ? "visible" : "hidden";
    }
}
