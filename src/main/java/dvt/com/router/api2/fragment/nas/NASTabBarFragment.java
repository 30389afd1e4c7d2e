/*
 * Drives the bottom action bar of the NAS file browser. It changes which buttons are visible as
 * the host reports the current folder (setPath), the selection (setChooseFileInfo) and the
 * selection mode, and it turns each press into a file operation. At the share root, new folder,
 * rename and delete go to the router's CGI API through ConnectTask. Inside a folder the same
 * actions, plus download, copy, cut and paste, go over SMB to the gateway IP with the router
 * account and AppConfig.NOW_PASSWORD. Copy and cut take two steps: the first press records the
 * source folder and locks the file list, and Paste later copies or moves the selected items into
 * the current folder. After a successful change the host NasHomeActivity is asked to reload the
 * listing.
 */
package dvt.com.router.api2.fragment.nas;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.nas.NasChooseFileUploadActivity;
import dvt.com.router.api2.activity.nas.NasHomeActivity;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.SambaPasteTask;
import dvt.com.router.api2.dialog.fragment.EditFolderDialogFragment;
import dvt.com.router.api2.dialog.fragment.UpdateChooseDialogFragment;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.WifiTools;
import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.NASRouterAPI;
import dvt.com.router.api2.lib.nas.SmbTool;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jcifs.smb.SmbException;

/**
 * <p>
 * NAS 底部Menu
 */

public class NASTabBarFragment extends Fragment implements View.OnClickListener{
    private final String TAG = NASTabBarFragment.class.getSimpleName();
    private Context mContext = null;

    private LinearLayout llRoot = null;
    private RelativeLayout rlNewFolder = null; //新文件夾
    private RelativeLayout rlUpload = null; //上傳
    private RelativeLayout rlDownload = null; //下載
    private RelativeLayout rlRename = null; //重新命名
    private RelativeLayout rlDelete = null; //刪除
    private RelativeLayout rlCopy = null; //複製
    private RelativeLayout rlCut = null; //剪下
    private RelativeLayout rlPaste = null; //貼上
    private RelativeLayout rlCancel = null; //取消
    private RelativeLayout rlSettings = null; //設定
    private RelativeLayout rlSave = null; //儲存

    /**
     * True when setPath found currentPath equal to dirPath. It chooses between the router API and
     * SMB, and it hides Upload, Download, Copy, Cut and Paste.
     */
    private boolean isRootPath = true;
    /**
     * Set from a Copy/Cut press until Paste, Cancel or the end of the paste task. While it is set,
     * selection updates keep the Paste/Cancel bar instead of the normal selection bar.
     */
    private boolean isActionCopyCut = false;
    /**
     * Folder listing supplied by the host and handed unchanged to the new-folder and rename
     * dialogs.
     */
    private HashMap<String, FileItem> folderMap = null;
    /**
     * Current selection keyed by file name, rebuilt by setChooseFileInfo. Upload, download, SMB
     * delete and paste read it without a null check, so it must be set before those buttons are
     * used.
     */
    private HashMap<String, FileItem> chooseFileTagMap = null;

    /**
     * Share root; SMB targets are built by concatenating dirPath, currentPath and, where needed, a
     * file name.
     */
    private String dirPath = "";
    private String currentPath = "";
    /**
     * currentPath as it was at the Copy/Cut press, so browsing to another folder before Paste
     * changes only the destination.
     */
    private String copyAndCutSourcePath = "";
    /**
     * Chooses whether Paste copies or cuts; while it is still NO, Paste starts no transfer.
     */
    private ActionType actionType = ActionType.NO;

    public static NASTabBarFragment newInstance(){
        return new NASTabBarFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nas_tab_bar,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are looked up and listeners set before any bar layout is applied. Hosts other than
        // the upload chooser get the new-folder/upload/settings bar.
        super.onViewCreated(view, savedInstanceState);
        //init object
        initView(view);

        //設定View 監聽器
        setOnClickListener();

        //BOTTOM TOOL TAB BAR (NORMAL UPLOAD SETTINGS); the upload chooser's bar only uploads
        if (getActivity() instanceof NasChooseFileUploadActivity) nasTabBarUpload(false);
        else nasTabBarNUS();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored as the host activity; many handlers cast it to NasHomeActivity, so those actions
        // assume that host.
        mContext = getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After these are cleared, the null check in controlViewVisibility turns later bar calls
        // from the host into no-ops.
        rlNewFolder = null;
        rlUpload = null;
        rlDownload = null;
        rlRename = null;
        rlDelete = null;
        rlCopy = null;
        rlCut = null;
        rlPaste = null;
        rlCancel = null;
        rlSettings = null;
        rlSave = null;

        AppTools.clearMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the ConnectTask and SambaPasteTask callbacks, which check mContext, skip
        // their host calls once the fragment is gone.
        mContext = null;
        folderMap = null;
        chooseFileTagMap = null;
        AppTools.clearMemory();
    }

    @Override
    public void onClick(View v) {
        // Each button is registered on its row and, where it has one, on its icon, so the row id
        // and the icon id share a case.
        switch (v.getId()){
            case R.id.ivNewFolder:
            case R.id.rlNewFolder: //新建資料夾
                createNewFolderDialog();
                break;
            case R.id.ivUpload:
            case R.id.rlUpload: //上傳
                // In the upload chooser, the selection is a set of local files sent straight to
                // the NAS folder given in the intent extra. Elsewhere, Upload first opens a choice
                // dialog.
                if (mContext instanceof NasChooseFileUploadActivity) {
                    useSmbTransfer(true, getSmbDir(getActivity().getIntent().getStringExtra(NasChooseFileUploadActivity.NAS_UPLOAD_PATH)), null);
                } else {
                    showUpdateChooseDialog();
                }
                break;
            case R.id.ivDownload:
            case R.id.rlDownload: //下載
                // Each selected item is downloaded from the current NAS folder into the device's
                // public Downloads directory under the same file name.
                useSmbTransfer(false, getSmbDir(dirPath.concat(currentPath)), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                break;
            case R.id.rlRename: //重新命名
                renameFolderDialog();
                break;
            case R.id.rlDelete: //刪除
                delete();
                break;
            case R.id.ivCopy:
            case R.id.rlCopy: //複製
                actionType = ActionType.COPY;
                copyAndCutModel();
                break;
            case R.id.ivCut:
            case R.id.rlCut: //剪下
                actionType = ActionType.CUT;
                copyAndCutModel();
                break;
            case R.id.rlPaste: //貼上
                // Cleared before paste so that later selection updates show the normal bar again.
                isActionCopyCut = false;
                paste();
                break;
            case R.id.rlCancel: //取消
                isActionCopyCut = false;
                nasTabBarNUS();
                ((NasHomeActivity) mContext).setFileListClickEnable(true);
                break;
            case R.id.ivSettings:
            case R.id.rlSettings:
                // The bar switches to its Save layout before the host shows the settings page.
                nasSettingsTabBarSave();
                ((NasHomeActivity) mContext).replaceSettings();
                break;
        }
    }

    /*
     * 初始化View
     * */
    private void initView(View view){
        llRoot = view.findViewById(R.id.llRoot);
        rlNewFolder = view.findViewById(R.id.rlNewFolder);
        rlUpload = view.findViewById(R.id.rlUpload);
        rlDownload = view.findViewById(R.id.rlDownload);
        rlRename = view.findViewById(R.id.rlRename);
        rlDelete = view.findViewById(R.id.rlDelete);
        rlCopy = view.findViewById(R.id.rlCopy);
        rlCut = view.findViewById(R.id.rlCut);
        rlPaste = view.findViewById(R.id.rlPaste);
        rlCancel = view.findViewById(R.id.rlCancel);
        rlSettings = view.findViewById(R.id.rlSettings);
        rlSave = view.findViewById(R.id.rlSave);
    }

    /*
     * View設定監聽器
     * */
    private void setOnClickListener(){
        rlNewFolder.setOnClickListener(this);
        rlNewFolder.findViewById(R.id.ivNewFolder).setOnClickListener(this);
        rlUpload.setOnClickListener(this);
        rlUpload.findViewById(R.id.ivUpload).setOnClickListener(this);
        rlDownload.setOnClickListener(this);
        rlDownload.findViewById(R.id.ivDownload).setOnClickListener(this);
        rlRename.setOnClickListener(this);
        rlDelete.setOnClickListener(this);
        rlCopy.setOnClickListener(this);
        rlCopy.findViewById(R.id.ivCopy).setOnClickListener(this);
        rlCut.setOnClickListener(this);
        rlCut.findViewById(R.id.ivCut).setOnClickListener(this);
        rlPaste.setOnClickListener(this);
        rlCancel.setOnClickListener(this);
        rlSettings.setOnClickListener(this);
        rlSettings.findViewById(R.id.ivSettings).setOnClickListener(this);
        rlSave.setOnClickListener(this);
        rlSave.findViewById(R.id.ivSave).setOnClickListener(this);
    }

    /*
     * 建立新資料夾對話框
     * */
    private void createNewFolderDialog(){
        // Opened with an empty preset name; the entered name reaches createNewFolder through the
        // positive listener.
        EditFolderDialogFragment dialogFragment = EditFolderDialogFragment.newInstance(getString(R.string.dialog_title_new_folder),"");
        dialogFragment.setFolderMap(folderMap);
        dialogFragment.setOnPositiveButtonListener(new EditFolderDialogFragment.OnPositiveButtonListener() {
            @Override
            public void onPositive(String folderName) { //EVENT:建立新資料夾
                createNewFolder(folderName);
            }
        });
        dialogFragment.show(getChildFragmentManager(), "Create Folder");
    }

    /*
     * 建立新資料夾
     * 參數:folderName   資料夾名稱
     * */
    private void createNewFolder(final String folderName){
        // At the root the router API creates the folder with an empty extra command; below the
        // root it is created over SMB.
        if(isRootPath) {
            useLocalNetworkAPI(NASRouterAPI.USB_TYPE_ADD,folderName,"");
        } else {
            //SAMBA建立資料夾
            this.useSmbCreateDir(folderName);
        }
    }

    /*
     * 使用SAMBA建立資料夾
     * 參數:folderName   資料夾名稱
     * */
    private void useSmbCreateDir(final String folderName) {
        final SmbTool smbTool = SmbTool.build();
        final String routerIP = WifiTools.build(mContext).getGatewayIP();
        // The new folder's path is share root, then current folder, then name, turned into an SMB
        // URL on the gateway.
        String path = dirPath.concat(currentPath).concat(folderName);
        path = smbTool.getSmbPath(routerIP, path);
        try {
            // On success the host reloads the listing; on failure the stack trace is printed and
            // nothing is reloaded.
            smbTool.createDir(smbTool.getRouterAcc(), AppConfig.NOW_PASSWORD, path);
            ((NasHomeActivity) mContext).directoryReload();
        } catch (MalformedURLException | SmbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the SMB URL of a NAS path on the Wi-Fi gateway, the address every SMB call in this
     * class uses.
     */
    private String getSmbDir(String path) {
        return SmbTool.build().getSmbPath(WifiTools.build(mContext).getGatewayIP(), path);
    }

    /*
     * 使用SAMBA 上傳或下載, off the UI thread: upload copies each chosen phone file into smbDir,
     * download each chosen file of smbDir into localDir.
     * */
    private void useSmbTransfer(final boolean isUpload, final String smbDir, final File localDir) {
        // The selection is copied into a list on the calling thread before the background work
        // starts.
        final List<FileItem> fileItems = smbMultiFileItems();
        final SmbTool smbTool = SmbTool.build();
        final String password = AppConfig.NOW_PASSWORD;
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // Items are handled in order. The first IOException ends the loop, so later
                    // items are skipped and earlier ones stay transferred.
                    for (FileItem item : fileItems) {
                        // Each remote path is smbDir plus the item's file name; an upload reads
                        // the item's file path as the local source.
                        String smbPath = smbDir.concat(item.getFileName());
                        if (isUpload) {
                            smbTool.uploadFile(smbTool.getRouterAcc(), password, item.getFilePath(), smbPath);
                        } else {
                            smbTool.downloadFile(smbTool.getRouterAcc(), password, smbPath, new File(localDir, item.getFileName()).getPath());
                        }
                    }
                    return null;
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                // A failure shows a toast. A finished upload closes the chooser activity, and a
                // finished download names the local folder in a toast.
                if (e != null) {
                    Toast.makeText(activity, R.string.toast_nas_transfer_failed, Toast.LENGTH_SHORT).show();
                } else if (isUpload) {
                    activity.finish();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_nas_downloaded, localDir.getPath()), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /*
     * 選擇式上傳對話框
     * */
    private void showUpdateChooseDialog(){
        UpdateChooseDialogFragment updateChooseDialogFragment = UpdateChooseDialogFragment.newInstance();
        updateChooseDialogFragment.show(getChildFragmentManager(), "Update Choose");
    }

    /*
     * 重新命名對話框
     * */
    private void renameFolderDialog(){
        // The old name is a key of the selection map; the bar hides Rename on multi-selection, so
        // this is normally the one selected item.
        final String olderFolderName = getFolderName();
        EditFolderDialogFragment dialogFragment = EditFolderDialogFragment.newInstance(getString(R.string.dialog_title_rename_folder),olderFolderName);
        dialogFragment.setFolderMap(folderMap);
        dialogFragment.setOnPositiveButtonListener(new EditFolderDialogFragment.OnPositiveButtonListener() {
            @Override
            public void onPositive(String folderName) {
                //重新命名
                editFolderName(olderFolderName, folderName);
            }
        });
        dialogFragment.show(getChildFragmentManager(),"Rename Folder");
    }

    /*
     * 重新命名針對的資料夾名稱
     * */
    private String getFolderName(){
        // Returns the last key iterated, or an empty string when nothing is selected; with one
        // selected item that key is its name.
        String folderName = "";
        if(chooseFileTagMap != null && !chooseFileTagMap.isEmpty()){
            for(String key : chooseFileTagMap.keySet()){
                folderName = key;
            }
        }
        return folderName;
    }

    /*
     * 修改資料夾名稱
     * 參數:oldFolderName   舊資料夾名稱
     *     newFolderName   新資料夾名稱
     * */
    private void editFolderName(String oldFolderName, String newFolderName){
        if(isRootPath){
            //NETWORK API WORK
            // Appended after dirPathName, e.g. "...&&dirPathName=old&newName=new".
            String newEditCom = NASRouterAPI.USB_API_EDIT_NEW_NAME.concat(Uri.encode(newFolderName));
            // useLocalNetworkAPI encodes the old name, and the new name is encoded here because
            // the suffix is appended as is.
            useLocalNetworkAPI(NASRouterAPI.USB_TYPE_EDIT,oldFolderName,newEditCom);
        } else {
            //SAMBA UPDATE 資料夾名稱
            useSmbRenameFolder(oldFolderName,newFolderName);
        }
    }

    /*
     * 使用SAMBA 修改資料夾名稱
     * 參數:oldFolderName   舊資料夾名稱
     *     newFolderName   新資料夾名稱
     * */
    private void useSmbRenameFolder(String oldFolderName, String newFolderName){
        final SmbTool smbTool = SmbTool.build();
        final String routerIP = WifiTools.build(mContext).getGatewayIP();
        // The rename runs on the current folder's SMB URL, with the old and new names passed
        // separately.
        String path = dirPath.concat(currentPath);
        path = smbTool.getSmbPath(routerIP,path);
        try {
            smbTool.renameFile(smbTool.getRouterAcc(), AppConfig.NOW_PASSWORD, path, oldFolderName, newFolderName);
            ((NasHomeActivity) mContext).directoryReload();
        } catch (MalformedURLException | SmbException e) {
            e.printStackTrace();
        }
    }

    /*
     * 刪除資料夾
     * */
    private void delete(){
        // At the root, a null selection sends nothing, but an empty one still sends a delete
        // command with empty folder arguments. Over SMB, an empty selection sends nothing.
        if(isRootPath){
            //USE NETWORK API DELETE
            if(chooseFileTagMap != null){
                String[] deleteFolders = deleteFolders();
                String folders = deleteFolders[0];
                String Multifolders = deleteFolders[1];
                useLocalNetworkAPI(NASRouterAPI.USB_TYPE_DELETE,folders,Multifolders);
            }
        } else {
            //USE SAMBA DELETE
            if(chooseFileTagMap != null && !chooseFileTagMap.isEmpty()){
                //刪除檔案
                useSmbDelete();
            }
        }
    }

    /*
     * 使用SAMBA 刪除資料夾
     * */
    private void useSmbDelete(){
        // One SmbTool call deletes all selected items in the current folder, and then the host
        // reloads. A SmbException leaves the listing as it was.
        final List<FileItem> fileItems = smbMultiFileItems();
        final SmbTool smbTool = SmbTool.build();
        final String routerIP = WifiTools.build(mContext).getGatewayIP();
        String path = dirPath.concat(currentPath);
        path = smbTool.getSmbPath(routerIP, path);
        try {
            smbTool.deleteFile(smbTool.getRouterAcc(), AppConfig.NOW_PASSWORD, path, fileItems);
            ((NasHomeActivity) mContext).directoryReload();
        } catch (MalformedURLException | SmbException e) {
            e.printStackTrace();
        }
    }

    /*
     * 取得刪除資料夾參數(單一資料夾, 多資料夾)
     * */
    private String[] deleteFolders(){
    	// A single item goes in slot 0 as the folder name. Otherwise the joined list goes in slot
    	// 1 and slot 0 stays empty. Both are already URL-encoded.
    	String folder = "";
    	String multiCmd = "";
    	String[] strArray = new String[2];
    	
    	if (chooseFileTagMap.size() == 1) {
    		folder = multiDeleteFolderForRoot();
    	} else {
    		multiCmd = multiDeleteFolderForRoot();
    	}
    	
    	strArray[0] = folder;
    	strArray[1] = multiCmd;
    	
        return strArray;
    }

    /*
     * 複數個刪除資料夾
     * */
    private String multiDeleteFolderForRoot(){
    	// Each name is URL-encoded. With two or more names, each gets a trailing ';' and the last
    	// one is cut off, so {"a b", "c"} gives "a%20b;c" in HashMap order. One name gives just
    	// its encoded form.
    	String multiCmd = "";
        boolean isMulti = chooseFileTagMap != null && chooseFileTagMap.size() > 1;
        for (String name : chooseFileTagMap.keySet()) {
        	multiCmd = multiCmd.concat(Uri.encode(name));
            if(isMulti) multiCmd = multiCmd.concat(";");
        }
        if(isMulti) multiCmd = multiCmd.substring(0, multiCmd.length() - 1);
        return multiCmd;
    }

    /*
     * SAMBA檔案
     * */
    private List<FileItem> smbMultiFileItems(){
        // Returns the values of the selection map in its iteration order; the map must be
        // non-null.
        List<FileItem> fileItems = new ArrayList<>();
        for (String name : chooseFileTagMap.keySet()) {
            FileItem fileItem = chooseFileTagMap.get(name);
            fileItems.add(fileItem);
        }
        return fileItems;
    }

    /*
     * 複製和剪下模式
     * */
    private void copyAndCutModel() {
        // File-list clicks are disabled until the paste task finishes or Cancel is pressed.
        isActionCopyCut = true;
        this.copyAndCutSourcePath = currentPath;
        nasTabBarPasteCancelAction();
        ((NasHomeActivity) mContext).setFileListClickEnable(false);
    }

    /*
     * PASTE NOW
     * */
    private void paste() {
        ((NasHomeActivity) mContext).directoryProcessing();
        // The host enters its processing state first. COPY passes false and CUT passes true as the
        // task's isCut flag.
        if (this.actionType == ActionType.COPY) {
        	//COPY WORK (SAMBA)
        	this.copyOrCut(false);
        } else if (this.actionType == ActionType.CUT) {
        	//CUT
        	this.copyOrCut(true); 
        }
    }

    /*
     * 複製或剪下
     * */
    private void copyOrCut(boolean isCut) {
    	//COPY WORK (SAMBA)
        final List<FileItem> fileItems = smbMultiFileItems();
        final SmbTool smbTool = SmbTool.build();
        final String routerIP = WifiTools.build(mContext).getGatewayIP();
        // The source is the folder recorded at the Copy/Cut press and the destination is the
        // current folder. Both become SMB URLs on the gateway, and the items are whatever is
        // selected when Paste runs.
        String sourcePath = dirPath.concat(copyAndCutSourcePath);
        sourcePath = smbTool.getSmbPath(routerIP, sourcePath);
        String purposePath = dirPath.concat(currentPath);
        purposePath = smbTool.getSmbPath(routerIP,purposePath);

        //EXECUTE
        SambaPasteTask task = new SambaPasteTask(fileItems,isCut);
        // Runs when the task ends, with or without an exception. It clears copy/cut mode, and if
        // the fragment still has its context, it re-enables the list and reloads the listing.
        task.setOnSambaPasteListener(new SambaPasteTask.OnSambaPasteListener() {
            @Override
            public void onFinish(Exception e) {
                //RESET
                isActionCopyCut = false;
                if (mContext == null) return;
                ((NasHomeActivity) mContext).setFileListClickEnable(true);

                //NOW RELOAD
                ((NasHomeActivity) mContext).directoryReload();
            }
        });

        //EXECUTE NOW
        task.execute(smbTool.getRouterAcc(), AppConfig.NOW_PASSWORD, sourcePath, purposePath);
    }

    /*
     * 使用區網API(CGI)
     * 參數:type    類型
     *     folder  資料夾名稱
     *     multiCmd 多資料夾名稱
     * */
    private void useLocalNetworkAPI(String type, final String folder, String multiCmd){
        // The template gets the operation type first; the branches below then fill the folder
        // placeholder.
        String comAPI = NASRouterAPI.USB_API_MANGE.replace(NASRouterAPI.USB_TYPE_REPLACE_KEY, type);
        ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                // Success means only a reply of "0" with newlines ignored, and only then is the
                // listing reloaded. Errors, other replies and a destroyed fragment do nothing.
                if (e == null && result != null && mContext != null) {
                    if(result.replace("\n","").equals("0")){
                        ((NasHomeActivity) mContext).directoryReload();
                    }
                }
            }
        });

        // Add and edit encode the folder here and append multiCmd, which is empty for add and the
        // new-name suffix for edit. A single-folder delete inserts the name
        // multiDeleteFolderForRoot already encoded, so it is not encoded twice. A multi-delete
        // leaves the placeholder and passes the list only as the last task argument.
        if (!type.equals(NASRouterAPI.USB_TYPE_DELETE)) {
        	comAPI = comAPI.replace(NASRouterAPI.USB_FOLDER_REPLACE_KEY, Uri.encode(folder)).concat(multiCmd);
        } else {
        	if(multiCmd.equals("")) {
        		comAPI = comAPI.replace(NASRouterAPI.USB_FOLDER_REPLACE_KEY, folder);
        	}	
        }

        task.setAPI_TYPE(type);
        // The task receives the gateway IP, the command, the storage-restart command and the
        // multi-folder list, in that order.
        task.execute(WifiTools.build(mContext).getGatewayIP(), comAPI, NASRouterAPI.USB_API_CMD_RESTART_STORAGE, multiCmd);
    }

    /*** PUBLIC METHOD ***/

    /*
     * 設置選取檔名資料
     * */
    public void setChooseFileInfo(HashMap<Integer, FileItem> chooseTagMap){
        // The incoming map, keyed by position, is re-keyed by file name, so two items with the
        // same name leave only one entry. The argument must be non-null.
        if(chooseFileTagMap == null){
            chooseFileTagMap = new HashMap<>();
        } else {
            chooseFileTagMap.clear();
        }

        if(!chooseTagMap.isEmpty()){
            //選擇檔名存入
            for(int key : chooseTagMap.keySet()){
                FileItem fileItem = chooseTagMap.get(key);
                chooseFileTagMap.put(fileItem.getFileName(),fileItem);
            }
        } else {
            //CLEAR
            chooseFileTagMap.clear();
        }
    }

    /***************************************/
    /*          BOTTOM TOOL BAR           */
    /***************************************/
    /*
     *  新建資料夾、上傳、設定
     * */
    public void nasTabBarNUS(){
        Log.d(TAG,"Root Path " + isRootPath);
        int visibility_upload;
        // Upload is only offered inside a folder, never at the root.
        if(isRootPath){
            visibility_upload = View.GONE;
        } else {
            visibility_upload = View.VISIBLE;
        }
        // Sets every button, so this is the base state: New Folder and Settings are shown, and
        // Download, Rename, Delete, Copy, Cut, Paste, Cancel and Save are hidden.
        controlViewVisibility(rlNewFolder,View.VISIBLE);
        controlViewVisibility(rlUpload,visibility_upload);
        controlViewVisibility(rlDownload,View.GONE);
        controlViewVisibility(rlRename,View.GONE);
        controlViewVisibility(rlDelete,View.GONE);
        controlViewVisibility(rlCopy,View.GONE);
        controlViewVisibility(rlCut,View.GONE);
        controlViewVisibility(rlPaste,View.GONE);
        controlViewVisibility(rlCancel,View.GONE);
        controlViewVisibility(rlSettings,View.VISIBLE);
        controlViewVisibility(rlSave,View.GONE);
    }

    /*
     * 上傳選擇 (NasChooseFileUploadActivity): only Upload, once something is chosen
     * */
    public void nasTabBarUpload(boolean isChosen){
        // Builds on the base bar, then removes New Folder and Settings. Upload shows once isChosen
        // is true, even at the root, because this call overrides the root check in nasTabBarNUS.
        nasTabBarNUS();
        controlViewVisibility(rlNewFolder,View.GONE);
        controlViewVisibility(rlUpload,isChosen ? View.VISIBLE : View.GONE);
        controlViewVisibility(rlSettings,View.GONE);
    }

    /*
     * 選取單一資料夾
     * */
    public void nasTabBarRadioFolderAction(){
        // Outside copy/cut mode, one selected item shows Rename and Delete, and Download, Copy and
        // Cut appear only below the root, where SMB handles them. In copy/cut mode the
        // Paste/Cancel bar is kept.
        if(!isActionCopyCut){
        	int visibility_downloadCopyCut;
            
            if (isRootPath) {
            	visibility_downloadCopyCut = View.GONE;
            } else {
            	visibility_downloadCopyCut = View.VISIBLE;
            }
            
            controlViewVisibility(rlNewFolder,View.GONE);
            controlViewVisibility(rlUpload,View.GONE);
            controlViewVisibility(rlDownload,visibility_downloadCopyCut);
            controlViewVisibility(rlRename,View.VISIBLE);
            controlViewVisibility(rlDelete,View.VISIBLE);
            controlViewVisibility(rlCopy,visibility_downloadCopyCut);
            controlViewVisibility(rlCut,visibility_downloadCopyCut);
            controlViewVisibility(rlPaste,View.GONE);
            controlViewVisibility(rlCancel,View.GONE);
            controlViewVisibility(rlSettings,View.GONE);
        } else {
            nasTabBarPasteCancelAction();
        }
    }

    /*
     * 選取多項資料
     * */
    public void nasTabBarMultiChoiceAction(){
        /** 重新命名 **/
        controlViewVisibility(rlRename,View.GONE);
        // Only Rename is hidden, since it works on one name; the other buttons keep what the
        // single-selection bar set. In copy/cut mode the Paste/Cancel bar is applied again.
        if (isActionCopyCut) {
        	nasTabBarPasteCancelAction();	
        }
    }

    /*
     * 貼上和取消
     * */
    public void nasTabBarPasteCancelAction(){
        // Paste is hidden at the root because copy and cut work only over SMB. New Folder, Upload
        // and Settings keep their current visibility.
        int visibility_paste;
        if(isRootPath){
            visibility_paste = View.GONE;
        } else {
            visibility_paste = View.VISIBLE;
        }
        
        controlViewVisibility(rlDownload,View.GONE);
        controlViewVisibility(rlDelete,View.GONE);
        controlViewVisibility(rlCopy,View.GONE);
        controlViewVisibility(rlCut,View.GONE);
        controlViewVisibility(rlRename,View.GONE);
        controlViewVisibility(rlPaste,visibility_paste);
        controlViewVisibility(rlCancel,View.VISIBLE);
    }

    /*
     * 設定頁面儲存時瀏覽控制範圍
     * */
    public void nasSettingsTabBarSave(){
        // Toggles only these four buttons; the rest keep their state.
        controlViewVisibility(rlNewFolder,View.GONE);
        controlViewVisibility(rlUpload,View.GONE);
        controlViewVisibility(rlSettings,View.GONE);
        controlViewVisibility(rlSave,View.VISIBLE);
    }

    /**
     * Controller View Visibility
     * */
    private void controlViewVisibility(View view, int visibility) {
        // Makes every bar method a no-op for views that onDestroyView has cleared.
        if(view != null) {
            view.setVisibility(visibility);
        }
    }

    /***************************************/
    /*              Menu               */
    /**************************************/
    /*
     * 停用新建資料夾及設定
     * */
    public void disableNewFolderAndSettings(){
        // Disables rather than hides. There is no null check, so this must run while the view
        // exists.
        rlNewFolder.setEnabled(false);
        rlSettings.setEnabled(false);
    }


    /***************************************/
    /*              Setter               */
    /**************************************/
    public void setFolderMap(HashMap<String, FileItem> folderMap) {
        this.folderMap = folderMap;
    }

    /*
     * SET CURRENT PATH
     * */
    public void setPath(String currentPath, String dirPath){
        this.currentPath = currentPath;
        this.dirPath = dirPath;
        // The root is reached when currentPath equals dirPath, and any other path switches the
        // actions to SMB. This only stores state, so a bar method has to follow to redraw.
        this.isRootPath = currentPath.equals(dirPath);
    }

    
    /*
     * ACTION TYPE ENUM
     * */
    enum ActionType {
    	COPY 	//COPY
    	,CUT	//CUT
    	,NO		//NO
    }
}
