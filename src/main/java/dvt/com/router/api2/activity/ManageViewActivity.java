/*
 * Shows one account-management screen at a time in the fl_fragment container, chosen by the
 * numeric "manage" string extra of the starting intent. onCreate maps that number to one of the
 * replace methods. Each replace method builds its fragment, stores it in the fragment field and
 * commits a replace transaction. The stored fragment also drives onBackPressed, which walks a
 * fixed hierarchy: user info goes back to my account, the other sub-screens go back to the home
 * screen, and the home screen closes the activity.
 */
package dvt.com.router.api2.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import dvt.com.router.api2.R;
import dvt.com.router.api2.fragment.manage_view.AboutViewFragment;
import dvt.com.router.api2.fragment.manage_view.ChangePasswordViewFragment;
import dvt.com.router.api2.fragment.manage_view.ManageHomeViewFragment;
import dvt.com.router.api2.fragment.manage_view.MyAccountViewFragment;
import dvt.com.router.api2.fragment.manage_view.UserInfoViewFragment;

public class ManageViewActivity extends AppCompatActivity {
    /**
     * Currently shown fragment. It stays null when the intent asks for a screen that has no
     * fragment, and in that case back presses go to the default behaviour.
     */
    private Fragment fragment = null;

    private int manage = 0;
    /**
     * Screen codes matched against the intent extra. 3 and 4 have no constant, so those values
     * fall through the switch and nothing is shown.
     */
    private final int MANAGE_INDEX = 0;
    private final int MY_ACCOUNT = 1;
    private final int USER_INFO = 2;
    private final int CHANGE_PASSWORD = 5;
    private final int QUESTION = 6;
    private final int ABOUT = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_view);
        // The extra must be a decimal string. A missing extra (null) or text such as "abc" makes
        // Integer.parseInt throw NumberFormatException, and onCreate fails.
        manage = Integer.parseInt(getIntent().getStringExtra("manage"));
        switch (manage) {
            case MANAGE_INDEX:
                replaceManageIndex();
                break;
            case MY_ACCOUNT:
                replaceMyAccount();
                break;
            case USER_INFO:
                replaceUserInfo();
                break;
            case CHANGE_PASSWORD:
                replaceChangePassword();
                break;
            // QUESTION has no fragment yet, so fragment stays null and the commit below is
            // skipped.
            case QUESTION:
                break;
            case ABOUT:
                replaceAbout();
                break;
        }
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    /**
     * Public so code holding this activity can switch screens. Each replace call overwrites the
     * fragment field, and onBackPressed relies on that field.
     */
    public void replaceManageIndex() {
        fragment = ManageHomeViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    public void replaceMyAccount() {
        fragment = MyAccountViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    public void replaceUserInfo() {
        fragment = UserInfoViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    public void replaceChangePassword() {
        fragment = ChangePasswordViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    public void replaceAbout() {
        fragment = AboutViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation uses the type of the stored fragment rather than a fragment back stack,
        // because no transaction here calls addToBackStack.
        if (fragment != null) {
            if (fragment instanceof UserInfoViewFragment) {
                replaceMyAccount();
            } else if (fragment instanceof MyAccountViewFragment || fragment instanceof ChangePasswordViewFragment || fragment instanceof AboutViewFragment) {
                replaceManageIndex();
            } else {
                // Only ManageHomeViewFragment reaches this branch, so back on the home screen
                // closes the activity.
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The signature fits a layout's android:onClick, and the View argument is not used. The
     * keyboard is hidden through the decor view's window token, and HIDE_NOT_ALWAYS keeps it open
     * if it was shown with SHOW_FORCED.
     */
    public void hideSoftKeyboardClick(View view) {
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
