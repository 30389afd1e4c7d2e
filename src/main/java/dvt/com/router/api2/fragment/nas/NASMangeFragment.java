/*
 * Browses the router's shared storage over SMB, using the gateway address and the saved router
 * password, and drives the tab bar's file actions from the user's selection. Setup runs in the
 * same order as the chooser: views and path fragment in onViewCreated, then context, the root
 * path, loader 0, the adapter and the tab bar in onActivityCreated. Navigation and reload restart
 * loader 0 with a path. onLoadFinished checks the exception the loader stored and shows either the
 * list, a password message or a USB message.
 */
package dvt.com.router.api2.fragment.nas;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.nas.NasHomeActivity;
import dvt.com.router.api2.adapter.nas.FileAdapter;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;
import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.PathItem;
import dvt.com.router.api2.lib.nas.loader.DirectoryFileLoader;
import dvt.com.router.api2.lib.nas.loader.FileLoader;

import java.util.HashMap;
import java.util.List;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

public class NASMangeFragment extends DirectoryListFragment implements LoaderManager.LoaderCallbacks<List<FileItem>> {
    private final String TAG = NASMangeFragment.class.getSimpleName();

    public static NASMangeFragment newInstance() {
        NASMangeFragment nasMangeFragment = new NASMangeFragment();
        return nasMangeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_directory_list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        displayPath();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The root is the empty string, and both the first load and backDirRoot pass it to the
        // loader as the path.
        dirRoot = "";
        super.setCurrentPath(dirRoot);
        getLoaderManager().initLoader(0, getBundle(dirRoot), this);
        initObject();
    }

    @Override
    public void backDirRoot() {
        super.setCurrentPath(dirRoot);
        displayView(View.VISIBLE, View.INVISIBLE, View.GONE, "");
        getLoaderManager().restartLoader(0, getBundle(dirRoot), this);
        pathFragment.clearPathItems();
    }

    @Override
    public void enterDir(PathItem pathItem) {
        super.setCurrentPath(pathItem.getPath());
        displayView(View.VISIBLE, View.INVISIBLE, View.GONE, "");
        getLoaderManager().restartLoader(0, getBundle(pathItem.getPath()), this);
        // updatePath runs after the restart; pathItem itself must be non-null, since getPath is
        // called on it first.
        updatePath(pathItem);
    }

    @Override
    public void chooseAmount(HashMap<Integer, FileItem> chooseTagMap) {
        int amount = chooseTagMap.size();
        nasTabBarFragment.setChooseFileInfo(chooseTagMap);
        // The selection size picks the bar: 0 calls nasTabBarNUS, exactly 1 the single-item
        // actions, 2 or more the multi-choice actions; for example, three checked items reach the
        // default case.
        switch (amount) {
            case 0:
                nasTabBarFragment.nasTabBarNUS();
                break;
            case 1:
                nasTabBarFragment.nasTabBarRadioFolderAction();
                break;
            default:
                nasTabBarFragment.nasTabBarMultiChoiceAction();
                break;
        }
    }

    @Override
    public void reloadFileList() {
        displayView(View.VISIBLE, View.INVISIBLE, View.GONE, "刷新中...");
        // Same delayed reload as the chooser: spinner and refresh text right away, then a loader
        // restart at the current path 3000 ms later, skipped if the fragment was removed in the
        // meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                getLoaderManager().restartLoader(0, getBundle(getCurrentPath()), NASMangeFragment.this);
            }
        }, 3000);
    }

    @Override
    public Loader<List<FileItem>> onCreateLoader(int id, Bundle args) {
        String dirPath = args.getString(KEY_PATH);
        // Gateway IP and password are read each time a loader is created, so every restart uses
        // the values current at that moment.
        String ip = WifiTools.build(mContext).getGatewayIP();
        String password = AppConfig.NOW_PASSWORD;
        return new DirectoryFileLoader(mContext, dirPath, password, ip);
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
        // The cast needs every loader here to be a FileLoader; the exception it stored while
        // loading decides which view is shown.
        Exception exception = ((FileLoader) loader).getException();

        if (exception == null) {
            updateList(data);
        } else if (exception instanceof SmbAuthException) {
            Log.d(TAG, "Password rejected");
            displayView(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, "路由密碼錯誤");
        } else if (exception instanceof SmbException) {
            Log.e(TAG, "SmbException");
            // Only this branch disables New folder and Settings on the tab bar.
            nasTabBarFragment.disableNewFolderAndSettings();
            // Any other exception matches no branch, so the spinner and the hidden list stay as
            // the restart left them.
            displayView(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, "請插入USB");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileItem>> loader) {
    }

    private void initView(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        setRecyclerLayout();
    }

    private void displayPath() {
        pathFragment = PathFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.flPath, pathFragment).commit();
    }

    //设置RecyclerView的Layout Manager
    private void setRecyclerLayout() {
        rv.setLayoutManager(new LinearLayoutManager(mContext));
    }

    private void initObject() {
        fileAdapter = new FileAdapter(mContext, this, null);
        rv.setAdapter(fileAdapter);
        // The hosting activity must be NasHomeActivity for this cast to succeed.
        nasTabBarFragment = ((NasHomeActivity) mContext).getNasTabBarFragment();
    }

    private void updateList(List<FileItem> list) {
        //更新底部栏的文件夹信息 (an empty root too: the new-folder dialog checks names against it)
        syncFolderData(list);
        //根目录为空集合，显示说明文字
        if (pathFragment.isRootPath() && list.isEmpty()) {
            displayView(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, "請新建文件夾");
        } else {
            displayView(View.INVISIBLE, View.VISIBLE, View.GONE, "");
            fileAdapter.updateData(list);
        }
    }

    //记录档案夹信息
    private void syncFolderData(List<FileItem> list) {
        HashMap<String, FileItem> folderMap = new HashMap<>();
        // Only directories enter the map, keyed by file name, so a later item with the same name
        // replaces an earlier one; a list of dir X and file y.txt gives a one-entry map.
        for (FileItem item : list) {
            if (item.isDirectory()) {
                folderMap.put(item.getFileName(), item);
            }
        }
        nasTabBarFragment.setFolderMap(folderMap);
    }
}
