/*
 * Shows a four-icon chooser for the kind of file to upload, passes the chosen FileItem.FileType to
 * the host NasHomeActivity through transNasUpload, and then closes. Click listeners are wired in
 * onViewCreated, and the window is resized in onActivityCreated once mContext holds the activity.
 * The host must be a NasHomeActivity that is also an AppCompatActivity, because mContext is cast
 * to both.
 */
package dvt.com.router.api2.dialog.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.nas.NasHomeActivity;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.nas.FileItem;

public class UpdateChooseDialogFragment extends DialogFragment implements View.OnClickListener {
    private Context mContext = null;

    public static UpdateChooseDialogFragment newInstance() {
        return new UpdateChooseDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_upload_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setOnClickListener(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // Resizing the dialog window needs the activity, which is why it runs here.
        setDialogSize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        AppTools.clearMemory();
    }

    /**
     * Each icon maps to exactly one file type; any other view id does nothing and leaves the
     * dialog open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPhoto:
                chooseFileType(FileItem.FileType.PHOTO);
                break;
            case R.id.ivAudio:
                chooseFileType(FileItem.FileType.AUDIO);
                break;
            case R.id.ivVideo:
                chooseFileType(FileItem.FileType.VIDEO);
                break;
            case R.id.ivFile:
                chooseFileType(FileItem.FileType.FILE);
                break;
        }
    }

    private void setOnClickListener(View view) {
        view.findViewById(R.id.ivPhoto).setOnClickListener(this);
        view.findViewById(R.id.ivAudio).setOnClickListener(this);
        view.findViewById(R.id.ivVideo).setOnClickListener(this);
        view.findViewById(R.id.ivFile).setOnClickListener(this);
    }

    /**
     * The window takes 70% of the screen width and 50% of its height, truncated to int: 1080 by
     * 1920 gives 756 by 960 pixels.
     */
    private void setDialogSize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((AppCompatActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = (int) (dm.widthPixels*0.7);
        int h = (int) (dm.heightPixels*0.5);
        getDialog().getWindow().setLayout(w, h);
    }

    /**
     * The activity is told the chosen type first and the dialog is dismissed afterwards, so every
     * choice both starts the upload step and closes the chooser.
     */
    private void chooseFileType(FileItem.FileType file) {
        ((NasHomeActivity)mContext).transNasUpload(file);
        dismiss();
    }
}
