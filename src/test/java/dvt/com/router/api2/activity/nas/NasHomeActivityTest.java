/*
 * Tests the NAS browser and file manager against an smbd started once for the class, sharing each
 * top-level folder of `disk` as a share. Before each test, `disk` is emptied, `router` is pointed
 * at the same folder, and the phone is logged in over HTTP with the static `AppConfig` flags set.
 * Each test builds the disk with `disk()`, opens the screen, drives it through `click`, `tick` and
 * `name`, and checks the rows through `waitRows`. The file contents are their own paths, so a
 * moved, copied or renamed file can be traced back to where it started.
 */
package dvt.com.router.api2.activity.nas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import dvt.com.router.api2.R;
import dvt.com.router.api2.RouterTestBase;
import dvt.com.router.api2.activity.RouterControllViewActivity;
import dvt.com.router.api2.fragment.home_view.FunctionViewPager3;
import dvt.com.router.api2.lib.AppConfig;
import stubs.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The NAS screens against smbd (stubs/samba) sharing a disk folder's folders; a disk file holds its path. */
public class NasHomeActivityTest extends RouterTestBase {

    /**
     * Temporary root handed to smbd; it holds `disk` and is deleted with it after the class.
     */
    private static File samba;
    /**
     * The folder whose subfolders become shares; only its contents are cleared between tests.
     */
    private static File disk;

    @BeforeClass
    public static void startSamba() throws IOException {
        samba = Files.createTempDirectory("samba").toFile();
        disk = new File(samba, "disk");
        // Starts smbd for the whole class, reachable at the router's address with the admin
        // password.
        RouterStandIn.samba("start", samba.getPath(), SUBNET + ".1", PASSWORD);
    }

    @AfterClass
    public static void stopSamba() {
        RouterStandIn.samba("stop", samba.getPath());
        delete(samba, true);
    }

    /** The router has the disk; the phone is logged in to it with its admin password. */
    @Before
    public void loggedIn() throws IOException {
        // Keeps `disk` itself, which smbd and `router` still point to, and removes only what the
        // previous test left.
        delete(disk, false);
        router.samba = samba;
        router.set("rt2860", "Password", PASSWORD);
        // Logs in with the router's HTTP login form before any screen opens, so the NAS calls find
        // a session.
        new URL("http://" + SUBNET + ".1/goform/login.jcg?Login=admin&Password=" + PASSWORD).openStream().close();
        AppConfig.NOW_MAC = MAC;
        AppConfig.NOW_PASSWORD = PASSWORD;
        // The screens read these static values, so they must be set before an activity is built.
        AppConfig.IS_ROUTER_LOGIN = true;
    }

    @Test
    public void usbItemOnHomePage3OpensTheNasManager() throws Exception {
        disk("Movies/");
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FunctionViewPager3.newInstance()).commitNow();
        // The USB item starts `RouterControllViewActivity`, and building that activity in turn
        // starts the NAS screen.
        click(home.findViewById(R.id.ll_usb_control));
        Robolectric.buildActivity(RouterControllViewActivity.class, nextStarted()).setup();
        Intent nas = nextStarted();
        assertEquals(NasHomeActivity.class.getName(), nas.getComponent().getClassName());
        waitRows(Robolectric.buildActivity(NasHomeActivity.class, nas).setup().get(), "Movies | Folder");
    }

    /** The sort broke on 32+ names of few first letters; a.2019.jpg was no photo. */
    @Test
    public void browsesSharesFoldersCrumbsAndBack() throws Exception {
        for (int i = 0; i < 40; i++) {
            // Forty names over three first letters, such as a00, b01, c02, a03; the check below
            // expects a00, a03, a06 in order.
            disk(String.format("Music/%c%02d.mp3", "abc".charAt(i % 3), i));
        }
        // A folder named like a year and a photo with a dot inside its name; the photo must still
        // be typed as Photo.
        disk("Movies/2019/clip.mkv", "Movies/a.2019.jpg");
        final NasHomeActivity nas = open();
        waitRows(nas, "Movies | Folder | Music | Folder");
        click(item(nas, R.id.flFileList, "Movies"));
        waitRows(nas, "2019 | Folder | a.2019.jpg | Photo");
        click(item(nas, R.id.flFileList, "2019"));
        waitRows(nas, "clip.mkv | Video");
        // Tapping the "Movies" breadcrumb goes back up from Movies/2019 to Movies.
        click(item(nas, R.id.flPath, "Movies").findViewById(R.id.tvPathName));
        waitRows(nas, "2019 | Folder | a.2019.jpg | Photo");
        // Back goes up one level from Movies to the share list, not out of the screen.
        nas.onBackPressed();
        waitRows(nas, "Movies | Folder | Music | Folder");
        click(item(nas, R.id.flFileList, "Music"));
        waitFor("Music", () -> texts(rv(nas, R.id.flFileList)).startsWith("a00.mp3 | File | a03.mp3 | File | a06"));
        assertEquals("Music", texts(rv(nas, R.id.flPath)));
        click(nas.findViewById(R.id.tvPathRoot));
        waitRows(nas, "Movies | Folder | Music | Folder");
        // At the share list, back finishes the activity.
        nas.onBackPressed();
        assertTrue(nas.isFinishing());
    }

    /** The first folder of an empty disk threw: the dialog had no folder map. */
    @Test
    public void makesFoldersAtTheTopThroughTheRouterAndInsideAShare() throws Exception {
        // Called with no paths only to refresh the (empty) share list.
        disk();
        final NasHomeActivity nas = open();
        waitFor("the hint", () -> "請新建文件夾".equals(text(nas, R.id.tvMsg)));
        click(nas.findViewById(R.id.rlNewFolder));
        // An empty name is refused with a toast, and the dialog stays open for the next try.
        name("");
        assertEquals(app.getString(R.string.toast_please_input_folder_name), ShadowToast.getTextOfLatestToast());
        name("Movies");
        waitRows(nas, "Movies | Folder");
        // A top-level folder is a new share, so it is made through the router, which then restarts
        // storage.
        assertTrue(router.commands.contains("restartStorage"));
        click(nas.findViewById(R.id.rlNewFolder));
        // A name that already exists is refused and leaves the dialog open, hence the cancel tap.
        name("Movies");
        assertEquals(app.getString(R.string.toast_same_folder_name), ShadowToast.getTextOfLatestToast());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.bnCancel));
        click(item(nas, R.id.flFileList, "Movies"));
        click(nas.findViewById(R.id.rlNewFolder));
        name("2019");
        waitRows(nas, "2019 | Folder");
        // Inside a share the folder is made over SMB, so it is checked directly on the disk.
        assertTrue(new File(disk, "Movies/2019").isDirectory());
    }

    /** Leaving before the router's reply, or within the reload's 3 s delay, threw. */
    @Test
    public void leavingWhileAFolderIsMadeOrTheListReloads() throws Exception {
        disk("Movies/");
        ActivityController<NasHomeActivity> first = Robolectric.buildActivity(NasHomeActivity.class).setup();
        waitRows(first.get(), "Movies | Folder");
        // A semaphore with no permits holds the router's next request; a queued thread means the
        // request has arrived.
        Semaphore held = router.gate = new Semaphore(0);
        click(first.get().findViewById(R.id.rlNewFolder));
        name("Music");
        waitFor("the request", held::hasQueuedThreads);
        // The screen is destroyed while the router has not replied yet.
        first.pause().stop().destroy();
        router.gate = null;
        // Clears the gate for new requests and frees held ones with two permits.
        held.release(2);
        waitFor("the reply", () -> router.commands.contains("restartStorage") && !held.hasQueuedThreads());
        // Gives the late reply and anything it posts time to run against the destroyed screen.
        idle(1000);
        ActivityController<NasHomeActivity> second = Robolectric.buildActivity(NasHomeActivity.class).setup();
        final NasHomeActivity nas = second.get();
        waitRows(nas, "Movies | Folder | Music | Folder");
        click(nas.findViewById(R.id.rlNewFolder));
        name("Photos");
        // The reload message shows that the delayed reload has been scheduled.
        waitFor("the reload", () -> "刷新中...".equals(text(nas, R.id.tvMsg)));
        second.pause().stop().destroy();
        // Idles for longer than the reload's 3 s delay, so the reload fires after the screen is
        // gone.
        idle(4000);
    }

    @Test
    public void renamesAtTheTopAndInsideAShare() throws Exception {
        disk("Movies/clip.mkv");
        NasHomeActivity nas = open();
        waitRows(nas, "Movies | Folder");
        tick(nas, "Movies");
        click(nas.findViewById(R.id.rlRename));
        // A name with '&' must reach the router and be listed unchanged.
        name("Films&Clips");
        waitRows(nas, "Films&Clips | Folder");
        click(item(nas, R.id.flFileList, "Films&Clips"));
        waitRows(nas, "clip.mkv | Video");
        tick(nas, "clip.mkv");
        click(nas.findViewById(R.id.rlRename));
        name("trailer.mkv");
        waitRows(nas, "trailer.mkv | Video");
        // The content is still the old path, so the same file was renamed rather than a new one
        // written.
        assertEquals("Movies/clip.mkv", read("Films&Clips/trailer.mkv"));
    }

    @Test
    public void deletesOneItemAndSeveral() throws Exception {
        // Music/old holds a file, so deleting it removes a folder that is not empty.
        disk("Movies/", "Music/a.txt", "Music/b.txt", "Music/old/x.txt", "Photos/", "Videos/");
        NasHomeActivity nas = open();
        waitRows(nas, "Movies | Folder | Music | Folder | Photos | Folder | Videos | Folder");
        tick(nas, "Photos");
        click(nas.findViewById(R.id.rlDelete));
        waitRows(nas, "Movies | Folder | Music | Folder | Videos | Folder");
        tick(nas, "Movies", "Videos");
        click(nas.findViewById(R.id.rlDelete));
        waitRows(nas, "Music | Folder");
        click(item(nas, R.id.flFileList, "Music"));
        // Folders are listed before files, whatever their names.
        waitRows(nas, "old | Folder | a.txt | File | b.txt | File");
        tick(nas, "old", "a.txt");
        click(nas.findViewById(R.id.rlDelete));
        waitRows(nas, "b.txt | File");
        // Only b.txt is left, so old went with its contents.
        assertEquals("[b.txt]", Arrays.toString(new File(disk, "Music").list()));
    }

    @Test
    public void copiesAndCutsIntoAnotherFolderThenPastesOrCancels() throws Exception {
        disk("Movies/clip.mkv", "Movies/trailer.mkv", "Music/");
        final NasHomeActivity nas = open();
        // clip.mkv is copied and trailer.mkv is cut, each pasted from Movies into Music.
        for (String file : new String[]{"clip.mkv", "trailer.mkv"}) {
            waitRows(nas, "Movies | Folder | Music | Folder");
            click(item(nas, R.id.flFileList, "Movies"));
            waitRows(nas, "clip.mkv | Video | trailer.mkv | Video");
            tick(nas, file);
            click(nas.findViewById(file.equals("clip.mkv") ? R.id.rlCopy : R.id.rlCut));
            click(nas.findViewById(R.id.tvPathRoot));
            waitRows(nas, "Movies | Folder | Music | Folder");
            click(item(nas, R.id.flFileList, "Music"));
            // Paste appears only once another folder is open.
            waitFor("Paste", () -> shown(nas, R.id.rlPaste));
            click(nas.findViewById(R.id.rlPaste));
            waitFor(file, () -> texts(rv(nas, R.id.flFileList)).contains(file));
            assertEquals("Movies/" + file, read("Music/" + file));
            click(nas.findViewById(R.id.tvPathRoot));
        }
        // The copy kept clip.mkv in Movies, while the cut removed trailer.mkv.
        assertEquals("[clip.mkv]", Arrays.toString(new File(disk, "Movies").list()));
        waitRows(nas, "Movies | Folder | Music | Folder");
        click(item(nas, R.id.flFileList, "Music"));
        waitRows(nas, "clip.mkv | Video | trailer.mkv | Video");
        tick(nas, "clip.mkv");
        click(nas.findViewById(R.id.rlCopy));
        // Cancelling a pending copy brings back the normal toolbar.
        click(nas.findViewById(R.id.rlCancel));
        assertTrue(shown(nas, R.id.rlNewFolder));
        assertFalse(shown(nas, R.id.rlPaste) || shown(nas, R.id.rlCancel));
        // cut and pasted into the folder it came from: the file stays as it was
        tick(nas, "clip.mkv");
        click(nas.findViewById(R.id.rlCut));
        click(nas.findViewById(R.id.rlPaste));
        // A paste into the source folder still triggers the reload.
        waitFor("the reload", () -> "刷新中...".equals(text(nas, R.id.tvMsg)));
        waitRows(nas, "clip.mkv | Video | trailer.mkv | Video");
        assertEquals("Movies/clip.mkv", read("Music/clip.mkv"));
    }

    @Test
    public void downloadsTheSelectedFileToTheDownloadFolder() throws Exception {
        disk("Movies/clip.mkv");
        // The phone's public download folder, which the toast names as the destination.
        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        NasHomeActivity nas = open();
        waitRows(nas, "Movies | Folder");
        click(item(nas, R.id.flFileList, "Movies"));
        waitRows(nas, "clip.mkv | Video");
        tick(nas, "clip.mkv");
        // Download is offered only once a file is ticked.
        assertTrue(shown(nas, R.id.rlDownload));
        click(nas.findViewById(R.id.rlDownload));
        waitFor("the download", () -> app.getString(R.string.toast_nas_downloaded, downloads.getPath())
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Movies/clip.mkv", new String(Files.readAllBytes(new File(downloads, "clip.mkv").toPath())));
    }

    /** The chooser lists the phone's files of the type picked; a.2019.jpg was no photo. */
    @Test
    public void uploadsTheChosenPhoneFilesIntoTheFolderOpenAtUpload() throws Exception {
        disk("Movies/");
        // The phone's own storage, which the chooser lists.
        File phone = Environment.getExternalStorageDirectory();
        phone.mkdirs();
        Files.write(new File(phone, "a.2019.jpg").toPath(), "photo".getBytes());
        NasHomeActivity nas = open();
        waitRows(nas, "Movies | Folder");
        click(item(nas, R.id.flFileList, "Movies"));
        click(nas.findViewById(R.id.rlUpload));
        // Picks the plain-file type in the upload dialog; the chooser starts as the next activity.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ivFile));
        final NasChooseFileUploadActivity chooser =
                Robolectric.buildActivity(NasChooseFileUploadActivity.class, nextStarted()).setup().get();
        waitFor("the phone's files", () -> texts(rv(chooser, R.id.flFileList)).contains("a.2019.jpg | Photo"));
        tick(chooser, "a.2019.jpg");
        assertTrue(shown(chooser, R.id.rlUpload));
        click(chooser.findViewById(R.id.rlUpload));
        // The chooser finishes once the upload is done.
        waitFor("the upload", chooser::isFinishing);
        // The upload goes to Movies, the folder open when upload was tapped.
        assertEquals("photo", read("Movies/a.2019.jpg"));
    }

    @Test
    public void diskInfoShowsEachSharesFreeSpaceAndBackReturnsToTheFiles() throws Exception {
        disk("Movies/", "Music/");
        final NasHomeActivity nas = open();
        waitRows(nas, "Movies | Folder | Music | Folder");
        click(nas.findViewById(R.id.rlSettings));
        waitFor("the free space", () -> text(nas, R.id.tvMsg)
                .matches("(?s)(?=.*Movies)(?=.*Music)(M\\w+: free [0-9.,]+.[kMGT]?B\n){2}"));
        nas.onBackPressed();
        waitRows(nas, "Movies | Folder | Music | Folder");
        assertTrue(shown(nas, R.id.rlNewFolder));
        // Back restores the file toolbar and hides the settings-only save button.
        assertFalse(shown(nas, R.id.rlSave));
    }

    /** Makes these files and folders (ending in "/") on the disk; the shares follow. */
    private static void disk(String... paths) throws IOException {
        for (String path : paths) {
            File file = new File(disk, path);
            file.getParentFile().mkdirs();
            if (path.endsWith("/")) {
                file.mkdir();
            } else {
                Files.write(file.toPath(), path.getBytes());
            }
        }
        RouterStandIn.samba("shares", samba.getPath());
    }

    /**
     * Deletes recursively; `listFiles` gives null for a plain file or a missing path, which is
     * treated as having no children. With `itself` false, only the contents go.
     */
    private static void delete(File file, boolean itself) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child, true);
        }
        if (itself) {
            file.delete();
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(disk, path).toPath()));
    }

    private static NasHomeActivity open() {
        return Robolectric.buildActivity(NasHomeActivity.class).setup().get();
    }

    /**
     * Idles the main looper after the tap, so any work the click posted has run before the next
     * step.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types a name into the open folder-name dialog and taps OK. */
    private static void name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etContent)).setText(name);
        click(dialog.findViewById(R.id.bnOk));
    }

    /** The file list (in flFileList) or the breadcrumbs (in flPath). */
    private static RecyclerView rv(Activity activity, int container) {
        return activity.findViewById(container).findViewById(R.id.rv);
    }

    /**
     * Matches a row whose text begins with the name followed by " |"; adding " |" lets a
     * single-cell row match too, while "a" does not match "a.txt |". Throws an error listing the
     * rows when no row matches.
     */
    private static View item(Activity activity, int container, String name) {
        RecyclerView rv = rv(activity, container);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if ((texts(rv.getChildAt(i)) + " |").startsWith(name + " |")) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name + " in " + texts(rv));
    }

    private static void tick(Activity activity, String... names) {
        for (String name : names) {
            // Ticks each row's checkbox in turn; a name given twice would untick its row.
            click(item(activity, R.id.flFileList, name).findViewById(R.id.cbFile));
        }
    }

    /** Waits for the file list to show these rows ("name | type | ..."). */
    private void waitRows(final Activity activity, final String rows) throws Exception {
        // The comparison is exact, so extra, missing or reordered rows keep it waiting.
        waitFor(rows, () -> texts(rv(activity, R.id.flFileList)).equals(rows));
    }
}
