package dvt.com.router.api2.lib;

import android.os.Build;

import com.peergine.connect.android.pgJniConnect;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.PPtunListener;

public class AppMethod {
    //// P2P client settings (placeholders)
    private static final int PPTUN_MODE_CLIENT = 0;
    private static final String PPTUN_USER = "SmartRouterClient";
    private static final String PPTUN_PASSWORD = "YOUR_P2P_PASSWORD";
    private static final String PPTUN_SERVER = "connect.vendor.example:7781";

    /**
     * Creates the P2P tunnel instance and its listener, then starts the client.
     */
    public static void setPPtun() {
        AppConfig.m_Con = new pgJniConnect();
        AppConfig.pptunListener = new PPtunListener(AppConfig.m_Con);
        AppConfig.m_Con.SetEventListener(AppConfig.pptunListener);
        setPPtunee();
    }

    /**
     * Starts (or restarts) the P2P client on AppConfig.m_Con. When it has logged in to the P2P
     * server, PPtunListener gets event 16 and opens the tunnel to AppConfig.NOW_MAC.
     */
    public static void setPPtunee() {
        // Cleanup first, so that a second call restarts the client. Relay list empty; buffer
        // sizes, timeouts and forwarding 0 (library defaults).
        AppConfig.m_Con.Cleanup();
        AppConfig.m_Con.Initialize(PPTUN_MODE_CLIENT, PPTUN_USER, PPTUN_PASSWORD, PPTUN_SERVER, "", "",
                0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The cloud account login request (LG), with the credentials held in AppConfig.
     */
    public static String getLoginJSonString() {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("PrivateKey", "YOUR_LOGIN_PRIVATE_KEY");
            jsObj.put("ActionType", "LG");
            jsObj.put("Account", AppConfig.NOW_USER_ACCOUNT);
            jsObj.put("Password", AppConfig.NOW_USER_PASSWORD);
            jsObj.put("OS_version", Build.VERSION.RELEASE);
            jsObj.put("Phone_model", Build.MODEL);
            jsObj.put("APP_version", AppConfig.APP_VERSION);
            jsObj.put("Login_from", "SR");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsObj.toString();
    }

    /**
     * The warning for a refused account-server request about the current router (BRD, URD, GBU):
     * Message 1 an illegal MAC, 2 the given text (already bound or not bound), any other a server
     * failure.
     */
    public static int getRouterRequestWarning(int message, int boundWarning) {
        if (message == 1)
            return R.string.MV_illegal_mac;
        return message == 2 ? boundWarning : R.string.EV_server_fail;
    }

    /**
     * The warning for an account-server request that got no reply: a timeout or a refused
     * connection is a server failure, anything else no internet.
     */
    public static int getNoReplyWarning(Exception e) {
        if (e instanceof SocketTimeoutException || e instanceof ConnectException)
            return R.string.EV_server_fail;
        return R.string.EV_no_internet;
    }
}
