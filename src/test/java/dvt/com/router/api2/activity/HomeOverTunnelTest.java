package dvt.com.router.api2.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
import dvt.com.router.api2.lib.pop_spinner.MaterialSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen away from the router's Wi-Fi: its bound router is reached through the P2P tunnel. */
public class HomeOverTunnelTest extends RouterTestBase {

    private static final String OTHER_MAC = "045fa7abcdef";

    /**
     * What an account login leaves for bound routers that are not the local one
     * (HomeViewActivity.setDefaultDevice), the first router's password saved as given.
     */
    private HomeViewActivity homeOverTheTunnel(String savedPassword, String... macs) throws Exception {
        onWiFi("00:11:22:33:44:55");
        router.set("rt2860", "Password", PASSWORD);
        for (String mac : macs) {
            new UserInfoPreferences(app).setRouterPassword(mac, mac.equals(MAC) ? savedPassword : PASSWORD);
            DeviceItem bound = new DeviceItem();
            bound.setMac(mac);
            bound.setName("Router " + mac);
            bound.setAdded(true);
            AppConfig.DEVICE_LIST_ARRAY.add(bound);
        }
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
        waitFor("the router login", () -> AppConfig.IS_ROUTER_LOGIN);
        home.findViewById(R.id.ll_wifi_setting).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        waitFor("the Wi-Fi setting", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertEquals(RouterControllViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("function"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("100.64.0.2", text(home, R.id.ip));
    }

    @Test
    public void aWrongSavedPasswordIsAskedForAndThePanelStaysUntilTheRouterGoesOffline() throws Exception {
        HomeViewActivity home = homeOverTheTunnel("wrong-one", MAC);
        waitFor("the password dialog", () -> home.getSupportFragmentManager().findFragmentByTag("enterRouterPasswordDialog1") != null);
        View dialog = home.getSupportFragmentManager().findFragmentByTag("enterRouterPasswordDialog1").getView();
        ((EditText) dialog.findViewById(R.id.et_router_password)).setText(PASSWORD);
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitFor("the panel", () -> text(home, R.id.ip).equals("100.64.0.2"));
        assertEquals(PASSWORD, new UserInfoPreferences(app).getRouterPassword(MAC));

        router.addHost("pc", "192.168.10.100", "aa:bb:cc:00:00:01");
        idle(16000); // past the 15 s wait for the tunnel
        assertEquals("1", text(home, R.id.online));
        assertEquals("100.64.0.2", text(home, R.id.ip));

        router.stop();
        waitFor("the panel cleared", () -> text(home, R.id.ip).isEmpty() && text(home, R.id.online).isEmpty());
    }

    @Test
    public void anotherRouterPickedInTheTitleGetsItsOwnSession() throws Exception {
        HomeViewActivity home = homeOverTheTunnel(PASSWORD, MAC, OTHER_MAC);
        waitFor("the panel", () -> text(home, R.id.ip).equals("100.64.0.2"));
        int oldSession = AppConfig.pptunID;
        router.addHost("pc", "192.168.10.100", "aa:bb:cc:00:00:01");

        ((MaterialSpinner) home.findViewById(R.id.sp_model)).getListView().performItemClick(null, 1, 1);
        assertEquals(OTHER_MAC, AppConfig.NOW_MAC);
        waitFor("the new session's panel", () -> AppConfig.pptunID != oldSession && text(home, R.id.online).equals("1"));
        assertEquals(-1, AppConfig.m_Con.Write(oldSession, "http://router.example/goform/getHostNumAjax".getBytes(), 1));
    }
}
