/*
 * Robolectric tests of the Wi-Fi setting screen, function "2", which edits name, password,
 * password switch and hidden flag for the 2.4G box and, when HAS_5G_WIFI is set, the 5G box. open
 * waits until the router's names fill the boxes. save presses the header button, confirms and
 * idles, and the tests then check the router's rt2860 and rtdev settings. Bad input must be
 * refused with a dialog before anything reaches the router. A dropped read must end in a failure
 * toast.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.lib.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WiFiSettingViewFragmentTest extends RouterTestBase {

    private Activity activity;

    @Before
    public void loggedIn() {
        // The router's password and the app's NOW_PASSWORD match, so the screen's login succeeds.
        router.set("rt2860", "Password", PASSWORD);
        AppConfig.NOW_PASSWORD = PASSWORD;
        AppConfig.NOW_MAC = MAC;
    }

    /** Opens the screen as the home page item "Wi-Fi setting" does and waits for the router's values. */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(RouterControllViewActivity.class,
                new Intent(app, RouterControllViewActivity.class).putExtra("function", "2")).setup().get();
        // The name box fills only after the read, so a non-empty 2.4G name means the read
        // finished.
        waitFor("the 2.4G name", () -> field(R.id.wifi24ExpandView, R.id.et_wifi_name).getText().length() > 0);
        // A 5G name is awaited only when the router has 5G, or the wait would never end.
        if (AppConfig.HAS_5G_WIFI) {
            waitFor("the 5G name", () -> field(R.id.wifi5ExpandView, R.id.et_wifi_name).getText().length() > 0);
        }
    }

    private EditText field(int expandView, int id) {
        return (EditText) activity.findViewById(expandView).findViewById(id);
    }

    /**
     * Presses save, confirms, then gives the write time to finish. Refusals show their own dialog,
     * which the tests read afterwards.
     */
    private void save() throws Exception {
        activity.findViewById(R.id.ibnActionBarSettings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    @Test
    public void savesBothBandsNamesPasswordSwitchAndHidden() throws Exception {
        AppConfig.HAS_5G_WIFI = true;
        open();
        assertEquals("SmartRouter-5G", field(R.id.wifi5ExpandView, R.id.et_wifi_name).getText().toString());

        field(R.id.wifi24ExpandView, R.id.et_wifi_name).setText("My Home");
        // A password with &, # and %, which must reach the router unchanged.
        field(R.id.wifi24ExpandView, R.id.et_wifi_password).setText("new&pass#99%");
        ((CompoundButton) activity.findViewById(R.id.wifi24ExpandView).findViewById(R.id.sw_wifi_hiden)).setChecked(true);
        field(R.id.wifi5ExpandView, R.id.et_wifi_name).setText("Home & Garden 5G");
        ((CompoundButton) activity.findViewById(R.id.wifi5ExpandView).findViewById(R.id.sw_wifi_password)).setChecked(false);
        save();
        waitFor("the success toast", () -> activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("My Home", router.get("rt2860", "SSID1"));
        assertEquals("new&pass#99%", router.get("rt2860", "WPAPSK1"));
        // AuthMode holds one entry per SSID, separated by semicolons. The 2.4G main SSID uses WPA
        // and the second SSID stays OPEN.
        assertEquals("WPAPSKWPA2PSK;OPEN", router.get("rt2860", "AuthMode"));
        // Hidden is set on the first 2.4G SSID only.
        assertEquals("1;0", router.get("rt2860", "HideSSID"));
        assertEquals("Home & Garden 5G", router.get("rtdev", "SSID1"));
        // Turning the 5G password switch off makes its main SSID OPEN.
        assertEquals("OPEN;OPEN", router.get("rtdev", "AuthMode"));
        assertEquals("0;0", router.get("rtdev", "HideSSID"));
        assertTrue(router.commands.contains("restartWireless"));
    }

    @Test
    public void refusesAnEmptyNameOrAShortPassword() throws Exception {
        AppConfig.HAS_5G_WIFI = true;
        open();
        field(R.id.wifi24ExpandView, R.id.et_wifi_name).setText("");
        save();
        // The refusal names the band first. SSID1 and the command list stay unchanged.
        assertRefused("2.4G " + activity.getString(R.string.RCV_enter_wifi_name_not_empty));

        field(R.id.wifi24ExpandView, R.id.et_wifi_name).setText("My Home");
        field(R.id.wifi5ExpandView, R.id.et_wifi_name).setText("");
        save();
        assertRefused("5G " + activity.getString(R.string.RCV_enter_wifi_name_not_empty));

        field(R.id.wifi5ExpandView, R.id.et_wifi_name).setText("My Home 5G");
        // Seven characters is below the eight the screen requires.
        field(R.id.wifi24ExpandView, R.id.et_wifi_password).setText("1234567");
        save();
        assertRefused("2.4G " + activity.getString(R.string.RCV_enter_password_over8));
    }

    /**
     * Checks the refusal message, then shows nothing was written: SSID1 keeps its name and no
     * command was sent.
     */
    private void assertRefused(String warning) {
        assertEquals(warning, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("SmartRouter", router.get("rt2860", "SSID1"));
        assertTrue(router.commands.isEmpty());
    }

    /** A router without 5G: the 5G box stays empty and must not stop the 2.4G save. */
    @Test
    public void savesOnARouterWithout5G() throws Exception {
        // HAS_5G_WIFI is not set here, so open waits only for the 2.4G name.
        open();
        field(R.id.wifi24ExpandView, R.id.et_wifi_name).setText("Only24");
        save();
        waitFor("the success toast", () -> activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Only24", router.get("rt2860", "SSID1"));
        // The 5G settings keep their old name, since nothing is written for 5G.
        assertEquals("SmartRouter-5G", router.get("rtdev", "SSID1"));
    }

    /** The router drops the read unanswered: the wait ends with the failure shown, not a blocked screen. */
    @Test
    public void aDroppedReadEndsTheWaitWithAFailure() throws Exception {
        // Every read whose URL contains get.jcg is dropped, so the names never arrive and open
        // cannot be used.
        router.hangUpOn = "get.jcg";
        activity = Robolectric.buildActivity(RouterControllViewActivity.class,
                new Intent(app, RouterControllViewActivity.class).putExtra("function", "2")).setup().get();
        waitFor("the failure", () -> activity.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
