/*
 * Walks the forgot-password screens one to four against the account server. The first test sends a
 * code, resends it after the countdown, verifies the newest code, and sets a new password. It then
 * checks that the old password is refused and the new one reaches home. The second test starts at
 * the code screen and makes the server give a bad reply once at the verify step and once at the
 * set-password step. Each bad reply must end the wait with EV_server_fail and leave the screen
 * usable.
 */
package dvt.com.router.api2.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.login.ForgetMyPasswordView1Activity;
import dvt.com.router.api2.activity.login.ForgetMyPasswordView2Activity;
import dvt.com.router.api2.activity.login.ForgetMyPasswordView3Activity;
import dvt.com.router.api2.activity.login.ForgetMyPasswordView4Activity;
import dvt.com.router.api2.activity.login.LoginViewActivity;

import static org.junit.Assert.assertEquals;

/** Job 4: forgot password: send the code (and resend it), verify it, set a new password, log in with it. */
public class ForgetPasswordTest extends AccountTestBase {

    /**
     * Always uses the phone of the account each test adds; only the password varies.
     */
    private static void logIn(Activity login, String password) {
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void resetsThePasswordWithTheSmsCode() throws Exception {
        server.add("13800000001", "secret1", "Amy");
        // This login screen stays open under the reset screens and is reused at the end to try
        // both passwords.
        LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        login.findViewById(R.id.btn_forget_password).performClick();
        Activity step1 = next(ForgetMyPasswordView1Activity.class);
        type(step1, R.id.et_account, "13800000001");
        step1.findViewById(R.id.btn_confirm).performClick();

        Activity step2 = next(ForgetMyPasswordView2Activity.class);
        String first = server.code("13800000001");
        // Advances the main looper's clock by a full minute, so the resend countdown has run out
        // and the resend button works.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        step2.findViewById(R.id.btn_resend).performClick();
        // After a resend the countdown starts over, and its first shown value is 59s.
        waitFor("the countdown again", () -> text(step2, R.id.tv_resend_second).equals("59s"));
        assertEquals(View.VISIBLE, step2.findViewById(R.id.ll_resend_countdown).getVisibility());
        // The server is asked again here, so the code typed is the one sent by the resend.
        type(step2, R.id.et_verify_code, server.code("13800000001"));
        step2.findViewById(R.id.btn_confirm).performClick();

        Activity step3 = next(ForgetMyPasswordView3Activity.class);
        type(step3, R.id.et_password, "secret2");
        type(step3, R.id.et_confirm_password, "secret2");
        step3.findViewById(R.id.btn_confirm).performClick();
        next(ForgetMyPasswordView4Activity.class);

        // The old password must now fail and the new one must lead to home.
        assertEquals(app.getString(R.string.EV_password_fail), warningAfter(() -> logIn(login, "secret1")));
        logIn(login, "secret2");
        next(HomeViewActivity.class);
    }

    @Test
    public void aBadReplyEndsTheWaitWithAWarning() throws Exception {
        server.add("13800000001", "secret1", "Amy");
        // The code screen is built directly with the account extra the first screen would pass.
        Activity step2 = Robolectric.buildActivity(ForgetMyPasswordView2Activity.class,
                new Intent().putExtra("account", "13800000001")).setup().get();
        // Resending puts a code on the server for the later successful verify.
        step2.findViewById(R.id.btn_resend).performClick();
        waitFor("the code", () -> server.code("13800000001") != null);
        type(step2, R.id.et_verify_code, "x");
        // The server's next reply to MAPFVF is an empty JSON object, which the screen must treat
        // as a failed reply.
        server.replyNext("MAPFVF", "{}", false);
        assertEquals(app.getString(R.string.EV_server_fail), warningAfter(() -> step2.findViewById(R.id.btn_confirm).performClick()));

        // After the failed reply the same screen must still accept the real code.
        type(step2, R.id.et_verify_code, server.code("13800000001"));
        step2.findViewById(R.id.btn_confirm).performClick();
        Activity step3 = next(ForgetMyPasswordView3Activity.class);
        type(step3, R.id.et_password, "secret2");
        type(step3, R.id.et_confirm_password, "secret2");
        // The next MAP reply is again an empty object, which must end the new-password wait with
        // the same warning.
        server.replyNext("MAP", "{}", false);
        assertEquals(app.getString(R.string.EV_server_fail), warningAfter(() -> step3.findViewById(R.id.btn_confirm).performClick()));
    }
}
