/*
 * Shows a single-choice wheel picker and reports the chosen index. The title, the option list and
 * the starting index are all read from AppConfig static fields in onViewCreated, so the caller
 * must set those before showing the dialog. The picked field follows the wheel, and confirm passes
 * it to OnGetItemListener; cancel reports nothing.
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
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.lib.AppConfig;

/**
 * @Describe:客製化Picker
 * @Dependent:OnGetItemListener
 * @UI:dialog_picker_user_info
 */
public class PickerDialog extends DialogFragment implements View.OnClickListener {
    private View view;
    private NumberPickerView numberPickerView;
    private OnGetItemListener onGetItemListener = null;
    public String title;
    public String[] list;
    private Button btn_confirm;
    private Button btn_cancel;
    /**
     * Starts at AppConfig.PICKER_DEFAULT_CHOSE, so confirming without moving the wheel returns the
     * default index; for example, a default of 2 gives onGetItem(2).
     */
    private int picked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_picker_user_info, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(AppConfig.PICKER_TITLE_FOR_CHOOSE);

        btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        numberPickerView = (NumberPickerView) view.findViewById(R.id.picker);
        // The default index should fall inside PICKER_LIST_FOR_CHOOSE, since the same value is
        // both shown and returned.
        numberPickerView.setDisplayedValuesAndPickedIndex(AppConfig.PICKER_LIST_FOR_CHOOSE, AppConfig.PICKER_DEFAULT_CHOSE, false);
        picked = AppConfig.PICKER_DEFAULT_CHOSE;

        numberPickerView.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // newVal is the index into the displayed list, so position maps straight back to
                // PICKER_LIST_FOR_CHOOSE.
                picked = newVal;
            }
        });
    }

    public void setOnGetItemListener(OnGetItemListener listener) {
        onGetItemListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                if (onGetItemListener != null) {
                    // The listener runs before dismiss; with no listener set, confirm just closes
                    // the dialog.
                    onGetItemListener.onGetItem(picked);
                }
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface OnGetItemListener {
        void onGetItem(int position);
    }

}
