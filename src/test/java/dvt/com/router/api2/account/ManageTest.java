/*
 * Exercises the manage screens with a logged-in account and the router. It edits the personal
 * information through the sex, zodiac and date picker dialogs, and checks that a bad email or
 * one-letter nickname is refused. It also checks that the date picker survives recreation, changes
 * the router password with awkward characters, and then fails cleanly when the router is stopped.
 * The last test renames the router, follows the two link buttons, and logs out. loggedIn must run
 * before userInfo, since userInfo writes to the preferences object loggedIn creates.
 */
package dvt.com.router.api2.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;
import stubs.AccountServerStandIn;

import static org.junit.Assert.assertEquals;

/** Job 5: the manage screens: user info edits, rename the router, the links, log out. */
public class ManageTest extends AccountTestBase {

    /**
     * The saved preferences from loggedIn, shared with userInfo and the assertions; it is null
     * until loggedIn runs.
     */
    private UserInfoPreferences info;

    /**
     * The account has a birthday and is bound to the local router; saving it also saves the
     * router's password in the preferences.
     */
    private AccountServerStandIn.Account loggedIn() {
        AccountServerStandIn.Account amy = server.add("13800000001", "secret1", "Amy");
        amy.birthday = "1990-3-7";
        amy.routers.put(MAC, new String[]{"Home", "2024-01-02 03:04:05"});
        info = saved("13800000001", "secret1");
        return amy;
    }

    /** The personal information screen, opened on the saved profile. */
    private FragmentActivity userInfo() throws Exception {
        // The information screen fills its fields from the saved profile, so these values are
        // written before it opens.
        info.setUserName("Amy");
        info.setUserPhone("13800000001");
        info.setUserBirthday("1990-3-7");
        // The extra "manage" with value "1" picks the manage page that holds the personal
        // information entry.
        FragmentActivity manage = Robolectric.buildActivity(ManageViewActivity.class, new Intent().putExtra("manage", "1")).setup().get();
        manage.findViewById(R.id.rl_user_info).performClick();
        // A short run of the main looper lets the information page show before its nickname is
        // read.
        idle(100);
        assertEquals("Amy", text(manage, R.id.et_nickname));
        return manage;
    }

    @Test
    public void userInfoEditsReachTheServerAndTheSavedProfile() throws Exception {
        AccountServerStandIn.Account amy = loggedIn();
        FragmentActivity manage = userInfo();

        type(manage, R.id.et_nickname, "Amelia");
        type(manage, R.id.et_phone, "13800000009");
        // The email has no "@", so the form is refused before anything is sent.
        type(manage, R.id.et_email, "amelia.example.com");
        assertEquals(app.getString(R.string.EV_plz_check_format), warningAfter(() -> manage.findViewById(R.id.btn_confirm).performClick()));
        type(manage, R.id.et_email, "amelia@example.com");

        manage.findViewById(R.id.tv_sex).performClick();
        View sex = dialog(manage, "SexDialog");
        // scroll calls setValueInternal with notify set, so the dialog's listener sees value 0 as
        // if the user had turned the wheel.
        scroll((NumberPicker) sex.findViewById(R.id.picker), 0);
        sex.findViewById(R.id.btn_confirm).performClick();
        manage.findViewById(R.id.tv_zodiac).performClick();
        View zodiac = dialog(manage, "ZodiacDialog");
        scroll((NumberPicker) zodiac.findViewById(R.id.picker), 5);
        zodiac.findViewById(R.id.btn_confirm).performClick();
        idle(100);
        manage.findViewById(R.id.tv_zodiac).performClick(); // opened again and left as it is
        // Confirming the zodiac dialog unchanged must keep 5, which the assertions below check.
        dialog(manage, "ZodiacDialog").findViewById(R.id.btn_confirm).performClick();

        manage.findViewById(R.id.tv_birthday).performClick();
        View date = dialog(manage, "cuDatePickerDialog");
        // The month picker opens on the saved birthday's month, 3.
        assertEquals(3, ((NumberPicker) date.findViewById(R.id.picker_month)).getValue());
        // Only the day changes, to 9; the year and month stay, giving the birthday expected below.
        scroll((NumberPicker) date.findViewById(R.id.picker_day), 9);
        date.findViewById(R.id.btn_confirm).performClick();

        manage.findViewById(R.id.btn_confirm).performClick();
        // The nickname in the preferences is the signal that the server's answer has been saved.
        waitFor("the saved profile", () -> info.getUserName().equals("Amelia"));
        // The server must have received all six edited fields, with sex as 0 and constellation as
        // 5.
        assertEquals(Arrays.asList("Amelia", "13800000009", "amelia@example.com", 0, "1990-3-9", 5),
                Arrays.asList(amy.nickname, amy.phone, amy.mail, amy.sex, amy.birthday, amy.constellation));
        assertEquals(Arrays.asList("13800000009", "amelia@example.com", 0, "1990-3-9", 5),
                Arrays.asList(info.getUserPhone(), info.getUserEmail(), info.getUserSex(), info.getUserBirthday(), info.getUserConstellation()));
    }

    @Test
    public void userInfoRefusesAOneLetterNickName() throws Exception {
        AccountServerStandIn.Account amy = loggedIn();
        // A valid email is saved first, so the only fault left in the form is the nickname.
        info.setUserEmail("amy@example.com");
        FragmentActivity manage = userInfo();
        type(manage, R.id.et_nickname, "Z");
        assertEquals(app.getString(R.string.EV_plz_check_format), warningAfter(() -> manage.findViewById(R.id.btn_confirm).performClick()));
        // Half a second of looper time gives any request time to run before checking that nothing
        // changed.
        idle(500);
        assertEquals(Arrays.asList("Amy", "Amy"), Arrays.asList(amy.nickname, info.getUserName()));
    }

    @Test
    public void theBirthdayPickerOutlivesARotation() throws Exception {
        loggedIn();
        // The controller is kept so the activity can be recreated, as on a rotation.
        ActivityController<ManageViewActivity> manage = Robolectric.buildActivity(ManageViewActivity.class, new Intent().putExtra("manage", "1")).setup();
        manage.get().findViewById(R.id.rl_user_info).performClick();
        idle(100);
        manage.get().findViewById(R.id.tv_birthday).performClick();
        dialog(manage.get(), "cuDatePickerDialog");
        manage.recreate();
        // After recreate the dialog must be found again under the same tag on the new activity.
        dialog(manage.get(), "cuDatePickerDialog");
    }

    @Test
    public void changesTheRouterPasswordAsTypedAndEndsTheWaitWhenTheRouterIsGone() throws Exception {
        router.set("rt2860", "Password", PASSWORD);
        // The extra "manage" with value "5" opens the router password page.
        FragmentActivity manage = Robolectric.buildActivity(ManageViewActivity.class, new Intent().putExtra("manage", "5")).setup().get();
        // The new password holds a space, "&" and "%", and the router must store it exactly as
        // typed.
        changeRouterPassword(manage, PASSWORD, "new pass&1%");
        waitFor("the change saved", () -> "new pass&1%".equals(AppConfig.NOW_PASSWORD));
        assertEquals("new pass&1%", router.get("rt2860", "Password"));

        // With the router stopped, the change must close its progress dialog and show the fail
        // toast instead of waiting.
        router.stop();
        changeRouterPassword(manage, "new pass&1%", "another1");
        waitFor("the wait to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills the current, new and confirm fields, taps the action bar button, and accepts the
     * confirmation alert.
     */
    private static void changeRouterPassword(FragmentActivity manage, String now, String password) {
        type(manage, R.id.et_now_password, now);
        type(manage, R.id.et_new_password, password);
        type(manage, R.id.et_confirm_password, password);
        manage.findViewById(R.id.ibnActionBarSettings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void renamesTheRouterOpensTheLinksAndLogsOut() throws Exception {
        AccountServerStandIn.Account amy = loggedIn();
        HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitFor("the login", () -> AppConfig.LOGIN_STATUS == Status.LOGGED_IN);
        home.findViewById(R.id.btn_manage).performClick();
        final FragmentActivity manage = next(ManageViewActivity.class);

        manage.findViewById(R.id.btn_rename_device).performClick();
        View rename = dialog(manage, "renameDialog");
        type(rename, R.id.et_router_name, "Den");
        rename.findViewById(R.id.btn_confirm).performClick();
        String local = app.getString(R.string.HV_local_router);
        // The title shows the new name followed by the local-router text.
        waitFor("the new name", () -> text(manage, R.id.tv_second_title).endsWith("Den" + local));
        // The rename must also reach the server's record of the account's routers.
        assertEquals("Den", amy.routers.get(MAC)[0]);

        // Each link button starts an activity whose data is a fixed web address.
        manage.findViewById(R.id.btn_jcg_official).performClick();
        assertEquals("http://www.vendor.example/", nextStarted().getDataString());
        manage.findViewById(R.id.btn_question).performClick();
        assertEquals("http://bbs.vendor.example/index.php/group/show/id-36", nextStarted().getDataString());

        // Logging out goes my account, then the account page's logout row, then back to home.
        manage.findViewById(R.id.btn_my_account).performClick();
        next(ManageViewActivity.class).findViewById(R.id.rl_logout).performClick();
        next(HomeViewActivity.class).findViewById(R.id.btn_manage).performClick();
        // After logout the manage screen's account button reads MV_no_login, and the saved account
        // is cleared to an empty string.
        assertEquals(app.getString(R.string.MV_no_login), ((Button) next(ManageViewActivity.class).findViewById(R.id.btn_my_account)).getText().toString());
        assertEquals("", info.getUserAccount());
    }
}
