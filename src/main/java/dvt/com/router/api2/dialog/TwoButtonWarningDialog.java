/*
 * Message box whose OK and Cancel buttons report to an optional OnTwoButtonClickListener and then
 * close it. The listener is read at click time, so setOnButtonClickListener works even when it is
 * called after show().
 */
package dvt.com.router.api2.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import dvt.com.router.api2.lib.OnTwoButtonClickListener;

/**
 * @Describe: message box with confirm and cancel buttons; both dismiss it
 * @Dependent: OnTwoButtonClickListener
 */
public class TwoButtonWarningDialog extends AlertDialog {
    /**
     * Null until set; while it is null, both buttons only dismiss.
     */
    private OnTwoButtonClickListener onButtonClickListener;

    public TwoButtonWarningDialog(Context context, String title, String content) {
        super(context);
        setTitle(title);
        setMessage(content);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm reaches the listener before this dismiss call.
                if (onButtonClickListener != null)
                    onButtonClickListener.onConfirm();
                dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel keeps the same order, calling onCancel first.
                if (onButtonClickListener != null)
                    onButtonClickListener.onCancel();
                dismiss();
            }
        });
    }

    public void setOnButtonClickListener(OnTwoButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
