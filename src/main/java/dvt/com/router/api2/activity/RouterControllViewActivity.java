/*
 * Hosts one router-control screen, picked by the numeric "function" string extra of the starting
 * intent. The replace methods here only create the fragment and store it in the field. onCreate
 * then does the single commit after the switch. The USB management code instead starts
 * NasHomeActivity and closes this activity. There is no back-press override, so back uses the
 * default behaviour.
 */
package dvt.com.router.api2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.nas.NasHomeActivity;
import dvt.com.router.api2.fragment.router_controll_view.BindingUserListViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.DataFlowViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.EnhanceWiFiViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.GuestWiFiSettingViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.NetworkStatusViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.RestartRouterViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.WiFiChannelViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.WiFiSettingViewFragment;
import dvt.com.router.api2.fragment.router_controll_view.WiFiTimerViewFragment;

public class RouterControllViewActivity extends AppCompatActivity {
    /**
     * Set by exactly one replace method during onCreate. It is null when the code matches no case.
     */
    private Fragment fragment = null;

    private int function = 0;
    /**
     * Codes start at 2. The values 0, 1 and anything above 11 match no case and leave the
     * container empty.
     */
    private final int WIFI_SETTING = 2;
    private final int GUEST_WIFI_SETTING = 3;
    private final int DATA_FLOW = 4;
    private final int WIFI_TIMER = 5;
    private final int WIFI_CHANNEL = 6;
    private final int NETWORK_STATUS = 7;
    private final int ENHANCE_WIFI = 8;
    private final int RESTART_ROUTER = 9;
    private final int USB_MANAGE = 10;
    private final int USER_LIST = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_controll_view);
        // Must be a decimal string such as "8". A missing or non-numeric extra makes parseInt
        // throw NumberFormatException.
        function = Integer.parseInt(getIntent().getStringExtra("function"));
        switch (function){
            case WIFI_SETTING:
                replaceWifiSetting();
                break;
            case GUEST_WIFI_SETTING:
                replaceGuestWifiSetting();
                break;
            case DATA_FLOW:
                replaceDataFlow();
                break;
            case WIFI_TIMER:
                replaceWiFiTimer();
                break;
            case WIFI_CHANNEL:
                replaceWiFiChannel();
                break;
            case NETWORK_STATUS:
                replaceNetWorkStatus();
                break;
            case ENHANCE_WIFI:
                replaceEnhanceWiFi();
                break;
            case RESTART_ROUTER:
                replaceRestartRouter();
                break;
            case USER_LIST:
                replaceUserList();
                break;
            // Starts the NAS screen, finishes this one and returns, so the commit below never runs
            // for this code.
            case USB_MANAGE:
                startActivity(new Intent(this, NasHomeActivity.class));
                finish();
                return;
        }
        // Example: "4" sets a DataFlowViewFragment, which is committed here. "1" leaves fragment
        // null, and nothing is committed.
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, fragment).commit();
    }

    /**
     * Only assigns the field. Calling it after onCreate changes nothing on screen, because no
     * transaction is committed here.
     */
    public void replaceWifiSetting() {
        fragment = WiFiSettingViewFragment.newInstance();
    }

    public void replaceGuestWifiSetting() {
        fragment = GuestWiFiSettingViewFragment.newInstance();
    }

    public void replaceUserList() {
        fragment = BindingUserListViewFragment.newInstance();
    }

    public void replaceNetWorkStatus() {
        fragment = NetworkStatusViewFragment.newInstance();
    }

    public void replaceDataFlow() {
        fragment = DataFlowViewFragment.newInstance();
    }

    public void replaceWiFiTimer() {
        fragment = WiFiTimerViewFragment.newInstance();
    }

    public void replaceWiFiChannel() {
        fragment = WiFiChannelViewFragment.newInstance();
    }

    public void replaceEnhanceWiFi() {
        fragment = EnhanceWiFiViewFragment.newInstance();
    }

    public void replaceRestartRouter() {
        fragment = RestartRouterViewFragment.newInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        System.gc();
    }

    /**
     * The signature fits a layout's android:onClick, and the View argument is ignored. The decor
     * view's window token identifies the window whose soft keyboard is hidden.
     */
    public void hideSoftKeyboardClick(View view) {
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
