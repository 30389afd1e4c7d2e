/*
 * Launches the splash screen against an `UpdateServerStandIn` that serves a version file from a
 * folder. The tests check where each launch leads: home when the served version is not newer, and
 * an update prompt when it is. From the prompt, the package is downloaded and the installer opened
 * on Wi-Fi, while on mobile data the package size is shown and cancelling closes the splash. A
 * last test reads the app version the comparisons are made against.
 */
package dvt.com.router.api2.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.lib.UserInfoPreferences;
import stubs.UpdateServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at launch, against the update server stand-in. */
public class EnterViewActivityTest extends RouterTestBase {

    /** The phone's download folder, where DownloadUpdateTask writes. */
    private static final File DOWNLOAD = new File("/sdcard/Download/SmartRouter2.apk");

    /**
     * Stays null in tests that start no server, which is why the teardown checks it.
     */
    private UpdateServerStandIn updateServer;

    @Before
    public void agreed() {
        // Marks the agreement as read so the splash skips the welcome screen and goes straight to
        // the update check.
        new UserInfoPreferences(app).setIsAgreementRead(true);
    }

    @After
    public void stopUpdateServer() {
        // Guarded because `aboutShowsTheAppVersion` never starts a server.
        if (updateServer != null) updateServer.stop();
        // Removes a downloaded package so the byte comparison in a later test cannot pass on a
        // file left from an earlier one.
        DOWNLOAD.delete();
    }

    /**
     * Launches the splash and returns the first alert it shows; the wait fails if no newer version
     * is found.
     */
    private AlertDialog launchUntilPrompt() throws Exception {
        Robolectric.buildActivity(EnterViewActivity.class).setup();
        waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noNewerVersionGoesHome() throws Exception {
        // The served version 2.0.1 equals the app's own version (see `aboutShowsTheAppVersion`),
        // so no update is offered.
        File folder = Files.createTempDirectory("update").toFile();
        Files.write(new File(folder, "SmartRouter2.json").toPath(),
                "{\"version\":\"2.0.1\",\"size\":\"1 B\",\"url\":\"\"}".getBytes());
        updateServer = new UpdateServerStandIn(folder);
        Robolectric.buildActivity(EnterViewActivity.class).setup();
        final Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = nextStarted()) != null);
        assertEquals(HomeViewActivity.class.getName(), next[0].getComponent().getClassName());

        // a version file without the size
        Files.write(new File(folder, "SmartRouter2.json").toPath(), "{\"version\":\"2.0.1\",\"url\":\"\"}".getBytes());
        Robolectric.buildActivity(EnterViewActivity.class).setup();
        waitFor("the next screen", () -> (next[0] = nextStarted()) != null);
        assertEquals(HomeViewActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void aNewerMiddleNumberIsANewerVersion() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        Files.write(new File(folder, "SmartRouter2.json").toPath(),
                "{\"version\":\"2.1.0\",\"size\":\"1 B\",\"url\":\"\"}".getBytes());
        updateServer = new UpdateServerStandIn(folder);
        launchUntilPrompt();
    }

    @Test
    public void newerVersionOnWiFiDownloadsThePackage() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A completed supplicant state makes the phone count as on Wi-Fi, so the prompt offers the
        // download without the size warning.
        shadowOf(wifi.getConnectionInfo()).setSupplicantState(SupplicantState.COMPLETED);
        // The download folder must exist before the task writes the package into it.
        DOWNLOAD.getParentFile().mkdirs();
        updateServer = new UpdateServerStandIn(new File("stubs/update"));
        AlertDialog prompt = launchUntilPrompt();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(app.getString(R.string.EV_update_message)));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        // Accepting the prompt downloads the package, then starts an `ACTION_VIEW` intent for the
        // installer.
        waitFor("the installer", () -> (next[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        // The downloaded file must match the served package byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update/SmartRouter2.apk")), Files.readAllBytes(DOWNLOAD.toPath()));
    }

    @Test
    public void newerVersionOnMobileDataAsksWithTheSizeAndCancelCloses() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi disabled, the prompt must state the package size taken from the served
        // version file.
        shadowOf(wifi.getConnectionInfo()).setSupplicantState(SupplicantState.INTERFACE_DISABLED); // Wi-Fi off
        updateServer = new UpdateServerStandIn(new File("stubs/update"));
        Activity splash = Robolectric.buildActivity(EnterViewActivity.class).setup().get();
        waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("173 B"));

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the cancel's posted work run before checking that the splash is finishing.
        idle(100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aboutShowsTheAppVersion() {
        Activity about = Robolectric.buildActivity(ManageViewActivity.class,
                new Intent(app, ManageViewActivity.class).putExtra("manage", "7")).setup().get();
        // This version name is the one every version comparison above is made against.
        assertEquals("2.0.1", text(about, R.id.tvAppVersionName));
    }
}
