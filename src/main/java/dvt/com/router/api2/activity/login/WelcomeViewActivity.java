/*
 * Shows the agreement screen, keeping the agree button enabled only while the agree checkbox is
 * ticked. Pressing agree stores that the agreement was read and closes the screen, the agreement
 * button opens the full text, and Back is ignored.
 */
package dvt.com.router.api2.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import dvt.com.router.api2.R;
import dvt.com.router.api2.lib.UserInfoPreferences;

public class WelcomeViewActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String TAG = WelcomeViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_view);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the button state is read again from the checkbox after
        // returning from the agreement screen.
        init();

    }

    @Override
    public void onBackPressed() {

    }

    private void init() {

        ((CheckBox) findViewById(R.id.cb_agree)).setOnCheckedChangeListener(this);

        // Seeds the button from the checkbox's current state, because the listener fires only on
        // later changes.
        boolean isAgreed = ((CheckBox) findViewById(R.id.cb_agree)).isChecked();

        ((Button) findViewById(R.id.btn_agree)).setClickable(isAgreed);
        ((Button) findViewById(R.id.btn_agree)).setEnabled(isAgreed);

        ((Button) findViewById(R.id.btn_agree)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_agreement)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                UserInfoPreferences info = new UserInfoPreferences(this.getApplicationContext());
                // The flag is saved before finish, so the preference is set by the time the screen
                // closes.
                info.setIsAgreementRead(true);
                finish();
                break;
            case R.id.btn_agreement:
                Intent intent = new Intent();
                intent.setClass(WelcomeViewActivity.this, AgreementViewActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps clickable and enabled in step with the checkbox, so unticking locks the agree button
     * again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((Button) findViewById(R.id.btn_agree)).setClickable(isChecked);
        ((Button) findViewById(R.id.btn_agree)).setEnabled(isChecked);
    }
}
