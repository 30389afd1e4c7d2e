/*
 * Drives the app in Robolectric from its launch intent for a fixed time and prints each screen's
 * visible texts. It starts AccountServerStandIn and RouterStandIn, fakes the Wi-Fi connection and
 * grants storage permission. Then it loops: it builds any newly started activity, runs the main
 * looper, prints the texts when they change and takes the next started activity. Both servers are
 * stopped when the time is up.
 */
package dvt.com.router.api2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import stubs.AccountServerStandIn;
import stubs.RouterStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric (its host) as the launcher would, on the router's Wi-Fi,
 * and prints the visible texts of each screen as the app moves from screen to screen.
 * Run it with {@code mvn -q test -Pstart}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * At most about 80 passes with the 100 ms sleep; fewer when building screens takes time.
     */
    private static final long RUN_MILLIS = 8000;

    @Test
    public void start() throws Exception {
        AccountServerStandIn accountServer = new AccountServerStandIn();
        // The MAC is the BSSID set in onRouterWiFi without colons, "04:5f:a7:12:34:56".
        RouterStandIn router = new RouterStandIn("127.0.0.1", 80, "045fa7123456");
        Application app = RuntimeEnvironment.getApplication();
        onRouterWiFi(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        String shown = "";
        long end = System.currentTimeMillis() + RUN_MILLIS;
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // setup takes the activity through create, start and resume. The previous screen
                // is not finished and is no longer printed.
                screen = Robolectric.buildActivity(type, intent).setup().get();
                intent = null;
            }
            // Runs tasks posted to the main thread, such as callbacks from background work, before
            // the texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            String texts = screen == null ? "" : screen.getClass().getSimpleName() + ": " + visibleTexts(screen);
            // Only a change is printed, so a screen that stays the same appears once.
            if (!texts.equals(shown)) {
                System.out.println("[screen] " + texts);
                shown = texts;
            }
            // Null when no activity has started since the last call; the current screen then
            // stays.
            intent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(100);
        }
        accountServer.stop();
        router.stop();
    }

    /** Gives the phone a Wi-Fi address whose gateway is this machine, and the router's BSSID. */
    static void onRouterWiFi(Application app) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(info).setBSSID("04:5f:a7:12:34:56");
        shadowOf(info).setSSID("SmartRouter");
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    static String visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; buttons and edit fields count, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
