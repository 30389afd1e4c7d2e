package dvt.com.router.api2.expand_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The Wi-Fi timer options (all day, weekdays), shown while the timer is on.
 * Its child views are declared inside it in the layout. It starts collapsed (GONE).
 */
public class WiFiTimerSetupExpandView extends LinearLayout {

    public WiFiTimerSetupExpandView(Context context, AttributeSet attrs) {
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
