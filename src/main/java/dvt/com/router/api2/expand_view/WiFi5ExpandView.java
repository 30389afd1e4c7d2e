package dvt.com.router.api2.expand_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The 5G Wi-Fi settings (name, password, hidden) under their header row.
 * Its child views are declared inside it in the layout. It starts collapsed (GONE).
 */
public class WiFi5ExpandView extends LinearLayout {

    public WiFi5ExpandView(Context context, AttributeSet attrs) {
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

    public boolean isExpand() {
        return getVisibility() == View.VISIBLE;
    }
}
