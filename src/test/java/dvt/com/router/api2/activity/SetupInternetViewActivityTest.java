/*
 * Checks the internet setup screen: a wired static setup reached from the no-internet dialog, a
 * repeater setup from the home page on the router's Wi-Fi and through the tunnel, and Cancel, Back
 * and a dropped request. setupStartedBy takes the intent the home screen started, pauses and stops
 * the home screen, and builds SetupInternetViewActivity from that intent. waitForScreen treats a
 * screen as reached only when its fragment is in fl_fragment and no dialog is showing. stored
 * joins the router's rt2860 values into one string so that one assert checks several settings.
 */
package dvt.com.router.api2.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.fragment.setup_internet_view.SettingEthernetViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingInternetViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingWiFiConnectResultViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingWiFiConnectViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingWiFiViewFragment;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupInternetViewActivityTest extends RouterTestBase {

    private DialogFragment noInternetDialog(final HomeViewActivity home) throws Exception {
        // The dialog appears only after the home screen has found the router without a WAN link.
        waitFor("the no-internet dialog", () -> home.getSupportFragmentManager().findFragmentByTag("noInternetDialog") != null);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("noInternetDialog");
    }

    /** Leaves the home screen (paused, as under the started screen) for the setup screen it started. */
    private SetupInternetViewActivity setupStartedBy(ActivityController<HomeViewActivity> home) {
        Intent started = nextStarted();
        assertEquals(SetupInternetViewActivity.class.getName(), started.getComponent().getClassName());
        // Paused and stopped, as when the started activity covers the home screen.
        home.pause().stop();
        return Robolectric.buildActivity(SetupInternetViewActivity.class, started).setup().get();
    }

    /** Taps "Setup internet" on the first home page once the router is logged in. */
    private SetupInternetViewActivity setupFromHomePage(ActivityController<HomeViewActivity> home) throws Exception {
        waitFor("the router login", () -> AppConfig.IS_ROUTER_LOGIN);
        home.get().findViewById(R.id.ll_setting_internet).performClick();
        return setupStartedBy(home);
    }

    private static Fragment shown(SetupInternetViewActivity setup) {
        return setup.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    private void waitForScreen(String what, final SetupInternetViewActivity setup, final Class<?> screen) throws Exception {
        // Requires that no dialog is showing, so a wait dialog still open over the new fragment
        // keeps the wait going.
        waitFor(what, () -> screen.isInstance(shown(setup)) && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void fill(SetupInternetViewActivity setup, int id, String text) {
        ((EditText) setup.findViewById(id)).setText(text);
    }

    /** The router's rt2860 values of these names, joined by spaces. */
    private String stored(String... names) {
        StringBuilder values = new StringBuilder();
        for (String name : names) {
            // A space goes before every value but the first; for example, values STATIC and x for
            // two names give "STATIC x", and a missing value appends "null".
            values.append(values.length() == 0 ? "" : " ").append(router.get("rt2860", name));
        }
        return values.toString();
    }

    private static int icon(View item) {
        // The drawable's source resource id, compared with the lock and open icons.
        return shadowOf(((ImageView) item.findViewById(R.id.img_wifi)).getDrawable()).getCreatedFromResId();
    }

    private static void pick(SetupInternetViewActivity setup, int position) {
        ListView list = (ListView) setup.findViewById(R.id.listView);
        // The row's view is built and passed on, so the list's click listener gets the same view a
        // real tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A router left repeating a Wi-Fi that is gone is set up for a cable with a static address. */
    @Test
    public void wiredSetupFromTheNoInternetDialog() throws Exception {
        // No WAN link and ApCliMode 1, the value the repeater setup below stores, so the
        // no-internet dialog opens.
        router.wanLink = false;
        router.set("rt2860", "ApCliMode", "1");
        ActivityController<HomeViewActivity> home = Robolectric.buildActivity(HomeViewActivity.class).setup();
        noInternetDialog(home.get()).getView().findViewById(R.id.btn_install).performClick();
        final SetupInternetViewActivity setup = setupStartedBy(home);

        setup.findViewById(R.id.rl_setting_ethernet).performClick();
        waitForScreen("the current WAN values", setup, SettingEthernetViewFragment.class);
        setup.findViewById(R.id.rb_static).performClick();
        fill(setup, R.id.et_static_ip, "203.0.113.7");
        setup.findViewById(R.id.ibnActionBarSettings).performClick();
        // With the mask, gateway and DNS still empty, saving is refused with the MV_no_enter
        // toast.
        assertEquals(setup.getString(R.string.MV_no_enter), ShadowToast.getTextOfLatestToast());

        fill(setup, R.id.et_static_mask, "255.255.255.0");
        fill(setup, R.id.et_static_gateway, "203.0.113.1");
        fill(setup, R.id.et_static_dns1, "203.0.113.53");
        setup.findViewById(R.id.ibnActionBarSettings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the return home", () -> setup.isFinishing());
        assertEquals(HomeViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // All five values are saved in one go: the STATIC mode and the four addresses typed above.
        assertEquals("STATIC 203.0.113.7 255.255.255.0 203.0.113.1 203.0.113.53",
                stored("wanConnectionMode", "wan_ipaddr", "wan_netmask", "wan_gateway", "wan_primary_dns"));

        router.wanLink = true;
        home.destroy();
        // A new home screen, now with a WAN link, reads the saved static type back onto its panel.
        final HomeViewActivity newHome = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitFor("the static type on the home panel",
                () -> text(newHome, R.id.connect_type).equals(newHome.getString(R.string.HV_static)));
    }

    @Test
    public void repeaterSetupFromTheHomePage() throws Exception {
        // Each neighbour has a channel, SSID, BSSID, auth/encryption pair and signal strength.
        router.addNeighbour(6, "Upstairs", "AA:BB:CC:00:11:22", "WPA1PSKWPA2PSK/TKIPAES", 72);
        router.addNeighbour(11, "Cafe", "AA:BB:CC:00:11:33", "NONE", 40);
        final SetupInternetViewActivity setup = setupFromHomePage(Robolectric.buildActivity(HomeViewActivity.class).setup());

        setup.findViewById(R.id.rl_setting_wifi).performClick();
        // With the WAN link up, the repeater option only shows the SIV_is_not_in_wireless toast
        // and stays on the choice screen.
        waitFor("the cable toast", () -> setup.getString(R.string.SIV_is_not_in_wireless).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(setup) instanceof SettingInternetViewFragment);

        // With the WAN link down, the same tap opens the site survey.
        router.wanLink = false;
        setup.findViewById(R.id.rl_setting_wifi).performClick();
        waitForScreen("the site survey", setup, SettingWiFiViewFragment.class);
        ListView list = (ListView) setup.findViewById(R.id.listView);
        View upstairs = list.getAdapter().getView(0, null, list), cafe = list.getAdapter().getView(1, null, list);
        // A secured network shows the auth part before the slash; an open one shows NONE and the
        // open icon.
        assertEquals("Upstairs | Secured (WPA1PSKWPA2PSK)", texts(upstairs));
        assertEquals(R.drawable.wifi_sign_lock, icon(upstairs));
        assertEquals("Cafe | NONE", texts(cafe));
        assertEquals(R.drawable.wifi_sign_open, icon(cafe));

        pick(setup, 0);
        waitForScreen("the password screen", setup, SettingWiFiConnectViewFragment.class);
        // The neighbour's signal of 72 is shown as a percentage.
        assertEquals("72%", text(setup, R.id.tv_wifi_signal_strength));
        fill(setup, R.id.et_wifi_password, "stairs&1");
        setup.findViewById(R.id.ibnActionBarSettings).performClick();
        idle(50_000); // the router's 10 s wait before the save runs on a real-time java.util.Timer
        waitForScreen("the result screen", setup, SettingWiFiConnectResultViewFragment.class);
        // Channel 6 and the picked SSID and BSSID are stored with ApCliEnable 1; the advertised
        // WPA1PSKWPA2PSK is narrowed to WPA2PSK while TKIPAES is kept, and the WAN mode becomes
        // DHCP.
        assertEquals("6 1 Upstairs AA:BB:CC:00:11:22 WPA2PSK TKIPAES stairs&1 DHCP 1", stored("Channel", "ApCliEnable",
                "ApCliSsid", "ApCliBssid", "ApCliAuthMode", "ApCliEncrypType", "ApCliWPAPSK", "wanConnectionMode", "ApCliMode"));
        assertTrue(router.commands.contains("restartApcli"));

        // On the result screen the action bar button starts the home screen and finishes the
        // setup.
        setup.findViewById(R.id.ibnActionBarSettings).performClick();
        assertEquals(HomeViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    /** Away from the router's Wi-Fi the setup goes through the tunnel and sends the WAN settings back as read. */
    @Test
    public void repeaterSetupOverTheTunnelKeepsTheWanSettings() throws Exception {
        onWiFi("00:11:22:33:44:55");
        router.set("rt2860", "Password", PASSWORD);
        router.set("rt2860", "wanConnectionMode", "PPPOE");
        router.set("rt2860", "wan_pppoe_user", "user@isp");
        // Sets the state a router login would leave, so that setPPtun can open a tunnel to this
        // router; a pptunID other than 0 means the tunnel is open.
        AppConfig.NOW_MAC = MAC;
        AppConfig.NOW_PASSWORD = PASSWORD;
        AppConfig.NOW_CONNECT_TYPE = 1;
        AppMethod.setPPtun();
        waitFor("the tunnel", () -> AppConfig.pptunID != 0);
        String[] reply = {null};
        // Only results of event 4 are kept; any other event leaves reply unchanged.
        AppConfig.pptunListener.setOnResultReceiveListener((event, result) -> reply[0] = event == 4 ? result : reply[0]);
        // Logs in to the router over the tunnel; a reply of "0" marks the login as accepted.
        AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/login.jcg?Login=admin&Password=" + PASSWORD).getBytes(), 1);
        waitFor("the login", () -> "0".equals(reply[0]));

        // Opens the setup straight at fragment "4", with the picked network passed as extras, so
        // the site survey is skipped.
        final SetupInternetViewActivity setup = Robolectric.buildActivity(SetupInternetViewActivity.class,
                new Intent(app, SetupInternetViewActivity.class).putExtra("fragment", "4").putExtra("channel", "6")
                        .putExtra("wifiName", "Upstairs").putExtra("mac", "AA:BB:CC:00:11:22").putExtra("auth_mode", "WPA2PSK")
                        .putExtra("encryp_type", "AES").putExtra("signal", "72")).setup().get();
        fill(setup, R.id.et_wifi_password, "stairs123");
        setup.findViewById(R.id.ibnActionBarSettings).performClick();
        idle(50_000); // the router's 10 s wait before the save runs on a real-time java.util.Timer
        waitForScreen("the result screen", setup, SettingWiFiConnectResultViewFragment.class);
        // PPPOE and its user are kept, while the same setup on the router's Wi-Fi stored DHCP.
        assertEquals("Upstairs stairs123 PPPOE user@isp 1", stored("ApCliSsid", "ApCliWPAPSK", "wanConnectionMode", "wan_pppoe_user", "ApCliMode"));
    }

    /** "Cancel" on the no-internet dialog lets the home screen go on; then Back through the setup screens. */
    @Test
    public void noInternetCancelThenBackFromEachScreen() throws Exception {
        router.wanLink = false;
        router.addNeighbour(6, "Upstairs", "AA:BB:CC:00:11:22", "WPA2PSK/AES", 72);
        ActivityController<HomeViewActivity> home = Robolectric.buildActivity(HomeViewActivity.class).setup();
        // Cancel closes the dialog and starts nothing, so the home screen goes on to log in to the
        // router.
        noInternetDialog(home.get()).getView().findViewById(R.id.btn_cancel).performClick();
        idle(100);
        assertNull(home.get().getSupportFragmentManager().findFragmentByTag("noInternetDialog"));
        assertNull(nextStarted());
        final SetupInternetViewActivity setup = setupFromHomePage(home); // the home went on to log in

        setup.findViewById(R.id.rl_setting_ethernet).performClick();
        waitForScreen("the wired screen", setup, SettingEthernetViewFragment.class);
        // Back from the wired screen returns to the setup choice.
        setup.onBackPressed();
        waitForScreen("the setup choice", setup, SettingInternetViewFragment.class);

        setup.findViewById(R.id.rl_setting_wifi).performClick();
        waitForScreen("the site survey", setup, SettingWiFiViewFragment.class);
        pick(setup, 0);
        waitForScreen("the password screen", setup, SettingWiFiConnectViewFragment.class);
        // The router drops a setting unanswered: the wait ends and the failure is shown.
        router.hangUpOn = "set.jcg";
        fill(setup, R.id.et_wifi_password, "stairs123");
        setup.findViewById(R.id.ibnActionBarSettings).performClick();
        // The dropped request ends in the fail toast once the wait dialog has closed.
        waitFor("the failure", () -> setup.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());
        setup.onBackPressed();
        // Back from the password screen returns to the site survey.
        waitForScreen("the site survey again", setup, SettingWiFiViewFragment.class);
        setup.onBackPressed();
        // Back from the site survey finishes the setup activity instead of returning to the choice
        // screen.
        assertTrue(setup.isFinishing());
    }
}
