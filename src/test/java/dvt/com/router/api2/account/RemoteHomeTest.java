package dvt.com.router.api2.account;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Semaphore;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.pop_spinner.MaterialSpinner;
import stubs.AccountServerStandIn;
import stubs.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The home screen away from the router's Wi-Fi: the account's bound routers are reached through the tunnel. */
public class RemoteHomeTest extends AccountTestBase {

    /**
     * MAC of the second bound router; it also keys that router's saved password and the tunnel
     * system property set in office().
     */
    private static final String OFFICE = "045fa7abcdef";

    /**
     * Set only by office(), so it stays null in tests that never call it, which is why stopOffice
     * checks it.
     */
    private RouterStandIn office;

    /** An account with these routers bound, logged in before (this password saved for Home), the phone on another Wi-Fi. */
    private HomeViewActivity away(String homePassword, String... macs) throws Exception {
        // The same login is passed to saved() below, so the app starts out logged in to this
        // account.
        AccountServerStandIn.Account amy = server.add("13800000001", "secret1", "Amy");
        for (String mac : macs) {
            // A router is named Home when its MAC is MAC and Office otherwise; the title spinner
            // later shows "Office" for OFFICE.
            amy.routers.put(mac, new String[]{mac.equals(MAC) ? "Home" : "Office", "2024-01-02 03:04:05"});
        }
        // The saved password can differ from the router's real one: the first test passes an
        // outdated one so that the screen has to ask.
        saved("13800000001", "secret1").setRouterPassword(MAC, homePassword);
        // A Wi-Fi that is not the router's, so the home screen has to use the tunnel.
        onWiFi("00:11:22:33:44:55");
        return Robolectric.buildActivity(HomeViewActivity.class).setup().get();
    }

    @Test
    public void wrongSavedPasswordIsAskedForThenThePanelFillsRefreshesAndClearsOffline() throws Exception {
        // "old-one" does not match the router's password, so the enter-router-password dialog
        // opens instead of the panel.
        final HomeViewActivity home = away("old-one", MAC);
        View dialog = dialog(home, "enterRouterPasswordDialog1");
        type(dialog, R.id.et_router_password, PASSWORD);
        dialog.findViewById(R.id.btn_confirm).performClick();
        // The panel fills only after the typed password logs in over the tunnel.
        waitFor("the panel", () -> text(home, R.id.ip).equals("100.64.0.2") && !text(home, R.id.speed).isEmpty());
        assertEquals(app.getString(R.string.HV_connect_1), text(home, R.id.connect_status));
        assertEquals(app.getString(R.string.HV_dhcp), text(home, R.id.connect_type));
        // The accepted password has replaced the outdated one that was saved.
        assertEquals(PASSWORD, new UserInfoPreferences(app).getRouterPassword(MAC));

        router.addHost("pc", "192.168.10.100", "aa:bb:cc:00:00:01");
        idle(16000); // refreshed, and still there past the 15 s connect timeout
        // One online device, the host added above, which only a later refresh can have picked up.
        assertEquals("1", text(home, R.id.online));
        assertEquals("100.64.0.2", text(home, R.id.ip));

        // With the router gone, the cleared IP and connection type are the panel's offline state.
        router.stop();
        waitFor("the panel cleared", () -> text(home, R.id.ip).isEmpty() && text(home, R.id.connect_type).isEmpty());
    }

    /** A second bound router, reached through the tunnel at SUBNET.2, with one device and its password saved. */
    private RouterStandIn office() throws Exception {
        office = new RouterStandIn(SUBNET + ".2", 80, OFFICE);
        System.setProperty("pptun.router." + OFFICE, SUBNET + ".2");
        office.set("rt2860", "Password", "office1");
        // PPPoE with one host against the home router's DHCP with none, so the panel's connection
        // type and online count show which router is displayed.
        office.set("rt2860", "wanConnectionMode", "PPPOE");
        office.addHost("pc", "192.168.10.100", "aa:bb:cc:00:00:01");
        // Saved in advance, so switching to the office needs no password dialog.
        new UserInfoPreferences(app).setRouterPassword(OFFICE, "office1");
        return office;
    }

    @After
    public void stopOffice() {
        // Cleared even when office() never ran; clearing an unset property does nothing.
        System.clearProperty("pptun.router." + OFFICE);
        if (office != null) {
            office.stop();
        }
    }

    @Test
    public void anotherRouterPickedInTheTitleGetsItsOwnSession() throws Exception {
        office();
        final HomeViewActivity home = away(PASSWORD, MAC, OFFICE);
        // The home router has no hosts in this test, so "0" marks the home router's panel.
        waitFor("the panel", () -> text(home, R.id.online).equals("0"));
        assertEquals(app.getString(R.string.HV_dhcp), text(home, R.id.connect_type));
        // The home router's tunnel session id, kept to check after the switch that it is no longer
        // usable.
        int homeSession = AppConfig.pptunID;

        MaterialSpinner title = home.findViewById(R.id.sp_model);
        // Clicks item 1 of the title list; the asserts below expect it to be the office router.
        title.getListView().performItemClick(null, 1, 1);
        waitFor("the office's panel", () -> text(home, R.id.online).equals("1"));
        assertEquals(app.getString(R.string.HV_pppoe), text(home, R.id.connect_type));
        // Switching routers stays on this screen and starts no activity.
        assertNull(nextStarted());
        // A write on the old session returns -1, so the home session is no longer open once the
        // office has its own.
        assertEquals(-1, AppConfig.m_Con.Write(homeSession, "http://router.example/goform/getHostNumAjax".getBytes(), 1));

        idle(16000); // past the 15 s connect timeout, the title and the session stay on the office
        // NOW_MAC follows the router picked in the title.
        assertEquals(OFFICE, AppConfig.NOW_MAC);
        assertEquals("Office", title.getText().toString());
        assertEquals("1", text(home, R.id.online));
    }

    @Test
    public void onAnUnboundRoutersWiFiAnUnansweredInfoRequestStillOpensTheBoundRouter() throws Exception {
        office();
        // Only OFFICE is bound, so the local router, whose Wi-Fi the phone stays on, is not bound
        // to the account.
        server.add("13800000001", "secret1", "Amy").routers.put(OFFICE, new String[]{"Office", "2024-01-02 03:04:05"});
        saved("13800000001", "secret1");
        // The local router drops its info request without answering, and the screen must still go
        // on to the bound router.
        router.hangUpOn = "getSysInfoAjax";
        final HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitFor("the office's panel", () -> text(home, R.id.online).equals("1"));
        assertEquals(OFFICE, AppConfig.NOW_MAC);
    }

    @Test
    public void aRouterPickedWhileARefreshIsInFlightIsRefreshedFromThenOn() throws Exception {
        office();
        final HomeViewActivity home = away(PASSWORD, MAC, OFFICE);
        waitFor("the panel", () -> text(home, R.id.online).equals("0") && !text(home, R.id.speed).isEmpty());
        Semaphore held = router.gate = new Semaphore(0);
        waitFor("a refresh in flight", held::hasQueuedThreads);

        ((MaterialSpinner) home.findViewById(R.id.sp_model)).getListView().performItemClick(null, 1, 1);
        // The gate is cleared before the single permit frees the held refresh, so later requests
        // pass straight through.
        router.gate = null;
        held.release();
        waitFor("the office's panel", () -> text(home, R.id.online).equals("1"));
        office.addHost("phone", "192.168.10.101", "aa:bb:cc:00:00:02");
        // A device added after the switch shows up, so the office is refreshed again once the
        // stale refresh has finished.
        waitFor("the new device", () -> text(home, R.id.online).equals("2"));
    }
}
