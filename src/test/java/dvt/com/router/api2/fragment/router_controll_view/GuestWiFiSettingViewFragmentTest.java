/*
 * Opens the guest Wi-Fi page of `RouterControllViewActivity` on `router`. The test turns the guest
 * network on with a name and a password, saves, and checks the second SSID and the reboot. It then
 * reopens the screen to check that the saved values come back and turns the guest network off
 * again. The values contain '&', '#' and spaces to check that they reach the router unchanged.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.lib.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GuestWiFiSettingViewFragmentTest extends RouterTestBase {

    private Activity activity;

    /** Opens the screen as the home page item "Guest Wi-Fi" does and waits for the router's values. */
    private void open() throws Exception {
        // The "function" value "3" selects the guest page, as the home page item does.
        activity = Robolectric.buildActivity(RouterControllViewActivity.class,
                new Intent(app, RouterControllViewActivity.class).putExtra("function", "3")).setup().get();
        // The name field is filled only from the router's reply, so a non-empty name means the
        // values are loaded.
        waitFor("the guest name", () -> field(R.id.et_wifi_name).getText().length() > 0);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private CompoundButton guestSwitch() {
        return (CompoundButton) activity.findViewById(R.id.sw_guest);
    }

    /**
     * Saving asks for confirmation first, and success is then shown as a toast.
     */
    private void save() throws Exception {
        ShadowToast.reset();
        activity.findViewById(R.id.ibnActionBarSettings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the success toast", () -> activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void turnsTheGuestWiFiOnWithNameAndPasswordAndOffAgain() throws Exception {
        router.set("rt2860", "Password", PASSWORD);
        AppConfig.NOW_PASSWORD = PASSWORD;
        AppConfig.NOW_MAC = MAC;
        open();
        // The guest settings stay hidden until the switch is turned on.
        assertEquals(View.GONE, activity.findViewById(R.id.guestWiFiSettingExpandView).getVisibility());

        guestSwitch().setChecked(true);
        field(R.id.et_wifi_name).setText("Guest & Net#1");
        ((CompoundButton) activity.findViewById(R.id.sw_wifi_password)).setChecked(true);
        // A password is asked for once the switch is on: an empty one is refused as too short.
        activity.findViewById(R.id.ibnActionBarSettings).performClick();
        assertEquals(activity.getString(R.string.RCV_enter_password_over8), ShadowToast.getTextOfLatestToast());
        field(R.id.et_wifi_password).setText("guest&pass 1");
        save();
        // "2" means a second network is configured next to the main one.
        assertEquals("2", router.get("rt2860", "BssidNum"));
        assertEquals("Guest & Net#1", router.get("rt2860", "SSID2"));
        assertEquals("guest&pass 1", router.get("rt2860", "WPAPSK2"));
        // One auth mode per network, in order, joined by ';'.
        assertEquals("WPAPSKWPA2PSK;WPAPSKWPA2PSK", router.get("rt2860", "AuthMode"));
        // Saving makes the router reboot, which is why the check below needs a fresh login.
        assertTrue(router.commands.contains("reboot"));

        // After the router's restart the screen, opened again, logs in and shows what was saved.
        open();
        assertTrue(guestSwitch().isChecked());
        assertEquals("Guest & Net#1", field(R.id.et_wifi_name).getText().toString());
        guestSwitch().setChecked(false);
        save();
        // Turning the guest network off drops the count back to one network.
        assertEquals("1", router.get("rt2860", "BssidNum"));
    }
}
