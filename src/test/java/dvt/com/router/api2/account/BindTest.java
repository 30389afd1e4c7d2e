/*
 * Binds the local router to the saved account from the home screen and then unbinds it. The test
 * waits for both the account and the router login. It confirms the bind prompt, is refused once
 * for a wrong router password, then binds with the right one. Each step is checked both in
 * AppConfig.DEVICE_LIST_ARRAY and in the router list the server keeps for the account.
 */
package dvt.com.router.api2.account;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.Status;
import stubs.AccountServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: bind the local router to the account from the home screen, then unbind it. */
public class BindTest extends AccountTestBase {

    @Test
    public void bindsAndUnbindsTheLocalRouter() throws Exception {
        AccountServerStandIn.Account amy = server.add("13800000001", "secret1", "Amy");
        saved("13800000001", "secret1");
        HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitFor("the router login", () -> AppConfig.LOGIN_STATUS == Status.LOGGED_IN && AppConfig.IS_ROUTER_LOGIN);

        String ask = warningAfter(() -> home.findViewById(R.id.rl_binding).performClick());
        // The prompt is HV_sure_to_binding with every "SS" replaced by the current router's name.
        assertEquals(app.getString(R.string.HV_sure_to_binding).replaceAll("SS", AppConfig.NOW_NAME), ask);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View bind = dialog(home, "enterRouterPassword");
        // The same dialog view is typed into again after the refusal, so a wrong password must
        // leave the password dialog open for a retry.
        type(bind, R.id.et_router_password, "wrong1");
        assertEquals(app.getString(R.string.EV_password_fail), warningAfter(() -> bind.findViewById(R.id.btn_confirm).performClick()));
        type(bind, R.id.et_router_password, PASSWORD);
        bind.findViewById(R.id.btn_confirm).performClick();
        waitFor("the bind", () -> AppConfig.DEVICE_LIST_ARRAY.get(0).isAdded());
        assertEquals("Smart Router", amy.routers.get(MAC)[0]);

        // A second tap on the same row, now that the router is bound, opens the unbind dialog
        // instead of the bind prompt.
        home.findViewById(R.id.rl_binding).performClick();
        dialog(home, "deleteDialog").findViewById(R.id.btn_confirm).performClick();
        waitFor("the unbind", () -> !AppConfig.DEVICE_LIST_ARRAY.get(0).isAdded());
        assertTrue(amy.routers.isEmpty());
    }
}
