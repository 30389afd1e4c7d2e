/*
 * Tells the user there is no internet connection and offers to set it up. Install dismisses the
 * dialog and opens SetupInternetViewActivity with two string extras; cancel notifies the optional
 * OnCancelListener and then dismisses.
 */
package dvt.com.router.api2.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.SetupInternetViewActivity;

/**
 * @Describe:無網路連線時的對話框 (提醒使用者安裝網路)
 * @Dependent:OnCancelListener
 * @UI:dialog_no_internet
 */
public class NoInternetDialog extends DialogFragment implements View.OnClickListener {
    private View view;
    /**
     * Optional; when null, cancel only closes the dialog.
     */
    private OnCancelListener onCancelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_no_internet, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * @Method:init
     * @Description:初始化UI
     **/
    private void init() {
        Button btn_install = (Button) view.findViewById(R.id.btn_install);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_install.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_install:
                // This path dismisses without calling the cancel listener, so the owner hears
                // nothing when the user chooses to install.
                dismiss();
                Intent intent = new Intent();
                intent.setClass(getContext(), SetupInternetViewActivity.class);
                // Both extras are passed as strings, not ints, and the target activity must read
                // them as strings.
                intent.putExtra("fragment", "1");
                intent.putExtra("fromActivity", "2");
                startActivity(intent);
                break;
            case R.id.btn_cancel:
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
                dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * Callback fired only from the cancel button, before the dialog is dismissed.
     */
    public interface OnCancelListener {
        void onCancel();
    }

}
