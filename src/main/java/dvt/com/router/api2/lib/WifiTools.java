/*
 * Reads the current Wi-Fi connection through WifiManager and derives addresses from it. Instances
 * come only from build(context), and that context is used on every call. getLocalIpAddress turns
 * WifiInfo's integer address into dotted form. getGatewayIP takes the gateway to be .1 in the same
 * last-octet range. The MAC helpers normalise the BSSID or shift it by a numeric offset.
 */
package dvt.com.router.api2.lib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiTools {
    private Context mContext = null;

    private WifiTools(Context context) {
        mContext = context;
    }

    public static WifiTools build(Context context) {
        return new WifiTools(context);
    }

    public String getLocalIpAddress() throws Exception {
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
        if (wifiMan == null) {
            throw new NullPointerException();
        }

        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();

        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    public String getGatewayIP() {
        String ip = "";

        try {
            ip = getLocalIpAddress();
            ip = ip.substring(0, ip.lastIndexOf(".") + 1).concat("1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    public String getMacAddress() throws Exception {
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
        if (wifiMan == null) {
            throw new NullPointerException();
        }

        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        // Normalised to lowercase hex with no colons, e.g. "AA:BB:CC:DD:EE:01" becomes
        // "aabbccddee01".
        return wifiInf.getBSSID().replaceAll(":", "").toLowerCase();
    }

    public String get5GMacAddress(int pos) throws Exception {
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
        if (wifiMan == null) {
            throw new NullPointerException();
        }

        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // The BSSID is read as one 48-bit number, so adding pos carries across bytes:
        // "0a:bb:cc:dd:ee:ff" plus 1 gives 0xabbccddef00.
        long orgMAC = Long.parseLong(wifiInf.getBSSID().replaceAll(":", ""), 16);
        String mac = Long.toHexString(orgMAC + pos).toLowerCase();

        // toHexString drops leading zeros, and one "0" is put back, e.g. "abbccddef00" becomes
        // "0abbccddef00".
        return "0".concat(mac);
    }

}
