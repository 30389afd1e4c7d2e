/*
 * Base for the NAS directory-list screens: subclasses fill the protected view, adapter, path and
 * tab-bar fields and implement navigation, while this class keeps the current path and switches
 * the progress bar, list and message views. Paths reach loaders through a Bundle under KEY_PATH.
 * Every path change goes through setCurrentPath, so the tab bar, when one is attached, receives
 * the new path together with the root.
 */
package dvt.com.router.api2.fragment.nas;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import dvt.com.router.api2.adapter.nas.FileAdapter;
import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.PathItem;

import java.util.HashMap;

public abstract class DirectoryListFragment extends Fragment {
    /**
     * Key that getBundle writes and the subclasses' onCreateLoader read back; both sides use this
     * same field, so the path always travels under one name.
     */
    protected final String KEY_PATH = "PATH";               //准备给Loader bundle使用的
    protected String dirRoot;                               //根目录
    protected Context mContext = null;                      //context
    protected RecyclerView rv = null;                       //文件列表
    protected ProgressBar pb = null;                        //处理中的进度条
    protected TextView tvMsg = null;                        //提示文字
    protected FileAdapter fileAdapter = null;               //适配器
    protected PathFragment pathFragment = null;             //路径Fragment
    protected NASTabBarFragment nasTabBarFragment = null;   //底部栏Fragment
    /**
     * Private so that every change goes through setCurrentPath, which also passes the path on to
     * the tab bar.
     */
    private String currentPath;                             //当前路径位置

    /**
     * 刷新文件列表
     */
    public abstract void reloadFileList();

    /**
     * 返回根目录
     */
    public abstract void backDirRoot();

    /**
     * 进入下一层
     */
    public abstract void enterDir(PathItem pathItem);

    /**
     * 选择多少档案
     */
    public abstract void chooseAmount(HashMap<Integer, FileItem> chooseTagMap);


    /**
     * 处理中
     */
    public void processing() {
        // Shows the spinner and the message, and hides the list with INVISIBLE, so the list keeps
        // its layout space while work runs.
        displayView(View.VISIBLE, View.INVISIBLE, View.VISIBLE, "處理中...");
    }

    @NonNull
    protected Bundle getBundle(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PATH, path);
        return bundle;
    }

    /**
     * The three values are visibility constants for pb, rv and tvMsg, in that order. Each view is
     * skipped while null, and text is set only when tvMsg exists.
     */
    protected void displayView(int pbVisibility, int rvVisibility, int tvMsgVisibility, String text) {
        if (pb != null) {
            pb.setVisibility(pbVisibility);
        }
        if (rv != null) {
            rv.setVisibility(rvVisibility);
        }
        if (tvMsg != null) {
            tvMsg.setVisibility(tvMsgVisibility);
            tvMsg.setText(text);
        }
    }

    /**
     * A null item is ignored; otherwise pathFragment must already exist, because it is not
     * null-checked here.
     */
    protected void updatePath(PathItem pathItem) {
        if (pathItem != null) {
            pathFragment.updatePath(pathItem);
        }
    }

    protected void setCurrentPath(String path) {
        this.currentPath = path;
        // The tab bar may not be attached yet; then only the field changes and the bar is not told
        // about this path.
        if (nasTabBarFragment != null) {
            nasTabBarFragment.setPath(path,dirRoot);
        }
    }

    public String getCurrentPath() {
        return this.currentPath;
    }

    public void setFileListClickEnable(boolean isEnable) {
        if (fileAdapter != null) {
            fileAdapter.setClickEnable(isEnable);
        }
    }

    public void setNasTabBarFragment(NASTabBarFragment nasTabBarFragment) {
        this.nasTabBarFragment = nasTabBarFragment;
    }

    public PathFragment getPathFragment(){
        return pathFragment;
    }
}
