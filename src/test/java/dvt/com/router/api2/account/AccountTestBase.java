package dvt.com.router.api2.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.lib.UserInfoPreferences;
import stubs.AccountServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test with the account server stand-in as well as the router stand-in. */
public abstract class AccountTestBase extends RouterTestBase {

    protected AccountServerStandIn server;

    @Before
    public void startAccountServer() throws Exception {
        server = new AccountServerStandIn();
    }

    @After
    public void stopAccountServer() throws Exception {
        server.stop();
    }

    /** What a past login leaves: the account and the router's password saved (the router has one). */
    protected UserInfoPreferences saved(String account, String password) {
        router.set("rt2860", "Password", PASSWORD);
        UserInfoPreferences info = new UserInfoPreferences(app);
        info.setUserAccount(account);
        info.setUserPassword(password);
        info.setRouterPassword(MAC, PASSWORD);
        return info;
    }

    protected static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Runs the action and returns the message of the warning it leads to. */
    protected String warningAfter(Runnable action) throws Exception {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor("a warning", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The view of the dialog fragment the activity shows under this tag, once it is shown. */
    protected View dialog(final FragmentActivity activity, final String tag) throws Exception {
        waitFor(tag, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Turns a number picker to this value, as a finger would (its listener hears of it). */
    protected static void scroll(NumberPicker picker, int value) {
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** Waits for the app to start the next activity, and checks that it is this one. */
    protected <T extends Activity> T next(Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> (started[0] = nextStarted()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
