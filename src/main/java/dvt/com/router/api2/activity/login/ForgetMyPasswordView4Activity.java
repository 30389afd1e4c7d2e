/*
 * Final step of the password reset: it shows the account passed in the "account" intent extra
 * under the forget-password header text and hides the settings icon. It closes itself when either
 * the back arrow or the confirm button is pressed, and it sends nothing to the server.
 */
package dvt.com.router.api2.activity.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dvt.com.router.api2.R;

public class ForgetMyPasswordView4Activity extends AppCompatActivity implements View.OnClickListener {

    private Button btn_confirm;
    private TextView tv_account;
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_my_password_view_4);
        init();
    }

    private void init() {
        account = getIntent().getStringExtra("account");

        TextView tvExplain = (TextView)findViewById(R.id.tvExplain);
        tvExplain.setText(getString(R.string.ABT_forget_my_password));

        ImageView ibnActionBarArrowLeft = (ImageView)findViewById(R.id.ibnActionBarArrowLeft);
        ibnActionBarArrowLeft.setOnClickListener(this);
        ImageView ibnActionBarSettings = (ImageView)findViewById(R.id.ibnActionBarSettings);
        ibnActionBarSettings.setVisibility(View.INVISIBLE);

        tv_account = (TextView)findViewById(R.id.tv_account);
        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        tv_account.setText(account);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibnActionBarArrowLeft:
                finish();
                break;
            // Confirm does the same as back: both only finish this screen, returning to whatever
            // activity lies below it in the task.
            case R.id.btn_confirm:
                finish();
                break;
            default:
                break;
        }
    }
}
