/*
 * Logs in through LoginViewActivity against the account server. The first test enters from the
 * manage screen's account entry and checks each refusal: a bad phone or password format, an
 * unknown account, a wrong password. It then checks that an unverified account is sent to the code
 * screen and that a good login reaches home with the account's routers. The second test scripts
 * the server's next replies to check an empty reply, a sent code, and a reply cut off halfway.
 */
package dvt.com.router.api2.account;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.activity.login.LoginViewActivity;
import dvt.com.router.api2.activity.login.VerifyCodeViewActivity;
import dvt.com.router.api2.lib.pop_spinner.MaterialSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 1: log in from the manage screen's account entry. */
public class LoginTest extends AccountTestBase {

    private static void logIn(Activity login, String phone, String password) {
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void checksTheFormsAndLandsOnHomeWithTheAccountsRouters() throws Exception {
        server.add("13800000001", "secret1", "Amy").routers.put("0a1b2c3d4e5f", new String[]{"Office", "2024-01-02 03:04:05"});
        // This account is marked unverified, so logging in with it must open the code screen and
        // make the server issue a code.
        server.add("13800000002", "secret2", "Bob").verified = false;

        // The extra "manage" with value "0" picks which manage page the screen shows.
        Activity manage = Robolectric.buildActivity(ManageViewActivity.class, new Intent().putExtra("manage", "0")).setup().get();
        manage.findViewById(R.id.btn_my_account).performClick();
        final LoginViewActivity login = next(LoginViewActivity.class);

        String format = app.getString(R.string.EV_plz_check_format);
        // A phone one digit short fails the format check, and so does a five-character password on
        // the next line.
        assertEquals(format, warningAfter(() -> logIn(login, "1380000000", "secret1")));
        assertEquals(format, warningAfter(() -> logIn(login, "13800000001", "12345")));
        assertEquals(app.getString(R.string.EV_account_not_exist), warningAfter(() -> logIn(login, "13800000009", "secret1")));
        assertEquals(app.getString(R.string.EV_password_fail), warningAfter(() -> logIn(login, "13800000001", "secret9")));

        logIn(login, "13800000002", "secret2");
        next(VerifyCodeViewActivity.class);
        assertNotNull(server.code("13800000002"));

        // A new login screen is used, since the previous one has already moved on to the code
        // screen.
        logIn(Robolectric.buildActivity(LoginViewActivity.class).setup().get(), "13800000001", "secret1");
        final MaterialSpinner spinner = next(HomeViewActivity.class).findViewById(R.id.sp_model);
        // Waits until the account's bound router name reaches the home spinner.
        waitFor("the account's routers", () -> spinner.getItems() != null && spinner.getItems().contains("Office"));
    }

    @Test
    public void aBadReplyEndsTheWaitACutOneIsAskedAgainAndASentCodeOpensTheCodeScreen() throws Exception {
        server.add("13800000001", "secret1", "Amy");
        server.add("13800000002", "secret2", "Bob").verified = false;
        LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();

        // An empty JSON reply to LG must end the login wait with EV_server_fail.
        server.replyNext("LG", "{}", false);
        assertEquals(app.getString(R.string.EV_server_fail), warningAfter(() -> logIn(login, "13800000001", "secret1")));

        // A reply to ASMS whose Status is true counts as a sent code, so the unverified account
        // goes on to the code screen.
        server.replyNext("ASMS", "{\"Status\":true}", false);
        logIn(login, "13800000002", "secret2");
        next(VerifyCodeViewActivity.class);

        // the first answer stops halfway and hangs: the next port's answer is read on its own
        server.replyNext("LG", "{\"Status\":", true);
        logIn(login, "13800000001", "secret1");
        next(HomeViewActivity.class);
    }
}
