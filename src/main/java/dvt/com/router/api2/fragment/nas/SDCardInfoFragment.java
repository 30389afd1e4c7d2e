/*
 * Shows the router's SMB shares and their free space as text in one message view.
 * onActivityCreated sets mContext and calls reloadFileList, which starts DiskInfoTask with the
 * gateway IP and AppConfig.NOW_PASSWORD. The task lists the shares off the main thread, and
 * onPostExecute writes one line per share or an error text. The view fields and pathFragment are
 * inherited from DirectoryListFragment and are filled in onViewCreated before any reload.
 */
package dvt.com.router.api2.fragment.nas;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;
import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.PathItem;
import dvt.com.router.api2.lib.nas.SmbTool;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * SD card (USB disk) info, read only: lists the router's shares with their free space in tvMsg.
 * It has no breadcrumbs, so its PathFragment stays empty and backPressPath() returns false;
 * NasHomeActivity then returns to the file manager.
 */
public class SDCardInfoFragment extends DirectoryListFragment {
    private final String TAG = SDCardInfoFragment.class.getSimpleName();

    public static SDCardInfoFragment newInstance() {
        return new SDCardInfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_directory_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv = (RecyclerView) view.findViewById(R.id.rv);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        // NasHomeActivity.onBackPressed needs a PathFragment, as NASMangeFragment.displayPath
        // creates it.
        pathFragment = PathFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.flPath, pathFragment).commit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext must be set before reloadFileList, which passes it to WifiTools and later to
        // Formatter.
        mContext = getActivity();
        reloadFileList();
    }

    /**
     * Reads the shares and their free space again.
     */
    @Override
    public void reloadFileList() {
        // The message text is cleared before the background read starts.
        displayView(View.VISIBLE, View.INVISIBLE, View.GONE, "");
        // Each call starts a new task because an AsyncTask can run only once; overlapping reloads
        // each update the view when they finish.
        new DiskInfoTask().execute(WifiTools.build(mContext).getGatewayIP(), AppConfig.NOW_PASSWORD);
    }

    @Override
    public void backDirRoot() {
    }

    @Override
    public void enterDir(PathItem pathItem) {
    }

    @Override
    public void chooseAmount(HashMap<Integer, FileItem> chooseTagMap) {
    }

    /**
     * params: gateway IP, router password. Lists smb://<gateway>/ (the shares) and asks each
     * share for its free space.
     */
    private class DiskInfoTask extends AsyncTask<String, Void, Exception> {
        /**
         * The two lists are filled in step in doInBackground, so names.get(i) and
         * freeSpaces.get(i) describe the same share. onPostExecute reads them only after the
         * background work ends.
         */
        private final List<String> names = new ArrayList<>();
        private final List<Long> freeSpaces = new ArrayList<>();

        @Override
        protected Exception doInBackground(String... params) {
            try {
                SmbTool smbTool = SmbTool.build();
                // The path points at the gateway's share root with an empty subpath; the account
                // comes from getRouterAcc and the password from the second parameter.
                SmbFile root = smbTool.createSmbFile(smbTool.getRouterAcc(), params[1],
                        smbTool.getSmbPath(params[0], ""));
                for (SmbFile share : root.listFiles()) {
                    // Hidden shares are left out of both lists, which keeps the lists aligned.
                    if (!share.isHidden()) {
                        // Share names end with a slash, so "usb1/" is shown as "usb1"; every slash
                        // in the name is removed.
                        names.add(share.getName().replace("/", ""));
                        // An exception from any share stops the whole listing and reports failure,
                        // even if earlier shares were read.
                        freeSpaces.add(share.getDiskFreeSpace());
                    }
                }
                return null;
            } catch (MalformedURLException | SmbException e) {
                Log.e(TAG, e.toString());
                // The exception is returned rather than thrown, so onPostExecute picks the message
                // on the main thread from its type.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // The user may have left the page while the disk was being read.
            if (!isAdded()) return;

            if (exception == null) {
                StringBuilder text = new StringBuilder();
                // Builds one line per share: the name, a colon, the free-space label and the
                // formatted size. No shares gives an empty text.
                for (int i = 0; i < names.size(); i++) {
                    text.append(names.get(i)).append(": ")
                            .append(getString(R.string.NAS_free_space)).append(" ")
                            .append(Formatter.formatFileSize(mContext, freeSpaces.get(i))).append("\n");
                }
                displayView(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, text.toString());
            } else if (exception instanceof SmbAuthException) {
                displayView(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, "路由密碼錯誤");
            } else {
                // Every other failure gets the insert-USB text.
                displayView(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, "請插入USB");
            }
        }
    }
}
