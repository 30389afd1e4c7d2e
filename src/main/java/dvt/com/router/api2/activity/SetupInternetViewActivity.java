/*
 * Drives the internet setup flow and shows one setup step at a time in fl_fragment. onCreate reads
 * the numeric "fragment" string extra and calls the matching replace method. For the Wi-Fi connect
 * step it also reads six extras that describe the chosen network. Each replace method stores the
 * new fragment and commits a replace transaction. onBackPressed inspects that stored fragment:
 * ethernet steps back to the internet screen, Wi-Fi connect steps back to the Wi-Fi screen, and
 * any other step closes the activity.
 */
package dvt.com.router.api2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import dvt.com.router.api2.R;
import dvt.com.router.api2.fragment.setup_internet_view.SettingEthernetViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingInternetViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingWiFiConnectResultViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingWiFiConnectViewFragment;
import dvt.com.router.api2.fragment.setup_internet_view.SettingWiFiViewFragment;

public class SetupInternetViewActivity extends AppCompatActivity {
    /**
     * Step codes read from the extra. SETTING_WIFI_CONNECT_RESULT has no case in onCreate and is
     * shown only through replaceSettingWiFiConnectResult.
     */
    private static final int SETTING_INTERNET = 1;
    private static final int SETTING_ETHERNET = 2;
    private static final int SETTING_WIFI = 3;
    private static final int SETTING_WIFI_CONNECT = 4;
    private static final int SETTING_WIFI_CONNECT_RESULT = 5;
    private Fragment fragment = null;
    private int fragmentNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView. Android throws an
        // AndroidRuntimeException if a feature is requested after the content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup_internet_view);
        Intent intent=getIntent();
        // The extra must be a decimal string from 1 to 4, so that a case sets fragment before the
        // commit below. A missing or non-numeric value makes parseInt throw NumberFormatException.
        fragmentNumber = Integer.parseInt(intent.getStringExtra("fragment"));
        switch (fragmentNumber) {
            case SETTING_INTERNET:
                replaceSettingInternet();
                break;
            case SETTING_ETHERNET:
                replaceSettingEthernet();
                break;
            case SETTING_WIFI:
                replaceSettingWiFi();
                break;
            case SETTING_WIFI_CONNECT:
                // The six network details are passed straight through, and any missing extra
                // arrives as null.
                replaceSettingWiFiConnect(intent.getStringExtra("channel"), intent.getStringExtra("wifiName"), intent.getStringExtra("mac"),
                        intent.getStringExtra("auth_mode"), intent.getStringExtra("encryp_type"), intent.getStringExtra("signal"));
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    public void replaceSettingInternet() {
        fragment = SettingInternetViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    public void replaceSettingEthernet() {
        fragment = SettingEthernetViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment,fragment).commit();
    }

    public void replaceSettingWiFi() {
        fragment = SettingWiFiViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    /**
     * The arguments are forwarded unchanged, in the same order, to the fragment's factory method.
     */
    public void replaceSettingWiFiConnect(String channel, String wifiName, String mac, String authMode, String encrypType, String signal){
        fragment = SettingWiFiConnectViewFragment.newInstance(channel, wifiName, mac, authMode, encrypType, signal);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    /**
     * Public entry point for the result step, which cannot be chosen through the intent extra.
     */
    public void replaceSettingWiFiConnectResult(){
        fragment = SettingWiFiConnectResultViewFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps follow the stored fragment's type, because no transaction is added to a back
        // stack. The internet, Wi-Fi and result steps fall to the else branch and close the
        // activity.
        if (fragment != null) {
            if(fragment instanceof SettingEthernetViewFragment){
                replaceSettingInternet();
            }else if(fragment instanceof SettingWiFiConnectViewFragment){
                replaceSettingWiFi();
            }else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }
    /**
     * The signature fits a layout's android:onClick, and the View argument is ignored. The
     * keyboard is hidden using the decor view's window token, with HIDE_NOT_ALWAYS.
     */
    public void hideSoftKeyboardClick(View view) {
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
