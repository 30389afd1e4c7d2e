package dvt.com.router.api2.account;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.lib.UserInfoPreferences;
import stubs.AccountServerStandIn;

import static org.junit.Assert.assertEquals;

/** The home screen away from the router's Wi-Fi: the account's bound routers are reached through the tunnel. */
public class RemoteHomeTest extends AccountTestBase {

    /** An account with these routers bound, logged in before (this password saved for Home), the phone on another Wi-Fi. */
    private HomeViewActivity away(String homePassword, String... macs) throws Exception {
        AccountServerStandIn.Account amy = server.add("13800000001", "secret1", "Amy");
        for (String mac : macs) {
            amy.routers.put(mac, new String[]{mac.equals(MAC) ? "Home" : "Office", "2024-01-02 03:04:05"});
        }
        saved("13800000001", "secret1").setRouterPassword(MAC, homePassword);
        onWiFi("00:11:22:33:44:55");
        return Robolectric.buildActivity(HomeViewActivity.class).setup().get();
    }

    @Test
    public void wrongSavedPasswordIsAskedForThenThePanelFillsRefreshesAndClearsOffline() throws Exception {
        final HomeViewActivity home = away("old-one", MAC);
        View dialog = dialog(home, "enterRouterPasswordDialog1");
        type(dialog, R.id.et_router_password, PASSWORD);
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitFor("the panel", () -> text(home, R.id.ip).equals("100.64.0.2") && !text(home, R.id.speed).isEmpty());
        assertEquals(app.getString(R.string.HV_connect_1), text(home, R.id.connect_status));
        assertEquals(app.getString(R.string.HV_dhcp), text(home, R.id.connect_type));
        assertEquals(PASSWORD, new UserInfoPreferences(app).getRouterPassword(MAC));

        router.addHost("pc", "192.168.10.100", "aa:bb:cc:00:00:01");
        idle(16000); // refreshed, and still there past the 15 s connect timeout
        assertEquals("1", text(home, R.id.online));
        assertEquals("100.64.0.2", text(home, R.id.ip));

        router.stop();
        waitFor("the panel cleared", () -> text(home, R.id.ip).isEmpty() && text(home, R.id.connect_type).isEmpty());
    }
}
