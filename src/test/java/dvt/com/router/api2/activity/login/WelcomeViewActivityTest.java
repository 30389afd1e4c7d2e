/*
 * Tests the first-run path of the splash screen without `RouterTestBase`, so it sets up its own
 * application and polls the main looper by hand. A fresh install must lead to the welcome screen.
 * There the agree button stays disabled until its box is ticked, agreeing is remembered so the
 * next launch goes home, and the agreement text opens and closes.
 */
package dvt.com.router.api2.activity.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.HomeViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeViewActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so a launch does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Launches the splash screen and waits for the screen it moves on to. */
    private Intent launch() throws InterruptedException {
        Robolectric.buildActivity(EnterViewActivity.class).setup();
        // Polls up to 100 times at 100 ms, about 10 s, idling the main looper each round so
        // delayed posts from the splash run; returns null if nothing starts in that time.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchShowsTheWelcomeScreen() throws Exception {
        Intent next = launch();
        assertNotNull(next);
        assertEquals(WelcomeViewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreeWaitsForTheBoxAndIsRememberedOnTheNextLaunch() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeViewActivity.class).setup().get();
        Button agree = welcome.findViewById(R.id.btn_agree);
        // Disabled until the agreement box is ticked.
        assertFalse(agree.isEnabled());

        ((CheckBox) welcome.findViewById(R.id.cb_agree)).setChecked(true);
        assertTrue(agree.isEnabled());
        agree.performClick();
        // Agreeing closes the welcome screen instead of starting another one.
        assertTrue(welcome.isFinishing());

        // Past the welcome screen: the update check (no update server here) leads to the home screen.
        Intent next = launch();
        assertNotNull(next);
        assertEquals(HomeViewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreementTextOpensAndCloses() {
        Activity welcome = Robolectric.buildActivity(WelcomeViewActivity.class).setup().get();
        welcome.findViewById(R.id.btn_agreement).performClick();
        // The agreement button opens its own activity rather than a dialog.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AgreementViewActivity.class.getName(), next.getComponent().getClassName());

        Activity agreement = Robolectric.buildActivity(AgreementViewActivity.class, next).setup().get();
        agreement.findViewById(R.id.btn_confirm).performClick();
        // Closing the agreement text finishes that activity and returns to the welcome screen.
        assertTrue(agreement.isFinishing());
    }
}
