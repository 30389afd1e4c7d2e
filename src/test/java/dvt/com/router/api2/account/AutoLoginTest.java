/*
 * Checks that a saved account logs itself in when HomeViewActivity opens. In the first test the
 * account server holds a full profile and two bound routers. The test expects the home spinner to
 * list the local router first, AppConfig.NOW_MAC to point at it, and the profile to be copied into
 * UserInfoPreferences. In the second test the server's password differs from the saved one. The
 * login is then refused with a warning, and the manage screen's account entry still leads to the
 * login screen.
 */
package dvt.com.router.api2.account;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.activity.login.LoginViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;
import dvt.com.router.api2.lib.pop_spinner.MaterialSpinner;
import stubs.AccountServerStandIn;

import static org.junit.Assert.assertEquals;

/** Job 2: a saved account logs in by itself when the home screen opens. */
public class AutoLoginTest extends AccountTestBase {

    @Test
    public void savedAccountLogsInFillsTheProfileAndPutsTheLocalRouterFirst() throws Exception {
        AccountServerStandIn.Account amy = server.add("13800000001", "secret1", "Amy");
        amy.mail = "amy@example.com";
        amy.birthday = "1990-3-7";
        amy.constellation = 5;
        // Only the second router matches MAC, the address the base class gives the local router,
        // so only that entry may get the local-router suffix.
        amy.routers.put("0a1b2c3d4e5f", new String[]{"Office", "2024-01-02 03:04:05"});
        amy.routers.put(MAC, new String[]{"Home", "2024-01-02 03:04:05"});
        UserInfoPreferences info = saved("13800000001", "secret1");

        final MaterialSpinner spinner = Robolectric.buildActivity(HomeViewActivity.class).setup().get().findViewById(R.id.sp_model);
        // Both conditions are needed, because the spinner's items are checked next and can still
        // be null when the status alone has changed.
        waitFor("the login", () -> AppConfig.LOGIN_STATUS == Status.LOGGED_IN && spinner.getItems() != null);
        // The local router keeps its saved name with the HV_local_router text appended and leads
        // the list; the other router keeps its plain name.
        assertEquals(Arrays.asList("Home" + app.getString(R.string.HV_local_router), "Office"), spinner.getItems());
        assertEquals(MAC, AppConfig.NOW_MAC);
        assertEquals(Arrays.asList("Amy", "13800000001", "amy@example.com", "1990-3-7", 5),
                Arrays.asList(info.getUserName(), info.getUserPhone(), info.getUserEmail(), info.getUserBirthday(), info.getUserConstellation()));
    }

    @Test
    public void aRefusedSavedPasswordLeavesTheAccountLoggedOutSoManageOffersTheLogin() throws Exception {
        // The server now expects a different password from the one saved on the next line, so the
        // automatic login is refused.
        server.add("13812345678", "changed1", "Amy");
        saved("13812345678", "secret1");
        // The screen is built inside warningAfter, so the latest dialog is noted before the screen
        // starts its login; the array lets the lambda hand the screen back.
        final HomeViewActivity[] home = new HomeViewActivity[1];
        assertEquals(app.getString(R.string.EV_password_fail),
                warningAfter(() -> home[0] = Robolectric.buildActivity(HomeViewActivity.class).setup().get()));

        // Going through manage to my account must open the login screen, which shows the refused
        // account was left logged out.
        home[0].findViewById(R.id.btn_manage).performClick();
        next(ManageViewActivity.class).findViewById(R.id.btn_my_account).performClick();
        next(LoginViewActivity.class);
    }
}
