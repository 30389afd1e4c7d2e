/*
 * Collects a maximum upload and a maximum download value as raw text and hands them to
 * OnSetSpeedLimit. Confirm passes the two field contents; cancel passes two empty strings. The
 * listener must be set before either button is pressed, because onClick calls it with no null
 * check.
 */
package dvt.com.router.api2.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import dvt.com.router.api2.R;

/**
 * @Describe:客製化速度限制器
 * @Dependent:OnSetSpeedLimit
 * @UI:dialog_speed_limit
 */
public class SpeedLimitDialog extends DialogFragment implements View.OnClickListener {
    private View view;
    private Button cancel;
    private Button confirm;
    private EditText et_max_upload;
    private EditText et_max_download;
    private String maxUpload;
    private String maxDownload;
    private OnSetSpeedLimit onSetSpeedLimit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_speed_limit, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Overwrites the field with the view passed in, which init then searches for its buttons
        // and fields.
        this.view = view;
        init();

    }

    /**
     * @Method:init
     * @Description:初始化UI
     **/
    private void init() {
        cancel = (Button) view.findViewById(R.id.btn_cancel);
        confirm = (Button) view.findViewById(R.id.btn_confirm);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        et_max_upload = (EditText) view.findViewById(R.id.et_max_upload);
        et_max_download = (EditText) view.findViewById(R.id.et_max_download);
    }

    public void setOnSetSpeedLimit(OnSetSpeedLimit onSetSpeedLimit) {
        this.onSetSpeedLimit = onSetSpeedLimit;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                maxUpload = et_max_upload.getText().toString();
                maxDownload = et_max_download.getText().toString();
                // The text goes through unchecked; if both fields are empty the callback gets ("",
                // ""), which looks the same as a cancel.
                onSetSpeedLimit.onSetLimit(maxUpload, maxDownload);
                dismiss();
                break;
            case R.id.btn_cancel:
                onSetSpeedLimit.onSetLimit("", "");
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Receives the two limit strings exactly as typed, or two empty strings on cancel.
     */
    public interface OnSetSpeedLimit {
        void onSetLimit(String maxUpload, String maxDownload);
    }
}
