/*
 * Hosts the screen for picking files to upload to the NAS, reusing the NAS home layout. The
 * file-list container gets a NASChooseFileFragment built from the file type in the launching
 * intent, and the tab bar container gets a new tab bar fragment. NasHomeActivity.transNasUpload
 * sends that file type as a Serializable extra under NAS_UPLOAD_FILE_TYPE.
 */
package dvt.com.router.api2.activity.nas;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import dvt.com.router.api2.R;
import dvt.com.router.api2.fragment.nas.DirectoryListFragment;
import dvt.com.router.api2.fragment.nas.NASChooseFileFragment;
import dvt.com.router.api2.fragment.nas.NASTabBarFragment;
import dvt.com.router.api2.lib.nas.FileItem;

public class NasChooseFileUploadActivity extends AppCompatActivity {
    private final String TAG = NasChooseFileUploadActivity.class.getSimpleName();

    /**
     * Intent extra key for the FileItem.FileType handed to NASChooseFileFragment.newInstance;
     * getBundleValue casts the value, so any other Serializable type here throws
     * ClassCastException.
     */
    public static final String NAS_UPLOAD_FILE_TYPE = "File Type";

    /** Intent extra key for the NAS folder (relative to the shares) the chosen files go to. */
    public static final String NAS_UPLOAD_PATH = "NAS Path";

    private DirectoryListFragment directoryListFragment = null;
    private NASTabBarFragment nasTabBarFragment = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nas_home);
        intFragment();
    }

    private void intFragment() {

        // The file list is put in place before the tab bar fragment is created, so
        // nasTabBarFragment is still null while this runs.
        replaceNasMange();
        nasTabBarFragment = NASTabBarFragment.newInstance();

        getSupportFragmentManager().beginTransaction().replace(R.id.flTabBar, nasTabBarFragment).commit();
    }

    public void replaceNasMange() {
        directoryListFragment = NASChooseFileFragment.newInstance(getBundleValue());
        getSupportFragmentManager().beginTransaction().replace(R.id.flFileList, directoryListFragment).commit();
    }

    /**
     * Gives null when the launching intent has no such extra, and that null is passed on to the
     * fragment.
     */
    private FileItem.FileType getBundleValue() {
        return (FileItem.FileType) getIntent().getSerializableExtra(NAS_UPLOAD_FILE_TYPE);
    }

    public NASTabBarFragment getNasTabBarFragment() {
        return nasTabBarFragment;
    }
}
