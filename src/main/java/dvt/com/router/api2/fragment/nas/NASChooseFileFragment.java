/*
 * Lets the user pick files for upload from the device's external storage, filtered by the file
 * type given to newInstance. onViewCreated inflates the views and attaches the path fragment;
 * onActivityCreated then sets the context, root and current path, starts loader 0 and wires the
 * adapter and the activity's tab bar. Each navigation method resets the current path, shows the
 * spinner and restarts loader 0 with the new path. onLoadFinished hands the list to updateList,
 * which shows it or an empty-root message and sends the folder entries to the tab bar.
 */
package dvt.com.router.api2.fragment.nas;

import android.os.Bundle;
import android.os.Environment;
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
import dvt.com.router.api2.activity.nas.NasChooseFileUploadActivity;
import dvt.com.router.api2.adapter.nas.FileAdapter;
import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.PathItem;
import dvt.com.router.api2.lib.nas.loader.SDCardFileLoader;

import java.util.HashMap;
import java.util.List;

public class NASChooseFileFragment extends DirectoryListFragment implements LoaderManager.LoaderCallbacks<List<FileItem>> {
    private final String TAG = NASChooseFileFragment.class.getSimpleName();

    public static NASChooseFileFragment newInstance(FileItem.FileType fileType) {
        NASChooseFileFragment nasChooseFileFragment = new NASChooseFileFragment();
        Bundle bundle = new Bundle();
        // onCreateLoader reads the type back under this exact key, so the two strings must match.
        bundle.putSerializable("File Type", fileType);
        nasChooseFileFragment.setArguments(bundle);
        return nasChooseFileFragment;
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
        dirRoot = Environment.getExternalStorageDirectory().getPath();
        // Every load uses id 0, so each restartLoader replaces the running listing. currentPath is
        // set here, so reloadFileList always has a path.
        super.setCurrentPath(dirRoot);
        getLoaderManager().initLoader(0, getBundle(dirRoot), this);
        // initObject runs after the first setCurrentPath, so that call finds nasTabBarFragment
        // unset unless the activity already attached one through setNasTabBarFragment.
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
        // pathItem must be non-null here, because getPath is called on it before updatePath's null
        // check.
        updatePath(pathItem);
    }

    @Override
    public void chooseAmount(HashMap<Integer, FileItem> chooseTagMap) {
        int amount = chooseTagMap.size();
        // The whole selection map goes to the tab bar; a size of 0 turns the upload action off,
        // and any larger size turns it on.
        nasTabBarFragment.setChooseFileInfo(chooseTagMap);
        // The chooser's bar only uploads the chosen files.
        nasTabBarFragment.nasTabBarUpload(amount > 0);
    }

    @Override
    public void reloadFileList() {
        displayView(View.VISIBLE, View.INVISIBLE, View.GONE, "刷新中...");
        // A Handler created here posts to this thread's looper; the reload starts 3000 ms later,
        // and the spinner and refresh message stay up until the new list arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the reload if the fragment was removed from its activity during the 3000
                // ms wait.
                if (!isAdded()) return;
                getLoaderManager().restartLoader(0, getBundle(getCurrentPath()), NASChooseFileFragment.this);
            }
        }, 3000);
    }

    @Override
    public Loader<List<FileItem>> onCreateLoader(int id, Bundle args) {
        String dirPath = args.getString(KEY_PATH);
        // The type filter comes from the fragment arguments, so it stays the same for every
        // directory this fragment lists.
        FileItem.FileType fileType = (FileItem.FileType) getArguments().getSerializable("File Type");
        return new SDCardFileLoader(getActivity(), dirPath, fileType);
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
        updateList(data);
        for (FileItem fileItem : data) {
            Log.d(TAG, fileItem.toString());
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
        // The cast needs the hosting activity to be NasChooseFileUploadActivity; any other host
        // throws ClassCastException here.
        nasTabBarFragment = ((NasChooseFileUploadActivity) mContext).getNasTabBarFragment();
    }

    private void updateList(List<FileItem> list) {
        //根目录为空集合，显示说明文字
        if (pathFragment.isRootPath() && list.isEmpty()) {
            // In this branch the adapter keeps its old data and the tab bar's folder map is not
            // refreshed.
            displayView(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, "請新建文件夾");
        } else {
            displayView(View.INVISIBLE, View.VISIBLE, View.GONE, "");
            fileAdapter.updateData(list);
            //更新底部栏的文件夹信息
            syncFolderData(list);
        }
    }

    //记录档案夹信息
    private void syncFolderData(List<FileItem> list) {
        HashMap<String, FileItem> folderMap = new HashMap<>();
        // Only directories are kept, keyed by name; for items dir A, dir B and file c.txt the map
        // holds A and B, and a repeated name keeps the last item.
        for (FileItem item : list) {
            if (item.isDirectory()) {
                folderMap.put(item.getFileName(), item);
            }
        }
        nasTabBarFragment.setFolderMap(folderMap);
    }
}
