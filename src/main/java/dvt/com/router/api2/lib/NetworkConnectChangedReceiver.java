/*
 * Reacts to connectivity broadcasts by checking whether Wi-Fi is connected and whether the access
 * point's BSSID differs from the one seen last. The static bssid outlives each receiver instance,
 * so repeated broadcasts for the same access point do nothing. On a new access point with a
 * non-empty SSID, the login status is reset. Then either HomeViewActivity is brought forward with
 * its flags reset, when the BSSID has the fixed prefix, or the app's connection_change broadcast
 * is sent. On disconnect the stored BSSID is cleared and the broadcast is sent.
 */
package dvt.com.router.api2.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import dvt.com.router.api2.activity.HomeViewActivity;
import dvt.com.router.api2.fragment.home_view.RouterInfoViewFragment;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private final String TAG = NetworkConnectChangedReceiver.class.getSimpleName();
    /**
     * Static, so it is shared by every receiver instance the system creates, and it is the only
     * state carried from one broadcast to the next.
     */
    private static String bssid = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Action " + intent.getAction());

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // Only a change of access point goes on; a second broadcast for the same BSSID falls
            // through with no effect.
            if (!bssid.equals(wifiInfo.getBSSID())) {
                bssid = wifiInfo.getBSSID();

                if (!wifiInfo.getSSID().equals("")) {
                    // Any move to another access point forces a fresh login.
                    AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;

                    if (isJCGRouterMac(bssid)) {
                        RouterInfoViewFragment.isEnterRouterPasswordShown = false;
                        HomeViewActivity.isFirst = true;

                        Intent acvitiyIntent = new Intent();
                        // NEW_TASK is needed because a receiver's context is not an Activity;
                        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeViewActivity instead of
                        // stacking another.
                        acvitiyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        acvitiyIntent.setClass(context, HomeViewActivity.class);
                        context.startActivity(acvitiyIntent);
                    } else {
                        sendConnectionChangeBroadcast(context);
                    }
                }
            }
        } else {
            // Cleared so that reconnecting to the same access point later counts as a change.
            bssid = "";
            sendConnectionChangeBroadcast(context);
        }
    }

    private boolean isJCGRouterMac(String mac) {
        // Colons are stripped and case is folded before the prefix test, e.g. "04:5F:A7:12:34:56"
        // becomes "045fa7123456" and matches.
        return mac.replaceAll(":", "").toLowerCase().startsWith("045fa7");
    }

    private void sendConnectionChangeBroadcast(Context context) {
        Intent intent = new Intent();

        // Custom action; only receivers registered for this exact string get it.
        intent.setAction("dvt.com.router.api2.connection_change");

        context.sendBroadcast(intent);
    }
}
