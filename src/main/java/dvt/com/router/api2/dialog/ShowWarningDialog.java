package dvt.com.router.api2.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * @Describe: message box with a title, a message and one OK button that dismisses it
 */
public class ShowWarningDialog extends AlertDialog {

    public ShowWarningDialog(Context context, String title, String content) {
        super(context);
        setTitle(title);
        setMessage(content);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }
}
