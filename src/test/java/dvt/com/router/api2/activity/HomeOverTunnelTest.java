/*
 * Checks that, off the router's Wi-Fi, the home screen opens the bound router through the tunnel,
 * and that an item tapped before the panel is ready waits behind a dialog and then opens.
 * homeOverTheTunnel recreates what an account login leaves: bound DeviceItems in AppConfig, saved
 * passwords, the logged-in status and the device count. It then starts HomeViewActivity and calls
 * the top fragment's settingLoginInfoView. The test waits on AppConfig.IS_ROUTER_LOGIN and on the
 * app's started intents.
 */
package dvt.com.router.api2.activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.fragment.home_view.RouterInfoViewFragment;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen away from the router's Wi-Fi: its bound router is reached through the P2P tunnel. */
public class HomeOverTunnelTest extends RouterTestBase {

    /**
     * What an account login leaves for bound routers that are not the local one
     * (HomeViewActivity.setDefaultDevice), the first router's password saved as given.
     */
    private HomeViewActivity homeOverTheTunnel(String savedPassword, String... macs) throws Exception {
        // A Wi-Fi that is not the router's, so the home screen has to use the tunnel.
        onWiFi("00:11:22:33:44:55");
        router.set("rt2860", "Password", PASSWORD);
        for (String mac : macs) {
            // Only MAC gets the password passed in; every other MAC gets PASSWORD, the router's
            // real password set just above.
            new UserInfoPreferences(app).setRouterPassword(mac, mac.equals(MAC) ? savedPassword : PASSWORD);
            DeviceItem bound = new DeviceItem();
            bound.setMac(mac);
            bound.setName("Router " + mac);
            bound.setAdded(true);
            // Each MAC becomes a DeviceItem marked as added, like a bound router from the account.
            AppConfig.DEVICE_LIST_ARRAY.add(bound);
        }
        // The device count has to match the list just filled.
        AppConfig.NOW_TOTAL_DEVICE = macs.length;
        AppConfig.NOW_CONNECT_TYPE = 1;
        AppConfig.LOGIN_STATUS = Status.LOGGED_IN;
        HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        ((RouterInfoViewFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentUP)).settingLoginInfoView();
        return home;
    }

    @Test
    public void anItemTappedBeforeThePanelIsReadyWaitsThenOpens() throws Exception {
        HomeViewActivity home = homeOverTheTunnel(PASSWORD, MAC);
        // The router login alone does not make the panel ready, and the tap below comes straight
        // after it.
        waitFor("the router login", () -> AppConfig.IS_ROUTER_LOGIN);
        home.findViewById(R.id.ll_wifi_setting).performClick();
        // The tap is held: a dialog is showing and no activity has started yet.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // The held tap goes through by itself once the panel is ready, with no further input.
        waitFor("the Wi-Fi setting", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertEquals(RouterControllViewActivity.class.getName(), next.getComponent().getClassName());
        // "2" is the function extra sent by the Wi-Fi setting item.
        assertEquals("2", next.getStringExtra("function"));
        // The waiting dialog is closed by the time the setting opens, and the panel is already
        // filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("100.64.0.2", text(home, R.id.ip));
    }
}
