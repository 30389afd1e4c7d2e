/*
 * Shows a fixed help text under an action bar whose only working control is the back arrow.
 * onCreate inflates the layout and init fills in the views. The activity is its own click
 * listener, and a tap on the back arrow finishes it.
 */
package dvt.com.router.api2.activity.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dvt.com.router.api2.R;

/**
 * Static help page: how to get back into a router whose admin password is lost.
 */
public class ForgetRouterPasswordViewActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_router_password_view);
        init();
    }

    private void init() {
        TextView tvExplain = (TextView) findViewById(R.id.tvExplain);
        // The text comes only from a string resource, so there is no data to load or refresh.
        tvExplain.setText(getString(R.string.ABT_forget_router_password));

        ImageView ibnActionBarArrowLeft = (ImageView) findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);
        ImageView ibnActionBarSettings = (ImageView) findViewById(R.id.ibnActionBarSettings);
        // INVISIBLE hides the icon and stops its clicks but keeps its space in the action bar.
        ibnActionBarSettings.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibnActionBarArrowLeft:
                // Finishing returns to whatever started this page, such as the tunnel router
                // password dialog.
                finish();
                break;
            default:
                break;
        }
    }
}
