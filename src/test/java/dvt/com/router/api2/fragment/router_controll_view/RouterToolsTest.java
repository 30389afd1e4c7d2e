/*
 * Robolectric tests for the tool screens reached from home pages 1, 2 and 3 while the phone is on
 * the router's own Wi-Fi. Each test opens a screen by clicking its item on a home page fragment.
 * The setup puts the AppConfig state in place first. open then builds the activity from the intent
 * that click started and waits for the reads. The fake router from RouterTestBase records settings
 * and commands, and can drop requests whose URL contains hangUpOn. Helpers set switches, press
 * save, confirm dialogs and pick times. Other helpers read list levels and star icons so the
 * assertions can compare the screens with the router's state.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Semaphore;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.fragment.home_view.FunctionViewPager1;
import dvt.com.router.api2.fragment.home_view.FunctionViewPager2;
import dvt.com.router.api2.fragment.home_view.FunctionViewPager3;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.DeviceItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home pages 2 and 3 on the router's Wi-Fi: timer, channel, network status, enhance Wi-Fi, restart/reset. */
public class RouterToolsTest extends RouterTestBase {

    /** As the home screen leaves things once the local router is logged in. */
    @Before
    public void loggedIn() {
        // One local router that is logged in and has 5G, registered as the only added device. The
        // reset test checks this DeviceItem afterwards.
        router.set("rt2860", "Password", PASSWORD);
        AppConfig.NOW_MAC = MAC;
        AppConfig.NOW_NAME = "Smart Router";
        AppConfig.NOW_PASSWORD = PASSWORD;
        AppConfig.IS_ROUTER_LOGIN = true;
        AppConfig.HAS_5G_WIFI = true;
        DeviceItem item = new DeviceItem();
        item.setMac(MAC);
        item.setAdded(true);
        item.setLocal(true);
        AppConfig.DEVICE_LIST_ARRAY.add(item);
        AppConfig.NOW_TOTAL_DEVICE = 1;
    }

    /** Clicks the item on a home page and opens the screen it starts, once its reads are done. */
    private AppCompatActivity open(Fragment page, int item) throws Exception {
        // A bare host activity, so the home page fragment can be added on its own.
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists for the click below.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.getView().findViewById(item).performClick();
        // The click only queues an intent. nextStarted hands it over, and the activity is built
        // from it as the system would.
        AppCompatActivity screen = Robolectric.buildActivity(RouterControllViewActivity.class, nextStarted()).setup().get();
        // The reads are done when no dialog exists or the latest one has been dismissed.
        waitFor("the screen's reads", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /**
     * Sets a switch in code, which fires its change listener as a tap would.
     */
    private static void check(AppCompatActivity screen, int id, boolean on) {
        ((CompoundButton) screen.findViewById(id)).setChecked(on);
    }

    private static void save(AppCompatActivity screen) {
        screen.findViewById(R.id.ibnActionBarSettings).performClick();
    }

    /**
     * Presses the positive button of the most recent AlertDialog, as a user confirming would.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Sets a time in the picker (AM/PM, hour 1..12, minute) the row opens, and confirms it. */
    private void pickTime(AppCompatActivity screen, int row, boolean pm, int hour, int minute) {
        // The row click shows the time picker as a dialog fragment tagged "cuTimePickerDialog".
        screen.findViewById(row).performClick();
        FragmentManager fm = screen.getSupportFragmentManager();
        // Runs the pending show transaction, so findFragmentByTag can find the dialog.
        fm.executePendingTransactions();
        View dialog = fm.findFragmentByTag("cuTimePickerDialog").getView();
        // Pairs each picker with the value to select: noon 1 for PM and 0 for AM, hour shifted to
        // the 0-based index, minute as given. For example, 10:30 PM gives {1, 9, 30}.
        int[][] picks = {{R.id.picker_noon, pm ? 1 : 0}, {R.id.picker_hour, hour - 1}, {R.id.picker_min, minute}};
        for (int[] pick : picks) {
            NumberPicker picker = dialog.findViewById(pick[0]);
            // Calls the value-change listener directly with the old and new value, the way a
            // scroll of the wheel reports the choice to the dialog.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), pick[1]);
        }
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Lets the dialog's dismissal and the row update finish before the next pick or the save.
        fm.executePendingTransactions();
    }

    @Test
    public void wifiTimerSavesDaysAWindowAcrossMidnightAndAllDay() throws Exception {
        AppCompatActivity timer = open(FunctionViewPager2.newInstance(), R.id.ll_wifi_timer);
        check(timer, R.id.sw_setup, true);
        check(timer, R.id.sw_24, false);
        check(timer, R.id.sw_week, true);
        timer.findViewById(R.id.tv_mon).performClick();
        timer.findViewById(R.id.tv_fri).performClick();
        pickTime(timer, R.id.ll_open_time, true, 10, 30);
        pickTime(timer, R.id.ll_close_time, false, 7, 0);
        save(timer);
        // Monday and Friday (bits 1 and 5), off 22:30 to 07:00: the end goes to fields 9 and 10.
        waitFor("the timer saved", () -> router.commands.contains("restartWirelessGap"));
        // The first field is 1 for on and the second is 34, the bits for Monday and Friday (2 +
        // 32). The next three fields are 1, 22 and 30, with 22:30 written as 24-hour time.
        assertEquals("1,34,1,22,30,0,0,0,0,7,0", router.get("rt2860", "gapRules"));

        timer = open(FunctionViewPager2.newInstance(), R.id.ll_wifi_timer);
        // Reading 22:30 back shows the open time as PM 10:30.
        assertEquals("PM\u300010:30", text(timer, R.id.tv_open_time));
        assertEquals("AM\u300007:00", text(timer, R.id.tv_close_time));
        check(timer, R.id.sw_24, true);
        save(timer);
        // Turning all-day on changes only the third field from 1 to 0.
        waitFor("24 h saved", () -> router.get("rt2860", "gapRules").equals("1,34,0,22,30,0,0,0,0,7,0"));
    }

    /**
     * Joins the channelLevel entry of each list item into one string, one character per channel,
     * in list order.
     */
    private static String levels(ListView list) {
        StringBuilder levels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            levels.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("channelLevel"));
        }
        return levels.toString();
    }

    /**
     * Counts how many of the five star images use the filled drawable.
     */
    private static int filledStars(AppCompatActivity screen) {
        int filled = 0;
        for (int id : new int[]{R.id.img_star1, R.id.img_star2, R.id.img_star3, R.id.img_star4, R.id.img_star5}) {
            ImageView star = screen.findViewById(id);
            filled += shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.wifi_channel_star1 ? 1 : 0;
        }
        return filled;
    }

    @Test
    public void wifiChannelListsTheSurveyAndSavesAChannelOrAuto() throws Exception {
        // Channel 1 gets one neighbour, channel 6 two and channel 11 four.
        for (int c : new int[]{1, 6, 6, 11, 11, 11, 11}) {
            router.addNeighbour(c, "n" + c, "00:11:22:33:44:55", "WPA2PSK", 50);
        }
        AppCompatActivity channel = open(FunctionViewPager2.newInstance(), R.id.ll_wifi_channel);
        ListView list = channel.findViewById(R.id.listView);
        assertEquals("SmartRouter", text(channel, R.id.tv_wifi_name));
        assertEquals(channel.getString(R.string.RCV_auto), text(channel, R.id.tv_channel));
        // Thirteen channels: channel 1 stays at 5 with one neighbour, channel 6 drops to 4 and
        // channel 11 to 3.
        assertEquals("5555545555355", levels(list));
        // In auto mode the list cannot be clicked.
        assertFalse(list.isEnabled());

        // Saving without a choice keeps the channel the router has.
        save(channel);
        waitFor("saved", () -> router.commands.contains("restartWireless"));
        waitFor("the channel read again", () -> !ShadowDialog.getLatestDialog().isShowing());
        // A save without a choice keeps the router's channel 0, which is shown as auto.
        assertEquals("0", router.get("rt2860", "Channel"));

        // Clicking the smart channel row leaves auto mode and enables the list.
        channel.findViewById(R.id.rl_smart_channel).performClick();
        assertTrue(list.isEnabled());
        // Position 5 is channel 6, and the save stores "6".
        list.performItemClick(null, 5, 5);
        save(channel);
        waitFor("channel 6 shown", () -> text(channel, R.id.tv_channel).equals("6"));
        assertEquals("6", router.get("rt2860", "Channel"));
        // The four filled stars match channel 6's level of 4 in the survey.
        assertEquals(4, filledStars(channel));

        // A second click on the row goes back to auto, and the save writes channel 0.
        channel.findViewById(R.id.rl_smart_channel).performClick();
        save(channel);
        waitFor("auto shown", () -> text(channel, R.id.tv_channel).equals(channel.getString(R.string.RCV_auto)));
        assertEquals("0", router.get("rt2860", "Channel"));
    }

    @Test
    public void networkStatusShowsTheRoutersValues() throws Exception {
        router.set("rt2860", "wanConnectionMode", "STATIC");
        router.set("rt2860", "wan_ipaddr", "203.0.113.7");
        router.set("rt2860", "wan_gateway", "203.0.113.1");
        router.set("rt2860", "wan_primary_dns", "198.51.100.53");
        AppCompatActivity status = open(FunctionViewPager2.newInstance(), R.id.ll_network_status);
        waitFor("every field", () -> text(status, R.id.tv_dns_server).length() > 0);
        // Both uptimes are zero on the fake router and are shown as days, hours and minutes.
        assertEquals("0d0h0min", text(status, R.id.tv_connect_time));
        assertEquals("0d0h0min", text(status, R.id.tv_open_time));
        assertEquals("04:5F:A7:12:34:56", text(status, R.id.tv_lan_mac));
        assertEquals("192.168.10.1", text(status, R.id.tv_lan_ip));
        // The WAN MAC is shown in colon form, one above the LAN MAC's last byte.
        assertEquals("04:5F:A7:12:34:57", text(status, R.id.tv_wan_mac));
        assertEquals("203.0.113.7", text(status, R.id.tv_wan_ip));
        assertEquals("203.0.113.1", text(status, R.id.tv_default_gateway));
        assertEquals("198.51.100.53", text(status, R.id.tv_dns_server));
    }

    /**
     * Network status, then enhance Wi-Fi, left while the login is on its way, which then fails:
     * nothing is shown on the closed screen.
     */
    @Test
    public void networkStatusLeftBeforeItsLoginFails() throws Exception {
        // Runs once for network status (7) and once for enhance Wi-Fi (8).
        for (String function : new String[]{"7", "8"}) {
            router.hangUpOn = null;
            // A semaphore with no permits holds back the router's replies until release.
            router.gate = new Semaphore(0);
            Robolectric.buildActivity(RouterControllViewActivity.class,
                    new Intent(app, RouterControllViewActivity.class).putExtra("function", function)).setup().pause().stop().destroy();
            // The login request is now dropped, so its failure arrives only after the screen is
            // gone.
            router.hangUpOn = "login.jcg";
            // Lets up to ten held requests through, which is more than one screen sends.
            router.gate.release(10);
            // The test passes if handling the late failure throws nothing.
            idle(2000); // the failure reaches the fragment here
        }
    }

    @Test
    public void enhanceWifiReadsAndSetsBothRadios() throws Exception {
        // The 5G radio below full power makes the switch read off, even though 2.4G is at full
        // power.
        router.set("rtdev", "TxPower", "60");
        AppCompatActivity enhance = open(FunctionViewPager3.newInstance(), R.id.ll_enhance_wifi);
        CompoundButton sw = enhance.findViewById(R.id.sw_enhance);
        assertFalse(sw.isChecked());
        sw.setChecked(true);
        save(enhance);
        confirm();
        waitFor("saved", () -> enhance.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        // Turning it on sets both radios to 100.
        assertEquals("100", router.get("rt2860", "TxPower"));
        assertEquals("100", router.get("rtdev", "TxPower"));
    }

    @Test
    public void restartAndFactoryResetEachAfterConfirming() throws Exception {
        AppCompatActivity restart = open(FunctionViewPager3.newInstance(), R.id.ll_restart_router);
        restart.findViewById(R.id.ll_restart_router).performClick();
        confirm();
        waitFor("restarted", () -> restart.getString(R.string.RCV_restart_success).equals(ShadowToast.getTextOfLatestToast()));
        // Only the reboot command was sent, and nothing before the confirmation.
        assertEquals("[reboot]", router.commands.toString());

        // The router dropped its logins when it restarted; the screen logs in again when opened.
        AppCompatActivity reset = open(FunctionViewPager3.newInstance(), R.id.ll_restart_router);
        reset.findViewById(R.id.ll_reboot).performClick();
        confirm();
        waitFor("reset", () -> reset.getString(R.string.RCV_reboot_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", router.get("rt2860", "Password"));
        // The reset marks the only device as no longer added.
        assertFalse(AppConfig.DEVICE_LIST_ARRAY.get(0).isAdded());
    }

    /** The router drops the request unanswered: the screen's wait ends with the failure shown. */
    @Test
    public void aDroppedReadOrRestartEndsTheWaitWithAFailure() throws Exception {
        router.set("rt2860", "gapRules", "1,255,1,1,30,6,0,0,0,0,0");
        // Every read whose URL contains get.jcg is dropped unanswered.
        router.hangUpOn = "get.jcg";
        AppCompatActivity timer = open(FunctionViewPager2.newInstance(), R.id.ll_wifi_timer);
        // The dropped read ends with the failure toast instead of a progress dialog that never
        // closes.
        assertEquals(timer.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        // A save after the failed read has no settings to send: the router's timer stays.
        router.hangUpOn = null;
        // The router answers again, but the screen has no values read, so the save sends nothing.
        save(timer);
        idle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1,255,1,1,30,6,0,0,0,0,0", router.get("rt2860", "gapRules"));

        // Now the commands are dropped, so restart and reset both have to fail.
        router.hangUpOn = "cmd.jcg";
        AppCompatActivity restart = open(FunctionViewPager3.newInstance(), R.id.ll_restart_router);
        for (int button : new int[]{R.id.ll_restart_router, R.id.ll_reboot}) {
            // A fresh toast state for each button, so the first failure's toast cannot satisfy the
            // second wait.
            ShadowToast.reset();
            restart.findViewById(button).performClick();
            confirm();
            waitFor("the failure", () -> restart.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** The same for the reads of data flow, Wi-Fi channel, enhance Wi-Fi and guest Wi-Fi. */
    @Test
    public void aDroppedReadOnTheOtherToolScreensEndsTheWaitWithAFailure() throws Exception {
        router.addHost("phone-a", "192.168.10.100", "AA:BB:CC:00:00:01");
        router.hangUpOn = "get.jcg";
        // Each row pairs a home page with the item that opens the screen.
        Object[][] screens = {{FunctionViewPager2.newInstance(), R.id.ll_data_flow},
                {FunctionViewPager2.newInstance(), R.id.ll_wifi_channel},
                {FunctionViewPager3.newInstance(), R.id.ll_enhance_wifi},
                {FunctionViewPager1.newInstance(), R.id.ll_guest_wifi_setting}};
        for (Object[] item : screens) {
            ShadowToast.reset();
            AppCompatActivity screen = open((Fragment) item[0], (Integer) item[1]);
            waitFor("the failure", () -> screen.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Presses save on each screen after its failed read. The check below shows no command
            // was sent.
            save(screen);
        }
        // Saves after the failed reads send nothing over the router's settings.
        idle(1000);
        // No save reached the router, so it recorded no command at all.
        assertTrue(router.commands.isEmpty());
    }
}
