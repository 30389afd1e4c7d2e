/*
 * Registers a new account and follows it through the SMS code screen. The first test registers
 * from the login screen and has a wrong code refused. It checks that the resend button is disabled
 * until the minute countdown ends and is disabled again after a resend. It then verifies with the
 * newest code and checks that home opens with the new account logged in and saved. The second test
 * scripts an empty register reply, which must warn of a server fail, and a resend reply with
 * Status true, which must report the code as sent.
 */
package dvt.com.router.api2.account;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.login.LoginViewActivity;
import dvt.com.router.api2.activity.login.RegisterViewActivity;
import dvt.com.router.api2.activity.login.VerifyCodeViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.Status;
import dvt.com.router.api2.lib.UserInfoPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: register, verify with the SMS code (a wrong one refused, resend after the countdown), then home. */
public class RegisterTest extends AccountTestBase {

    @Test
    public void registersVerifiesAndOpensHomeAsTheNewAccount() throws Exception {
        LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        RegisterViewActivity register = next(RegisterViewActivity.class);
        type(register, R.id.et_phone_number, "13900000003");
        type(register, R.id.et_password, "secret3");
        type(register, R.id.et_confirm_password, "secret3");
        type(register, R.id.et_nickname, "Cat");
        register.findViewById(R.id.btn_confirm).performClick();

        // The register screen finishes when it moves on. The started intent is then built by hand,
        // so the controller stays available for the later destroy.
        waitFor("the code screen", () -> register.isFinishing());
        ActivityController<VerifyCodeViewActivity> verify =
                Robolectric.buildActivity(VerifyCodeViewActivity.class, nextStarted()).setup();
        VerifyCodeViewActivity code = verify.get();
        String first = server.code("13900000003");
        // A wrong code is made by adding one to the sent code, modulo a million and padded to six
        // digits: 123456 becomes 123457, and 999999 becomes 000000.
        type(code, R.id.et_verify_code, String.format("%06d", (Integer.parseInt(first) + 1) % 1000000));
        assertEquals(app.getString(R.string.EV_vf_code_error), warningAfter(() -> code.findViewById(R.id.btn_confirm).performClick()));

        Button resend = code.findViewById(R.id.btn_resend);
        // During the countdown the resend button is not clickable; a minute of looper time frees
        // it, and a resend locks it again.
        assertFalse(resend.isClickable());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(resend.isClickable());
        assertEquals(app.getString(R.string.EV_verify_code_sent), warningAfter(resend::performClick));
        assertFalse(resend.isClickable());

        // The server is read again, so the code typed is the one from the resend.
        type(code, R.id.et_verify_code, server.code("13900000003"));
        code.findViewById(R.id.btn_confirm).performClick();
        next(HomeViewActivity.class);
        verify.destroy();
        waitFor("the login", () -> AppConfig.LOGIN_STATUS == Status.LOGGED_IN);
        // The saved account must be the newly registered phone number.
        assertEquals("13900000003", new UserInfoPreferences(app).getUserAccount());
    }

    @Test
    public void aBadReplyEndsTheWaitAndASentCodeIsSaidSent() throws Exception {
        RegisterViewActivity register = Robolectric.buildActivity(RegisterViewActivity.class).setup().get();
        type(register, R.id.et_phone_number, "13900000003");
        type(register, R.id.et_password, "secret3");
        type(register, R.id.et_confirm_password, "secret3");
        type(register, R.id.et_nickname, "Cat");
        // An empty JSON reply to RGT must end the register wait with EV_server_fail.
        server.replyNext("RGT", "{}", false);
        assertEquals(app.getString(R.string.EV_server_fail), warningAfter(() -> register.findViewById(R.id.btn_confirm).performClick()));

        // The code screen is built here without an intent, so the account it works on is set in
        // AppConfig first.
        AppConfig.NOW_USER_ACCOUNT = "13900000003";
        VerifyCodeViewActivity code = Robolectric.buildActivity(VerifyCodeViewActivity.class).setup().get();
        // A reply to ASMS with Status true must bring up EV_verify_code_sent.
        server.replyNext("ASMS", "{\"Status\":true}", false);
        assertEquals(app.getString(R.string.EV_verify_code_sent), warningAfter(code.findViewById(R.id.btn_resend)::performClick));
    }
}
