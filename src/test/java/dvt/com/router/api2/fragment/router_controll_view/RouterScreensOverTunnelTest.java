/*
 * Robolectric tests that drive the router control screens while the phone sits on another Wi-Fi
 * network, so every read and save has to cross the P2P tunnel instead of the local network.
 * overTheTunnel puts AppConfig into the state the home screen leaves: it opens the tunnel to MAC
 * and logs in through it. Each test then opens one screen with open, changes its widgets and calls
 * save. save waits for the outcome toast. The assertions check the fake router's settings and
 * commands. RouterTestBase supplies the fake router and the shared helpers: waitFor, idle, text
 * and onWiFi.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.activity.login.ChangeRouterPasswordActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppMethod;
import dvt.com.router.api2.lib.DeviceItem;
import dvt.com.router.api2.lib.UserInfoPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The router screens away from the router's Wi-Fi: each reads and saves through the P2P tunnel. */
public class RouterScreensOverTunnelTest extends RouterTestBase {

    /**
     * A second router MAC, used to check which router becomes current once MAC is factory reset
     * and dropped from the device list.
     */
    private static final String OTHER_MAC = "045fa7abcdef";
    /**
     * The screen under test, replaced by every open or buildActivity call and read by the field,
     * button and save helpers.
     */
    private Activity activity;

    /** As the home screen leaves it: phone elsewhere, tunnel open to NOW_MAC, router logged in through it. */
    private void overTheTunnel(String password) throws Exception {
        // The phone joins a network with a different address from the router's, so the app cannot
        // reach the router directly and must use the tunnel.
        onWiFi("00:11:22:33:44:55");
        router.set("rt2860", "Password", password);
        AppConfig.NOW_MAC = MAC;
        AppConfig.NOW_PASSWORD = password;
        // The restart/reset test expects this connect type to be kept when the app moves on to the
        // next router.
        AppConfig.NOW_CONNECT_TYPE = 1;
        AppMethod.setPPtun();
        // The tunnel is usable only once setPPtun has stored a non-zero ID, so nothing is written
        // before that.
        waitFor("the tunnel", () -> AppConfig.pptunID != 0);
        // Opening the tunnel does not log in, so the router would refuse the screens' reads
        // without this call.
        login(password);
    }

    private void login(String password) throws Exception {
        // A one-element array lets the listener lambda hand the reply back to the waiting thread.
        // Only event 4 replies overwrite it, and any other event keeps the old value.
        String[] reply = {null};
        AppConfig.pptunListener.setOnResultReceiveListener((event, result) -> reply[0] = event == 4 ? result : reply[0]);
        // Sends the login URL as raw bytes straight through the tunnel, skipping every screen, so
        // the test controls exactly when the router is logged in.
        AppConfig.m_Con.Write(AppConfig.pptunID, ("http://router.example/goform/login.jcg?Login=admin&Password=" + password).getBytes(), 1);
        waitFor("the login", () -> "0".equals(reply[0]));
    }

    /** Opens the screen as the home page item does and waits until its reads are shown. */
    private void open(String function) throws Exception {
        activity = Robolectric.buildActivity(RouterControllViewActivity.class,
                new Intent(app, RouterControllViewActivity.class).putExtra("function", function)).setup().get();
        // The screen shows a progress dialog while it reads. The reads count as done once no
        // dialog exists or the latest one is hidden.
        waitFor("screen " + function + " read", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private CompoundButton button(int id) {
        return (CompoundButton) activity.findViewById(id);
    }

    /** Taps the header's save (and confirms when asked), then waits for the outcome's toast. */
    private void save(boolean confirm, int toast) throws Exception {
        // Clears old toasts so a toast from an earlier save cannot end this wait early.
        ShadowToast.reset();
        activity.findViewById(R.id.ibnActionBarSettings).performClick();
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        waitFor("the toast", () -> activity.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, the progress dialog must be gone, so a result cannot leave the screen
        // blocked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readsAndSavesTheWiFiScreens() throws Exception {
        overTheTunnel(PASSWORD);
        router.set("rt2860", "Channel", "6");
        router.addNeighbour(6, "Neighbour", "00:aa:bb:cc:dd:ee", "WPA2PSK", 80);
        router.set("rt2860", "gapRules", "1,255,1,1,30,6,0,0,0,0,0");

        open("2"); // a router without 5G
        EditText name = (EditText) activity.findViewById(R.id.wifi24ExpandView).findViewById(R.id.et_wifi_name);
        assertEquals("SmartRouter", name.getText().toString());
        name.setText("Far Home");
        save(true, R.string.success);
        assertEquals("Far Home", router.get("rt2860", "SSID1"));

        // Enhance Wi-Fi starts on. Turning it off and saving writes TxPower 60 through the tunnel.
        open("8");
        assertTrue(button(R.id.sw_enhance).isChecked());
        button(R.id.sw_enhance).setChecked(false);
        save(true, R.string.success);
        assertEquals("60", router.get("rt2860", "TxPower"));

        open("6");
        assertEquals("Far Home", text(activity, R.id.tv_wifi_name));
        assertEquals("6", text(activity, R.id.tv_channel));
        ListView channels = (ListView) activity.findViewById(R.id.listView);
        // Item position 10 of the channel list is channel 11, as the two asserts below show.
        channels.performItemClick(channels.getAdapter().getView(10, null, channels), 10, 10);
        // The channel screen saves without a confirmation dialog, so confirm is false.
        save(false, R.string.success);
        assertEquals("11", router.get("rt2860", "Channel"));
        assertEquals("11", text(activity, R.id.tv_channel));

        open("5");
        // The fourth and fifth fields of gapRules, 1 and 30, are shown as the open time AM 01:30.
        assertEquals("AM\u300001:30", text(activity, R.id.tv_open_time));
        button(R.id.sw_setup).setChecked(false);
        save(false, R.string.success);
        // Turning the timer off changes only the first gapRules field from 1 to 0 and leaves the
        // rest as read.
        assertEquals("0,255,1,1,30,6,0,0,0,0,0", router.get("rt2860", "gapRules"));

        open("3");
        button(R.id.sw_guest).setChecked(true);
        field(R.id.et_wifi_name).setText("Far Guest");
        save(true, R.string.success);
        // Turning guest Wi-Fi on raises BssidNum to 2 and stores the guest name as SSID2.
        assertEquals("2", router.get("rt2860", "BssidNum"));
        assertEquals("Far Guest", router.get("rt2860", "SSID2"));
        // The router restarted and forgot the login: a second save is refused, and the screen says so.
        save(true, R.string.fail);
    }

    @Test
    public void showsDataFlowAndNetworkStatusAndSavesTheBlackList() throws Exception {
        overTheTunnel(PASSWORD);
        router.addHost("phone-a", "192.168.10.100", "AA:BB:CC:00:00:01");
        router.addHost("laptop-b", "192.168.10.101", "AA:BB:CC:00:00:02");

        open("4");
        ListView online = (ListView) activity.findViewById(R.id.listView_online);
        // Both hosts added above are listed as online.
        assertEquals(2, online.getAdapter().getCount());
        // The black list adapter is set by a later reply, so the test waits for it before moving a
        // host there.
        waitFor("the black list", () -> ((ListView) activity.findViewById(R.id.listView_black)).getAdapter() != null);
        // Blacklists the second host, laptop-b. After the save its MAC is the whole
        // AccessControlList0 value.
        online.getAdapter().getView(1, null, online).findViewById(R.id.btn_black).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        save(false, R.string.success);
        assertEquals("AA:BB:CC:00:00:02", router.get("rt2860", "AccessControlList0"));

        open("7");
        // The DNS server is the last field to fill, so once it has text the other fields are
        // checked.
        waitFor("the DNS server", () -> text(activity, R.id.tv_dns_server).length() > 0);
        assertEquals("04:5F:A7:12:34:56", text(activity, R.id.tv_lan_mac));
        assertEquals("192.168.10.1", text(activity, R.id.tv_lan_ip));
        assertEquals("100.64.0.2", text(activity, R.id.tv_wan_ip));
    }

    /**
     * No neighbours (an empty site survey), then the router restarted and forgot the tunnel's login: its
     * screens open on replies of "2" without a crash.
     */
    @Test
    public void opensScreensAfterTheRouterForgotTheLogin() throws Exception {
        overTheTunnel(PASSWORD);
        open("6");
        // While the login holds, the channel screen shows the router's current SSID1.
        assertEquals(router.get("rt2860", "SSID1"), text(activity, R.id.tv_wifi_name));
        router.addHost("phone-a", "192.168.10.100", "AA:BB:CC:00:00:01");
        String[] reply = {null};
        AppConfig.pptunListener.setOnResultReceiveListener((event, result) -> reply[0] = event == 4 ? result : reply[0]);
        // Logs the tunnel session out directly, as a router restart would, so that later reads get
        // refusals instead of data.
        AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/logout.jcg".getBytes(), 1);
        waitFor("the logout", () -> "0".equals(reply[0]));

        open("4");
        // The refused reads leave both lists empty instead of crashing the adapters.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView_online)).getAdapter().getCount());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView_black)).getAdapter().getCount());

        // Built without open's wait so that the replies are handled only during the idle below.
        activity = Robolectric.buildActivity(RouterControllViewActivity.class,
                new Intent(app, RouterControllViewActivity.class).putExtra("function", "6")).setup().get();
        idle(2000); // the three reads' replies arrive here
        // With the login gone, the name stays empty and the progress dialog is dismissed.
        assertEquals("", text(activity, R.id.tv_wifi_name));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void restartsThenResetsAndGoesOnToTheNextRouter() throws Exception {
        overTheTunnel(PASSWORD);
        // Registers both routers as added devices so that, after a reset, the app has another
        // router to move on to.
        for (String mac : new String[]{MAC, OTHER_MAC}) {
            DeviceItem item = new DeviceItem();
            item.setMac(mac);
            item.setName(mac);
            item.setAdded(true);
            AppConfig.DEVICE_LIST_ARRAY.add(item);
        }
        open("9");
        activity.findViewById(R.id.ll_restart_router).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("restarted", () -> activity.getString(R.string.RCV_restart_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(router.commands.contains("reboot"));

        // The restart dropped the tunnel's login, so the test logs in again before the reset.
        login(PASSWORD);
        open("9");
        activity.findViewById(R.id.ll_reboot).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("reset", () -> activity.getString(R.string.RCV_reboot_success).equals(ShadowToast.getTextOfLatestToast()));
        // The factory reset empties the router password.
        assertEquals("", router.get("rt2860", "Password"));
        // The reset router is removed from the device list, leaving only OTHER_MAC.
        assertEquals(1, AppConfig.DEVICE_LIST_ARRAY.size());
        assertEquals(OTHER_MAC, AppConfig.NOW_MAC);
        assertEquals(1, AppConfig.NOW_CONNECT_TYPE);
        // Write returns 0 only once a tunnel to OTHER_MAC is up, so the wait retries the write
        // until then.
        waitFor("a tunnel to the next router", () -> AppConfig.m_Con.Write(AppConfig.pptunID, "http://router.example/goform/getHostNumAjax".getBytes(), 1) == 0);
    }

    @Test
    public void setsTheEmptyRouterPasswordThenChangesItFromTheManageScreen() throws Exception {
        // The router starts with an empty password, which the change-password screen sets first.
        overTheTunnel("");
        activity = Robolectric.buildActivity(ChangeRouterPasswordActivity.class).setup().get();
        field(R.id.et_new_password).setText("first1234");
        field(R.id.et_confirm_password).setText("first1234");
        activity.findViewById(R.id.btn_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes itself once the new password has been saved.
        waitFor("the password set", () -> activity.isFinishing());
        assertEquals("first1234", router.get("rt2860", "Password"));
        // The new password is also stored in the preferences under the router's MAC.
        assertEquals("first1234", new UserInfoPreferences(app).getRouterPassword(MAC));

        activity = Robolectric.buildActivity(ManageViewActivity.class,
                new Intent(app, ManageViewActivity.class).putExtra("manage", "5")).setup().get();
        field(R.id.et_now_password).setText("first1234");
        field(R.id.et_new_password).setText("second5678");
        field(R.id.et_confirm_password).setText("second5678");
        save(true, R.string.MV_change_succss);
        assertEquals("second5678", router.get("rt2860", "Password"));
        // A successful change also updates the password the app uses for later logins.
        assertEquals("second5678", AppConfig.NOW_PASSWORD);
    }
}
