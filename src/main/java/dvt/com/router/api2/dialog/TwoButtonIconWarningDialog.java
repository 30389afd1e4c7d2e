package dvt.com.router.api2.dialog;

import android.content.Context;

/**
 * @Describe: TwoButtonWarningDialog with an icon beside the title
 */
public class TwoButtonIconWarningDialog extends TwoButtonWarningDialog {

    public TwoButtonIconWarningDialog(Context context, String title, String content, int drawableRes) {
        super(context, title, content);
        setIcon(drawableRes);
    }
}
