/*
 * Tests the failure path of the password-change screen by stopping `router` after both password
 * fields are filled. The save request therefore cannot reach it, and the test checks that the
 * confirmed save ends with the failure toast and closes the waiting dialog.
 */
package dvt.com.router.api2.activity.login;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.lib.AppConfig;

import static org.junit.Assert.assertFalse;

/** The forced change of the router's empty admin password, on the router's Wi-Fi. */
public class ChangeRouterPasswordActivityTest extends RouterTestBase {

    @Test
    public void anUnreachableRouterEndsTheWaitWithAFailure() throws Exception {
        // Set before the activity is built, because `setup()` runs its creation with whatever
        // value is in `AppConfig` at that moment.
        AppConfig.NOW_CONNECT_TYPE = 2;
        ChangeRouterPasswordActivity change = Robolectric.buildActivity(ChangeRouterPasswordActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.et_new_password)).setText("newpass1");
        ((EditText) change.findViewById(R.id.et_confirm_password)).setText("newpass1");
        // Stopped after the fields are filled and before the tap, so only the save request meets
        // the dead router.
        router.stop();
        change.findViewById(R.id.btn_confirm).performClick();
        // The confirm button first shows an alert, and only its positive button starts the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the failure", () -> app.getString(R.string.fail).equals(ShadowToast.getTextOfLatestToast()));
        // Once the failure toast is up, the latest dialog (the wait) must be closed, not left
        // spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
