package dvt.com.router.api2.dialog;

import android.content.Context;

/**
 * @Describe: ShowWarningDialog with an icon beside the title
 */
public class ShowIconWarningDialog extends ShowWarningDialog {

    public ShowIconWarningDialog(Context context, String title, String content, int drawableRes) {
        super(context, title, content);
        setIcon(drawableRes);
    }
}
