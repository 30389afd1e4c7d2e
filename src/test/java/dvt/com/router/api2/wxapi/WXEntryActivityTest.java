package dvt.com.router.api2.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.login.LoginViewActivity;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.UserInfoPreferences;
import stubs.AccountServerStandIn;
import stubs.WeChatStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat login from the login screen, against the WeChat and account server stand-ins. */
public class WXEntryActivityTest extends RouterTestBase {

    /**
     * Set only by tests that need servers; JUnit makes a new instance per test, so in the other
     * tests these stay null, which is why stopServers checks for null.
     */
    private WeChatStandIn weChat;
    private AccountServerStandIn accounts;

    @After
    public void stopServers() throws Exception {
        if (weChat != null) weChat.stop();
        if (accounts != null) accounts.stop();
    }

    /**
     * Adds a package under the WeChat name to the shadow package manager, so the SDK's installed
     * check finds it; without this the login flow stops at the not-installed message.
     */
    private void installWeChat() {
        PackageInfo weChatApp = new PackageInfo();
        weChatApp.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChatApp);
    }

    /** Taps the WeChat button and opens the screen it starts. */
    private ActivityController<WXEntryActivity> tapWeChat() {
        Activity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        login.findViewById(R.id.btn_wechat).performClick();
        // Robolectric does not create started activities itself, so the entry screen is built here
        // from the intent the click started.
        return Robolectric.buildActivity(WXEntryActivity.class, nextStarted()).setup();
    }

    /** Logs in with WeChat: the WeChat app's answer comes back to the running screen. */
    private void weChatLogin() throws Exception {
        ActivityController<WXEntryActivity> entry = tapWeChat();
        final Intent[] answer = new Intent[1];
        // The one-element array lets the lambda pass out the intent it polled, since a captured
        // local must be effectively final.
        waitFor("the WeChat app's answer", () -> (answer[0] = nextStarted()) != null);
        // Delivers the answer to the already running entry screen rather than building a second
        // instance.
        entry.newIntent(answer[0]);
        final Intent[] next = new Intent[1];
        waitFor("the home screen", () -> (next[0] = nextStarted()) != null);
        assertEquals(HomeViewActivity.class.getName(), next[0].getComponent().getClassName());
        // The WeChat unionid must become the signed-in account both in the static config and in
        // the stored preferences.
        assertEquals(weChat.unionId(), AppConfig.NOW_USER_ACCOUNT);
        assertEquals(weChat.unionId(), new UserInfoPreferences(app).getUserAccount());
    }

    @Test
    public void firstLoginRegistersThenTheSameUserLogsIn() throws Exception {
        installWeChat();
        weChat = new WeChatStandIn("Wei");
        accounts = new AccountServerStandIn();
        weChatLogin();
        assertEquals("Wei", accounts.account(weChat.unionId()).nickname);
        // On this second run the account already exists, so the server returns the stored profile
        // instead of registering again.
        weChatLogin();
        assertEquals("Wei", new UserInfoPreferences(app).getUserName());
    }

    @Test
    public void aBadAccountServerReplyShowsTheError() throws Exception {
        installWeChat();
        weChat = new WeChatStandIn("Wei");
        accounts = new AccountServerStandIn();
        // The register request still takes effect, but the app receives a bare {} with no Status
        // field and the socket closes at once.
        accounts.replyNext("RGT", "{}", false);
        ActivityController<WXEntryActivity> entry = tapWeChat();
        final Intent[] answer = new Intent[1];
        waitFor("the WeChat app's answer", () -> (answer[0] = nextStarted()) != null);
        entry.newIntent(answer[0]);
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(app.getString(R.string.EV_wechat_error)));
        // After the failure the progress bar must be hidden again, not left spinning behind the
        // dialog.
        assertEquals(View.INVISIBLE, entry.get().findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void cancelledAuthShowsItsMessageAndReturns() throws Exception {
        installWeChat();
        WXEntryActivity entry = tapWeChat().get();
        // -2 is the user-cancel code, and the intent carries no token; it is fed straight to
        // onNewIntent, so no server is needed.
        entry.onNewIntent(new Intent().putExtra("_wxapi_errcode", -2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.EV_wechat_user_cancel)));
        dialog.dismiss();
        idle(100);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void withoutWeChatTheButtonSaysSo() {
        // No WeChat package is installed in this test, so the click is expected to show the
        // not-installed message instead of starting the entry screen.
        Activity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        login.findViewById(R.id.btn_wechat).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.EV_no_install_wechat)));
    }
}
