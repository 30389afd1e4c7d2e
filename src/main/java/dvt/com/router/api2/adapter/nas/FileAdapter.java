/*
 * Shows a NAS folder's entries in a RecyclerView and tracks which ones the user has checked.
 * Tapping a directory row calls DirectoryListFragment.enterDir. Tapping a check box toggles the
 * item's checked flag, records it in chooseTagMap by position and reports the map through
 * chooseAmount. setClickEnable(false) starts a copy/cut step: checked items are disabled, the
 * selection is saved by file path in actionFileMap and every check box is disabled, and updateData
 * then reapplies the saved state to each new list. setClickEnable(true) ends the step, unchecking
 * every item and clearing the selection.
 */
package dvt.com.router.api2.adapter.nas;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.fragment.nas.DirectoryListFragment;
import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.PathItem;

import java.util.HashMap;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
    private final String TAG = FileAdapter.class.getSimpleName();

    private Context mContext = null;
    private DirectoryListFragment directoryListFragment = null;

    private List<FileItem> fileItems = null;
    /**
     * Checked items keyed by adapter position at the moment each was tapped.
     */
    private HashMap<Integer, FileItem> chooseTagMap = null;
    /**
     * Items picked for copy or cut, keyed by file path so they can be matched in a later listing.
     * It is built only by setActionFileMap.
     */
    private HashMap<String, FileItem> actionFileMap = null;

    /**
     * False while a copy or cut is pending; only setClickEnable changes it.
     */
    private boolean isNotActionCopyCut = true;

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout llRoot = null;

        private TextView tvFileName = null;

        private TextView tvFileType = null;

        private View cbFile = null;

        ViewHolder(View itemView) {
            super(itemView);
            initView(itemView);

            llRoot.setOnClickListener(this);
            cbFile.setOnClickListener(this);
        }

        private void initView(View view) {

            llRoot = (LinearLayout) view.findViewById(R.id.llRoot);
            tvFileName = (TextView) view.findViewById(R.id.tvFileName);
            tvFileType = (TextView) view.findViewById(R.id.tvFileType);
            cbFile = view.findViewById(R.id.cbFile);

        }

        @Override
        public void onClick(View v) {


            if (v.getId() == R.id.llRoot) {
                // Only directories react to a row tap, and the PathItem passed to enterDir carries
                // the folder's name and path.
                FileItem item = fileItems.get(getAdapterPosition());

                if (item.isDirectory()) {
                    PathItem pathItem = new PathItem();
                    pathItem.setDirName(item.getFileName());
                    pathItem.setPath(item.getFilePath());
                    directoryListFragment.enterDir(pathItem);
                }

            } else if (v.getId() == R.id.cbFile) {
                int pos = getAdapterPosition();
                FileItem item = fileItems.get(pos);

                // The flag lives on the FileItem itself, so rebinding shows the same state. The
                // colour (blue when checked, black when not) is set here at once and again in
                // onBindViewHolder.
                boolean isChecked = !item.isChecked();
                item.setChecked(isChecked);

                if (isChecked) {
                    v.setBackgroundColor(Color.BLUE);
                    chooseTagMap.put(pos, item);
                } else {
                    if (chooseTagMap.containsKey(pos)) {
                        chooseTagMap.remove(pos);
                        v.setBackgroundColor(Color.BLACK);
                    }
                }

                // The fragment gets the live map after every toggle, not a copy.
                directoryListFragment.chooseAmount(chooseTagMap);

            }
        }
    }

    public FileAdapter(Context context, DirectoryListFragment frag, List<FileItem> items) {
        mContext = context;
        directoryListFragment = frag;
        fileItems = items;
        chooseTagMap = new HashMap<>();
        // The context must be an AppCompatActivity, since getDeviceScreenInfo casts it.
        getDeviceScreenInfo();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_file_info, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FileItem item = fileItems.get(position);
        holder.tvFileName.setText(item.getFileName());

        // Folder is the default label, used for every file type other than FILE, PHOTO, VIDEO and
        // AUDIO.
        int fileTypeId = R.string.tv_nas_file_type_folder;
        switch (item.getFileType()) {
            case FILE: {
                fileTypeId = R.string.tv_nas_file_type_file;
                break;
            }
            case PHOTO: {
                fileTypeId = R.string.tv_nas_file_type_photo;
                break;
            }
            case VIDEO: {
                fileTypeId = R.string.tv_nas_file_type_video;
                break;
            }
            case AUDIO: {
                fileTypeId = R.string.tv_nas_file_type_audio;
                break;
            }
            default:
                break;
        }
        holder.tvFileType.setText(mContext.getString(fileTypeId));

        if (item.isChecked()) {
            holder.cbFile.setBackgroundColor(Color.BLUE);
        } else {
            holder.cbFile.setBackgroundColor(Color.BLACK);
        }

        // A disabled row, such as an item held for copy/cut, does not deliver taps to its click
        // listener.
        holder.llRoot.setEnabled(item.isEnable());

        // While a copy or cut is pending, no check box can be toggled, so the saved selection
        // cannot change.
        if (!isNotActionCopyCut) {
            holder.cbFile.setEnabled(false);
        } else
            holder.cbFile.setEnabled(true);


    }

    @Override
    public int getItemCount() {
        return fileItems == null ? 0 : fileItems.size();
    }

    private void getDeviceScreenInfo() {
        DisplayMetrics dm = new DisplayMetrics();
        ((AppCompatActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    public void updateData(List<FileItem> data) {
        fileItems = data;

        // Outside copy/cut, a new listing starts with nothing selected. During copy/cut, the saved
        // state is reapplied instead.
        if (isNotActionCopyCut) {
            if (chooseTagMap != null)
                chooseTagMap.clear();
            else
                chooseTagMap = new HashMap<>();
        } else {
            setFileActionCopyCutStatus();
        }

        directoryListFragment.chooseAmount(chooseTagMap);
        notifyDataSetChanged();
    }

    // Restores the checked/enabled state of the items picked for copy or cut
    private void setFileActionCopyCutStatus() {
        // Items are matched by file path, so an entry in the new list with the same path as a
        // saved one shows as checked and disabled, as it was when the copy/cut began.
        for (FileItem item : fileItems) {
            if (actionFileMap.containsKey(item.getFilePath())) {
                FileItem fileItem = actionFileMap.get(item.getFilePath());
                item.setChecked(fileItem.isChecked());
                item.setEnable(fileItem.isEnable());
            }
        }
    }

    public void setClickEnable(boolean isEnable) {
        this.isNotActionCopyCut = isEnable;

        // For example, with one checked item, setClickEnable(false) disables it and leaves it
        // checked. setClickEnable(true) re-enables it and unchecks every item.
        for (FileItem item : fileItems) {
            if (item.isChecked()) {
                item.setEnable(isEnable);
            }

            if (isEnable) {
                item.setChecked(false);
            }
        }

        // The item flags are changed before the map is built, and the map holds those same
        // objects, so saved items carry checked=true and enabled=false.
        if (!isEnable) {
            setActionFileMap();
        } else {
            chooseTagMap.clear();
        }

        notifyDataSetChanged();
    }

    private void setActionFileMap() {
        actionFileMap = new HashMap<>();

        // Positions are dropped here, leaving the file path as the only key for later matching.
        for (int i : chooseTagMap.keySet()) {
            FileItem item = chooseTagMap.get(i);
            actionFileMap.put(item.getFilePath(), item);
        }
    }

}
