/*
 * Builds a spinner-and-text dialog in code, with no layout file. It is not made non-cancellable
 * here; DeleteDeviceDialog and EnterRouterPasswordDialog2 set that after creating it.
 */
package dvt.com.router.api2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dvt.com.router.api2.R;

/**
 * @Describe: modal "please wait" box: a spinner and a short text, no buttons (callers dismiss it)
 */
public class ShowWaitingDialog extends Dialog {

    public ShowWaitingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 24 dp is converted to pixels and truncated: a density of 1.5 gives 36 px, and 2.0 gives
        // 48 px.
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getContext()));

        TextView tv_message = new TextView(getContext());
        tv_message.setText(R.string.waiting_please_wait);
        // Only left padding is set, to separate the text from the spinner.
        tv_message.setPadding(padding, 0, 0, 0);
        layout.addView(tv_message);

        setContentView(layout);
    }
}
