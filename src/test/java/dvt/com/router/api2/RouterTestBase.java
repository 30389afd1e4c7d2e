package dvt.com.router.api2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.Status;
import stubs.RouterStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test with the router stand-in at the gateway of the phone's Wi-Fi (the property
 * test.subnet picks the loopback subnet, 127.0.0 by default) and the phone on the router's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RouterTestBase {

    protected static final String SUBNET = System.getProperty("test.subnet", "127.0.0");
    protected static final String MAC = "045fa7123456";
    protected static final String PASSWORD = "admin123";

    protected Application app;
    protected RouterStandIn router;

    @Before
    public void startRouter() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        resetAppConfig();
        System.setProperty("pptun.router", SUBNET + ".1");
        router = new RouterStandIn(SUBNET + ".1", 80, MAC);
        onWiFi("04:5f:a7:12:34:56");
    }

    @After
    public void stopRouter() throws Exception {
        if (AppConfig.m_Con != null) {
            AppConfig.m_Con.Cleanup();
        }
        router.stop();
        // Requests still in flight fail now and report in this test, not in the next one, where the
        // screens they belong to would change the app's state.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 4 && i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** The app keeps its state in statics, which outlive one test in the same JVM. */
    private static void resetAppConfig() {
        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
        AppConfig.NOW_CONNECT_TYPE = 2;
        AppConfig.NOW_MAC = "";
        AppConfig.NOW_NAME = "";
        AppConfig.NOW_PASSWORD = "";
        AppConfig.NOW_MAC_NUMBER = 0;
        AppConfig.NOW_TOTAL_DEVICE = 0;
        AppConfig.DEVICE_LIST_ARRAY = new ArrayList<DeviceItem>();
        AppConfig.NOW_USER_ACCOUNT = "";
        AppConfig.NOW_USER_PASSWORD = "";
        AppConfig.m_Con = null;
        AppConfig.pptunListener = null;
        AppConfig.pptunID = 0;
        AppConfig.IS_ROUTER_LOGIN = false;
        AppConfig.IS_ROUTER_PASSWORD_EMPTY = false;
        AppConfig.IS_WIRELESS = false;
        AppConfig.HAS_5G_WIFI = false;
        AppConfig.HAS_USB_BUILT = false;
    }

    /** Puts the phone on a Wi-Fi with this BSSID, at an address whose gateway is the stand-in. */
    protected void onWiFi(String bssid) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(SUBNET + ".5"));
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID("SmartRouter");
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Runs the main looper (its clock no faster than real time) until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for this long of its own time. */
    protected void idle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The visible texts of a view tree, for messages and dialogs. */
    protected static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
