package dvt.com.router.api2.lib;

import com.peergine.connect.android.pgJniConnect;

import java.util.ArrayList;

import dvt.com.router.api2.asynctask.PPtunListener;

/**
 * Global state of the app, shared by all screens.
 */
public class AppConfig {
    //// Cloud account login
    public static Status LOGIN_STATUS = Status.NOT_LOGIN;
    public static String NOW_USER_ACCOUNT = "";
    public static String NOW_USER_PASSWORD = "";
    public static String APP_VERSION = "";

    //// Current router: 1 = remote through the PPtun tunnel, 2 = local HTTP to the gateway
    public static int NOW_CONNECT_TYPE = 2;
    public static String NOW_MAC = "";
    public static String NOW_NAME = "";
    public static String NOW_PASSWORD = "";
    public static int NOW_MAC_NUMBER = 0;
    public static int NOW_TOTAL_DEVICE = 0;
    public static ArrayList<DeviceItem> DEVICE_LIST_ARRAY = new ArrayList<>();

    //// P2P tunnel
    public static pgJniConnect m_Con = null;
    public static PPtunListener pptunListener = null;
    public static int pptunID = 0;

    //// Router state
    public static boolean IS_ROUTER_LOGIN = false;
    public static boolean IS_ROUTER_PASSWORD_EMPTY = false;
    public static boolean IS_CONNECT_NET = false;
    public static boolean IS_WIRELESS = false;
    public static boolean HAS_5G_WIFI = false;
    public static boolean HAS_USB_BUILT = false;

    //// Values handed to PickerDialog
    public static String[] PICKER_LIST_FOR_CHOOSE = null;
    public static String PICKER_TITLE_FOR_CHOOSE = null;
    public static int PICKER_DEFAULT_CHOSE = 0;
}
