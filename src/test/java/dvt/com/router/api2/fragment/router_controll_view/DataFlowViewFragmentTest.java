/*
 * Opens the data-flow screen of `RouterControllViewActivity` on `router`, which has two hosts
 * attached. The test limits one host's speed, blacklists the other, and saves. It then reopens the
 * screen to check that the saved values are read back, lets the blacklisted host back in, and
 * checks that the router's lists end empty. The password and one host name contain '&' and a
 * space, so any value that is not encoded properly would break the request.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.lib.AppConfig;

import static org.junit.Assert.assertEquals;

public class DataFlowViewFragmentTest extends RouterTestBase {

    /**
     * Replaced by each `open()`, so a second call works on a new screen.
     */
    private AppCompatActivity activity;

    /** Opens the screen as the home page item "Data flow" does and waits for both lists. */
    private void open() throws Exception {
        // The "function" value "4" selects the data-flow page, as the home page item does.
        activity = Robolectric.buildActivity(RouterControllViewActivity.class,
                new Intent(app, RouterControllViewActivity.class).putExtra("function", "4")).setup().get();
        // Both adapters are set only after the router's replies, so row counts can be read only
        // once both are non-null.
        waitFor("the online and black lists", () -> list(R.id.listView_online).getAdapter() != null
                && list(R.id.listView_black).getAdapter() != null);
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /**
     * Builds a new row view from the adapter, with no view to recycle, rather than reading a child
     * on screen.
     */
    private View row(int listId, int position) {
        return list(listId).getAdapter().getView(position, null, list(listId));
    }

    private void save() throws Exception {
        // Clears the previous toast, so a success from an earlier save cannot end this wait.
        ShadowToast.reset();
        activity.findViewById(R.id.ibnActionBarSettings).performClick();
        waitFor("the success toast", () -> activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The router's password and a device's name hold characters that split a query unless encoded. */
    @Test
    public void limitsOneDeviceAndBlacksAnotherThenLetsItBackIn() throws Exception {
        router.set("rt2860", "Password", "admin &123");
        AppConfig.NOW_PASSWORD = "admin &123";
        AppConfig.NOW_MAC = MAC;
        // With 5G present, the blacklist is written to both bands, as the loop below checks.
        AppConfig.HAS_5G_WIFI = true;
        router.addHost("phone-a", "192.168.10.100", "AA:BB:CC:00:00:01");
        router.addHost("laptop&b", "192.168.10.101", "AA:BB:CC:00:00:02");
        open();
        assertEquals(2, list(R.id.listView_online).getAdapter().getCount());
        // The adapter keeps the order in which the router reports the hosts, so laptop&b is row 1.
        assertEquals("laptop&b", ((TextView) row(R.id.listView_online, 1).findViewById(R.id.tv_host)).getText().toString());

        row(R.id.listView_online, 0).findViewById(R.id.sw_limit).performClick();
        // The switch shows the limit dialog through the fragment manager, which needs this idle
        // before the dialog can be found by its tag.
        idle(200);
        DialogFragment limit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("speedLimitDialog");
        ((EditText) limit.getDialog().findViewById(R.id.et_max_upload)).setText("512");
        ((EditText) limit.getDialog().findViewById(R.id.et_max_download)).setText("1024");
        limit.getDialog().findViewById(R.id.btn_confirm).performClick();
        row(R.id.listView_online, 1).findViewById(R.id.btn_black).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        save();
        // One "ip,upload,download" entry per host, joined by ';'; the blacklisted host is listed
        // with empty limits.
        assertEquals("192.168.10.100,512,1024;192.168.10.101,,", router.get("rt2860", "IpQosList"));
        for (String band : new String[]{"rt2860", "rtdev"}) {
            assertEquals("AA:BB:CC:00:00:02", router.get(band, "AccessControlList0"));
            assertEquals("AA:BB:CC:00:00:02,laptop&b,192.168.10.101,1", router.get(band, "AccessControlHostList0"));
        }

        // Opened again: the limit and the black list come back from the router; the device is let back in.
        open();
        // The stored upload limit 512 comes back shown with its unit.
        assertEquals("512Kbps", ((TextView) row(R.id.listView_online, 0).findViewById(R.id.tv_upload_limit)).getText().toString());
        assertEquals(1, list(R.id.listView_black).getAdapter().getCount());
        row(R.id.listView_black, 0).findViewById(R.id.btn_recovery).performClick();
        save();
        // Recovering the only blacklisted host leaves both lists empty.
        assertEquals("", router.get("rt2860", "AccessControlList0"));
        assertEquals("", router.get("rtdev", "AccessControlHostList0"));
    }
}
