/*
 * Main NAS screen, in which the file-list container holds either the NAS file manager fragment or
 * the SD card info fragment, and a tab bar fragment fills the tab bar container. replaceNasMange
 * and replaceSettings swap the list fragment, and directoryListFragment always points at whichever
 * one was put in last. The public helpers forward reload, processing and click-enable requests to
 * that fragment. A back press goes first to the fragment's path view, then returns from settings
 * to the file manager, and only then leaves the activity. transNasUpload starts
 * NasChooseFileUploadActivity for a file type and the folder open now.
 */
package dvt.com.router.api2.activity.nas;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import dvt.com.router.api2.R;
import dvt.com.router.api2.fragment.nas.DirectoryListFragment;
import dvt.com.router.api2.fragment.nas.NASMangeFragment;
import dvt.com.router.api2.fragment.nas.NASTabBarFragment;
import dvt.com.router.api2.fragment.nas.SDCardInfoFragment;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.nas.FileItem;

public class NasHomeActivity extends AppCompatActivity {
    private final String TAG = NasHomeActivity.class.getSimpleName();

    private DirectoryListFragment directoryListFragment = null;
    private NASTabBarFragment nasTabBarFragment = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nas_home);
        intFragment();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the references dropped here, the forwarding helpers below must not be called after
        // the activity is destroyed.
        directoryListFragment = null;
        nasTabBarFragment = null;
        AppTools.clearMemory();
    }

    @Override
    public void onBackPressed() {

        // The path fragment gets the first chance, and a true result from backPressPath means the
        // press was used and nothing else happens.
        if (directoryListFragment.getPathFragment().backPressPath()) return;

        // From the settings fragment, back swaps in a fresh file manager instead of closing the
        // activity. The new fragment is handed the tab bar, and the tab bar is told through
        // nasTabBarNUS.
        if (directoryListFragment instanceof SDCardInfoFragment) {
            replaceNasMange();
            directoryListFragment.setNasTabBarFragment(nasTabBarFragment);
            nasTabBarFragment.nasTabBarNUS();
        } else {
            super.onBackPressed();
        }
    }

    private void intFragment() {

        // The list fragment is created before the tab bar, so nasTabBarFragment is still null
        // during this first replaceNasMange.
        replaceNasMange();
        nasTabBarFragment = NASTabBarFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace(R.id.flTabBar, nasTabBarFragment).commit();
    }

    public void replaceNasMange() {
        // Each call builds a new fragment instance, so fields of the previous list fragment are
        // not carried over.
        directoryListFragment = NASMangeFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.flFileList, directoryListFragment).commit();
    }

    public void replaceSettings() {
        directoryListFragment = SDCardInfoFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.flFileList, directoryListFragment).commit();
    }

    public void directoryReload() {
        // These helpers act on whichever list fragment is current, the file manager or the SD card
        // info one.
        directoryListFragment.reloadFileList();
    }

    public void directoryProcessing() {
        directoryListFragment.processing();
    }

    public void setFileListClickEnable(boolean isEnable) {
        directoryListFragment.setFileListClickEnable(isEnable);
    }

    public NASTabBarFragment getNasTabBarFragment() {
        return nasTabBarFragment;
    }

    /**
     * The file type is carried as a Serializable extra and read back by
     * NasChooseFileUploadActivity.getBundleValue; the NAS folder open now is where the chosen
     * files go.
     */
    public void transNasUpload(FileItem.FileType fileType) {
        Intent intent = new Intent(this, NasChooseFileUploadActivity.class);
        intent.putExtra(NasChooseFileUploadActivity.NAS_UPLOAD_FILE_TYPE, fileType);
        // The path comes from the list fragment showing now, which may be the settings fragment if
        // that is what was put in last.
        intent.putExtra(NasChooseFileUploadActivity.NAS_UPLOAD_PATH, directoryListFragment.getCurrentPath());
        startActivity(intent);
    }
}
