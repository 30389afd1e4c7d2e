/*
 * Shows a dialog that asks for a folder name and passes it to a listener only when it is non-empty
 * and not already a key of the supplied folder map. newInstance packs the title and hint into the
 * arguments. onViewCreated binds the views, and onActivityCreated then fills them and sizes the
 * window from the screen metrics, so the views must exist before the arguments are shown. The
 * caller must call setFolderMap and setOnPositiveButtonListener before the user taps OK, because
 * the OK check dereferences both without a null test.
 */
package dvt.com.router.api2.dialog.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.lib.AppTools;
import dvt.com.router.api2.lib.nas.FileItem;

import java.util.HashMap;

public class EditFolderDialogFragment extends DialogFragment implements View.OnClickListener{

    private final String TAG = EditFolderDialogFragment.class.getSimpleName();
    private static final String KEY_DIALOG_TITLE = "Key Dialog Title";
    private static final String KEY_EDIT_FOLDER_NAME = "Key Edit Folder Name";

    private Context mContext = null;
    private TextView tvTitle = null;
    private EditText etContent = null;

    private HashMap<String, FileItem> folderMap = null;
    private OnPositiveButtonListener onPositiveButtonListener = null;

    public interface OnPositiveButtonListener {
        void onPositive(String folderName);
    }

    /**
     * Title and hint go into the arguments bundle so they survive the fragment being recreated;
     * displayDialogContent reads them back under the same keys, so the fragment must be built
     * through this method.
     */
    public static EditFolderDialogFragment newInstance(String tilte, String hintName) {
        EditFolderDialogFragment dialogFragment = new EditFolderDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DIALOG_TITLE, tilte);
        bundle.putString(KEY_EDIT_FOLDER_NAME, hintName);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the dialog's title bar and makes the window background transparent, so only the
        // inflated layout's own drawing is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(R.layout.dialog_fragment_edit_folder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The context is taken once the activity exists; getDeviceScreenInfo casts it to
        // AppCompatActivity, so the host must be one.
        mContext = getActivity();
        displayDialogContent();
        setLayoutParams(getDeviceScreenInfo());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are dropped with the view hierarchy, because the fragment object can outlive
        // it; onDestroy later releases the context and the folder map.
        tvTitle = null;
        etContent =null;
        AppTools.clearMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        folderMap= null;
        AppTools.clearMemory();
    }

    @Override
    public void onClick(View v) {
        // OK closes the dialog only through checkSameFolderName, which may keep it open with a
        // toast; Cancel always dismisses.
        if (v.getId() == R.id.bnOk) {
            checkSameFolderName();
        } else if (v.getId() == R.id.bnCancel) {
            dismiss();
        }
    }

    private void initView(View view) {
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        etContent = (EditText) view.findViewById(R.id.etContent);
        view.findViewById(R.id.bnCancel).setOnClickListener(this);
        view.findViewById(R.id.bnOk).setOnClickListener(this);
    }

    private void displayDialogContent() {
        Bundle bundle = getArguments();
        String title = bundle.getString(KEY_DIALOG_TITLE);
        String hint = bundle.getString(KEY_EDIT_FOLDER_NAME);
        tvTitle.setText(title);
        // The hint only replaces the field's hint, not its text, so the field starts empty; a null
        // or empty hint keeps whatever hint the layout defines.
        if (!TextUtils.isEmpty(hint))
            etContent.setHint(hint);
    }

    /**
     * Returns {width, height} in pixels of the default display, read through the host activity's
     * window manager.
     */
    private int[] getDeviceScreenInfo() {
        int[] size = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        ((AppCompatActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        size[0] = dm.widthPixels;
        size[1] = dm.heightPixels;
        return size;
    }

    private void setLayoutParams(int[] params) {
        // The window is 60% of the screen width and 30% of its height, truncated to int: a 1080 by
        // 1920 screen gives 648 by 576 pixels.
        int w = (int) (params[0]*0.6);
        int h = (int) (params[1]*0.3);
        getDialog().getWindow().setLayout(w, h);
    }

    /**
     * Checks run in order: empty text is rejected first, then a name already present as a key in
     * folderMap, and only then is the listener called and the dialog dismissed. The match is exact
     * on the raw text with no trimming, so with keys {"Photos"} typing "Photos" shows the
     * duplicate toast while "photos" is accepted.
     */
    private void checkSameFolderName() {
        String folderName = etContent.getText().toString();
        if (TextUtils.isEmpty(folderName)) {
            Toast.makeText(mContext, R.string.toast_please_input_folder_name, Toast.LENGTH_SHORT).show();
        } else if (folderMap.containsKey(folderName)) {
            Toast.makeText(mContext, R.string.toast_same_folder_name, Toast.LENGTH_SHORT).show();
        } else {
            onPositiveButtonListener.onPositive(folderName);
            dismiss();
        }
    }

    /**
     * The map is kept by reference, so keys the caller adds to it later also count as duplicates.
     */
    public void setFolderMap(HashMap<String, FileItem> folderMap) {
        this.folderMap = folderMap;
    }

    public void setOnPositiveButtonListener(OnPositiveButtonListener onPositiveButtonListener) {
        this.onPositiveButtonListener = onPositiveButtonListener;
    }
}
