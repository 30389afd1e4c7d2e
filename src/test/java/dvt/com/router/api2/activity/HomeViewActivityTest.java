/*
 * Checks the home screen on the router's own Wi-Fi: the top panel's contents and refresh, the
 * admin password dialog and its failures, the forced change of an empty password for a bound
 * router, and leaving and rejoining the router's Wi-Fi. home() starts HomeViewActivity through
 * setup(). passwordDialog and connected read the state the tests wait on. deliver and wifiChanged
 * reproduce what the system does when the Wi-Fi changes: the connectivity broadcast, and handing
 * the new intent to the running screen according to its launch mode.
 */
package dvt.com.router.api2.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.login.ChangeRouterPasswordActivity;
import dvt.com.router.api2.activity.login.ForgetRouterPasswordViewActivity;
import dvt.com.router.api2.fragment.home_view.RouterInfoViewFragment;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.NetworkConnectChangedReceiver;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen on the router's Wi-Fi (no account, but for the bound router of the forced change): the top panel and the admin password. */
public class HomeViewActivityTest extends RouterTestBase {

    @Before
    public void freshProcess() {
        // A static field keeps its value between tests in one JVM, so it is reset to let the
        // password dialog appear again in every test.
        RouterInfoViewFragment.isEnterRouterPasswordShown = false;
    }

    private HomeViewActivity home() {
        return Robolectric.buildActivity(HomeViewActivity.class).setup().get();
    }

    private static Fragment passwordDialog(HomeViewActivity home) {
        // Null while the dialog is not shown, which lets tests both wait for it and confirm that
        // it closed.
        return home.getSupportFragmentManager().findFragmentByTag("enterRouterPasswordForWiFiDialog");
    }

    private boolean connected(HomeViewActivity home) {
        // Connected means the status reads the HV_connect_1 string; the Wi-Fi test shows the field
        // empty when off the router's Wi-Fi.
        return text(home, R.id.connect_status).equals(app.getString(R.string.HV_connect_1));
    }

    @Test
    public void panelShowsTheLocalRouterAndFollowsIt() throws Exception {
        router.set("rt2860", "Password", PASSWORD);
        // The router's password and the saved one agree, so the panel loads without a dialog.
        new UserInfoPreferences(app).setRouterPassword(MAC, PASSWORD);
        router.addHost("pc", "192.168.10.100", "aa:bb:cc:00:00:01");
        final HomeViewActivity home = home();

        waitFor("the panel", () -> text(home, R.id.online).equals("1") && !text(home, R.id.speed).isEmpty());
        assertTrue(connected(home));
        assertEquals(app.getString(R.string.HV_dhcp), text(home, R.id.connect_type));
        assertTrue(text(home, R.id.connect_time).startsWith("0d0h"));
        assertEquals("100.64.0.2", text(home, R.id.ip));
        assertTrue(text(home, R.id.speed).endsWith(" KB/s"));

        // Both changes come after the first load, so only the panel's refresh can show a second
        // device and the PPPoE type.
        router.set("rt2860", "wanConnectionMode", "PPPOE");
        router.addHost("phone", "192.168.10.101", "aa:bb:cc:00:00:02");
        waitFor("the refresh", () -> text(home, R.id.online).equals("2")
                && text(home, R.id.connect_type).equals(app.getString(R.string.HV_pppoe)));
    }

    @Test
    public void unknownPasswordIsAskedForAndSaved() throws Exception {
        // No password is saved this time, so the screen asks for one.
        router.set("rt2860", "Password", PASSWORD);
        final HomeViewActivity home = home();
        waitFor("the password dialog", () -> passwordDialog(home) != null);
        View view = passwordDialog(home).getView();

        view.findViewById(R.id.btn_forget_password).performClick();
        // Forget-password starts its activity but leaves the dialog's view in use for the attempts
        // below.
        assertEquals(ForgetRouterPasswordViewActivity.class.getName(), nextStarted().getComponent().getClassName());

        ((EditText) view.findViewById(R.id.et_router_password)).setText("wrong-one");
        view.findViewById(R.id.btn_confirm).performClick();
        // A wrong password brings an alert with EV_password_fail and leaves the dialog open for
        // another try.
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(app.getString(R.string.EV_password_fail)));
        // Dismissed before the next attempt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) view.findViewById(R.id.et_router_password)).setText(PASSWORD);
        view.findViewById(R.id.btn_confirm).performClick();
        waitFor("the panel", () -> connected(home) && text(home, R.id.ip).length() > 0);
        // The dialog fragment is removed once the password is accepted.
        assertNull(passwordDialog(home));
        assertEquals(PASSWORD, new UserInfoPreferences(app).getRouterPassword(MAC));
    }

    @Test
    public void anUnreachableRouterEndsThePasswordWait() throws Exception {
        router.set("rt2860", "Password", PASSWORD);
        final HomeViewActivity home = home();
        waitFor("the password dialog", () -> passwordDialog(home) != null);
        // The router stops while the dialog is open, so confirming must end in an alert with the
        // fail string instead of an endless wait.
        router.stop();
        passwordDialog(home).getView().findViewById(R.id.btn_confirm).performClick();
        waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(app.getString(R.string.fail)));
    }

    @Test
    public void emptyPasswordMustBeChangedAndTheNewOneIsUsed() throws Exception {
        // What an account login leaves for a router bound to it (HomeViewActivity.setDefaultDevice).
        DeviceItem bound = new DeviceItem();
        bound.setMac(MAC);
        bound.setName("Smart Router");
        bound.setAdded(true);
        // The bound router is also marked as the local one, the router whose Wi-Fi the phone is
        // on.
        bound.setLocal(true);
        AppConfig.DEVICE_LIST_ARRAY.add(bound);
        AppConfig.NOW_TOTAL_DEVICE = 1;
        AppConfig.LOGIN_STATUS = Status.LOGGED_IN;
        HomeViewActivity home = home();
        ((RouterInfoViewFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentUP)).settingLoginInfoView();

        waitFor("the forced change", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertEquals(ChangeRouterPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent is handed to a real ChangeRouterPasswordActivity so that its extras
        // reach it.
        final ChangeRouterPasswordActivity change = Robolectric.buildActivity(ChangeRouterPasswordActivity.class, next).setup().get();
        ((EditText) change.findViewById(R.id.et_new_password)).setText("newpass1");
        ((EditText) change.findViewById(R.id.et_confirm_password)).setText("newpass1");
        change.findViewById(R.id.btn_confirm).performClick();
        // The change is sent only after the confirmation alert is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the change", change::isFinishing);
        // The new password is both stored on the router and saved in the app.
        assertEquals("newpass1", router.get("rt2860", "Password"));
        assertEquals("newpass1", new UserInfoPreferences(app).getRouterPassword(MAC));

        final HomeViewActivity again = home();
        // A fresh home screen logs in with the newly saved password and no dialog.
        waitFor("the next login", () -> connected(again));
    }

    @Test
    public void leavingAndJoiningTheRoutersWiFi() throws Exception {
        ActivityController<HomeViewActivity> controller = Robolectric.buildActivity(HomeViewActivity.class).setup();
        final HomeViewActivity home = controller.get();
        waitFor("the panel", () -> connected(home));

        // A Wi-Fi that is not the router's: the EV_not_jcg_wifi warning, the unconnected layout
        // and an empty status are expected.
        onWiFi("00:11:22:33:44:55");
        wifiChanged();
        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(app.getString(R.string.EV_not_jcg_wifi)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_unconnect).getVisibility());
        assertEquals("", text(home, R.id.connect_status));

        // Back on the router's Wi-Fi, the change starts HomeViewActivity again, which deliver then
        // hands to the running screen.
        onWiFi("04:5f:a7:12:34:56");
        wifiChanged();
        Intent next = nextStarted();
        assertEquals(HomeViewActivity.class.getName(), next.getComponent().getClassName());
        final HomeViewActivity running = deliver(controller, next);
        waitFor("the panel", () -> connected(running));
        assertEquals(View.INVISIBLE, running.findViewById(R.id.rl_unconnect).getVisibility());
        assertEquals(View.VISIBLE, running.findViewById(R.id.ll_router_info).getVisibility());
        assertEquals(View.VISIBLE, running.findViewById(R.id.sp_model).getVisibility());
        // The Wi-Fi change receiver is still enabled when the test ends.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NetworkConnectChangedReceiver.class)));
    }

    /**
     * Hands the intent to the running home screen as the system does: through pause, new intent and
     * resume for the manifest's single top or the intent's; else a new screen replaces it, and the
     * old one is destroyed after the new one has resumed.
     */
    private HomeViewActivity deliver(ActivityController<HomeViewActivity> running, Intent intent) throws Exception {
        // The launch mode comes from the manifest entry of the intent's component.
        int launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        // Single top from either the manifest or the intent flag makes the running instance take
        // the intent through onNewIntent.
        if (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            running.pause().newIntent(intent).resume();
            return running.get();
        }
        running.pause();
        // setup() takes the replacement through create, start and resume before the old screen is
        // stopped and destroyed.
        HomeViewActivity replacement = Robolectric.buildActivity(HomeViewActivity.class, intent).setup().get();
        running.stop().destroy();
        return replacement;
    }

    /** The system's broadcast for a Wi-Fi change, the phone's Wi-Fi being connected. */
    private void wifiChanged() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network info is marked connected before the broadcast goes out, so it is
        // already in place when the broadcast is handled.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Gives the broadcast's handling time to run before the caller checks its effects.
        idle(200);
    }
}
