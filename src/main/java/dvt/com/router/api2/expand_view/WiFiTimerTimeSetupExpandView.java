package dvt.com.router.api2.expand_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The Wi-Fi timer open and close times, shown while "all day" is off.
 * Its child views are declared inside it in the layout. It starts collapsed (GONE).
 */
public class WiFiTimerTimeSetupExpandView extends LinearLayout {

    public WiFiTimerTimeSetupExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(View.GONE);
    }

    public void expand() {
        setVisibility(View.VISIBLE);
    }

    public void collapse() {
        setVisibility(View.GONE);
    }
}
