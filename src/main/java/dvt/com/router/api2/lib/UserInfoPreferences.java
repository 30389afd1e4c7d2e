/*
 * Wraps the private SharedPreferences file "LoginData" with typed getters and setters, each
 * reading or writing one key with a fixed default. Every setter opens a fresh editor and commits
 * synchronously, so the value is on disk when the call returns. Router passwords and speed history
 * are keyed by the MAC string itself and by MAC plus "h", in the same file as the fixed keys.
 * clear() wipes the whole file. clearLogout() overwrites only the user fields and also resets the
 * shared AppConfig values; agreement, first-run, default device and per-router entries stay
 * untouched.
 */
package dvt.com.router.api2.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfoPreferences {
    /**
     * Kept for the object's lifetime; the preferences are fetched again from it on every call.
     */
    private Context mContext = null;
    public final String DEFAULT_VALUES = "";

    public UserInfoPreferences(Context context) {
        mContext = context;
    }

    //get sharedPreferences
    private SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE limits the file to this app; every instance of this class shares the one
        // file.
        return mContext.getSharedPreferences("LoginData", Context.MODE_PRIVATE);
    }

    //put in sharedPreferences
    private SharedPreferences.Editor putSharedPreferences() {
        // Each call returns a new editor, and changes chained on it take effect only through the
        // commit at the end of each setter.
        return getSharedPreferences().edit();
    }

    //isAgreementRead get and put function
    public boolean getIsAgreementRead() {
        return getSharedPreferences().getBoolean("isAgreementRead", false);
    }

    public void setIsAgreementRead(boolean isAgreementRead) {
        putSharedPreferences().putBoolean("isAgreementRead", isAgreementRead).commit();
    }

    //isFirst get and put function
    public boolean getIsFirst() {
        // Defaults to true, so a key that was never written reads as a first run.
        return getSharedPreferences().getBoolean("isFirst", true);
    }

    public void setIsFirst(boolean isFirst) {
        putSharedPreferences().putBoolean("isFirst", isFirst).commit();
    }

    //get auto or not
    public boolean getAutoLogin() {
        return getSharedPreferences().getBoolean("autoLogin", false);
    }

    //put auto or not
    public void setAutoLogin(boolean auto) {
        putSharedPreferences().putBoolean("autoLogin", auto).commit();
    }

    //get default device
    public String getDefaultDevice() {
        return getSharedPreferences().getString("defaultDevice", "");
    }

    //put default device
    public void setDefaultDevice(String device) {
        putSharedPreferences().putString("defaultDevice", device).commit();
    }

    //get router pass
    public String getRouterPassword(String mac) {
        // The key is the MAC string itself; an empty string comes back when nothing was saved for
        // that MAC.
        return getSharedPreferences().getString(mac, "");
    }

    //put router pass
    public void setRouterPassword(String mac, String password) {
        putSharedPreferences().putString(mac, password).commit();
    }

    //get router speed history
    public int getRouterHistroySpeed(String mac) {
        // Key is the MAC plus "h", e.g. "aabbccddeeff" is stored under "aabbccddeeffh"; it reads 0
        // when no history exists.
        return getSharedPreferences().getInt(mac + "h", 0);
    }

    //put router speed
    public void setRouterHistroySpeed(String mac, int speed) {
        putSharedPreferences().putInt(mac + "h", speed).commit();
    }

    //get user account
    public String getUserAccount() {
        return getSharedPreferences().getString("userAccount", "");
    }

    //put user account
    public void setUserAccount(String account) {
        putSharedPreferences().putString("userAccount", account).commit();
    }

    //get user name
    public String getUserName() {
        return getSharedPreferences().getString("nickname", "");
    }

    //put user name
    public void setUserName(String name) {
        putSharedPreferences().putString("nickname", name).commit();
    }

    //get user phone
    public String getUserPhone() {
        return getSharedPreferences().getString("phone", "");
    }

    //put user phone
    public void setUserPhone(String phone) {
        String v = phone;
        // The literal text "null" is stored as an empty string, so getUserPhone never returns
        // "null".
        if (v.equals("null")) v = "";

        putSharedPreferences().putString("phone", v).commit();
    }

    //get user password
    public String getUserPassword() {
        return getSharedPreferences().getString("userPassword", "");
    }

    //put user password
    public void setUserPassword(String password) {
        putSharedPreferences().putString("userPassword", password).commit();
    }

    //get user email
    public String getUserEmail() {
        return getSharedPreferences().getString("mail", "");
    }

    //put user email
    public void setUserEmail(String email) {
        String v = email;
        if (v.equals("null")) v = "";

        putSharedPreferences().putString("mail", v).commit();
    }

    //get user country
    public String getUserCountry() {
        // Defaults to "CN" only when the key is absent; after clearLogout it returns "" because
        // that method writes an empty value rather than removing the key.
        return getSharedPreferences().getString("country", "CN");
    }

    //put user country
    public void setUserCountry(String country) {
        putSharedPreferences().putString("country", country).commit();
    }

    //get user sex
    public int getUserSex() {
        // Defaults to 1, the same value clearLogout writes back.
        return getSharedPreferences().getInt("sex", 1);
    }

    //put user sex
    public void setUserSex(int sex) {
        putSharedPreferences().putInt("sex", sex).commit();
    }

    //get user birthday
    public String getUserBirthday() {
        return getSharedPreferences().getString("birthday", "");
    }

    //put user birthday
    public void setUserBirthday(String birthday) {
        String v = birthday;
        // The literal text "null" is stored as empty, as for phone and email.
        if (v.equals("null")) v = "";

        putSharedPreferences().putString("birthday", v).commit();
    }

    //get user constellation
    public int getUserConstellation() {
        return getSharedPreferences().getInt("constellation", 0);
    }

    //put user constellation
    public void setUserConstellation(int constellation) {
        putSharedPreferences().putInt("constellation", constellation).commit();
    }

    //get user deviceList
    public String getDeviceList() {
        return getSharedPreferences().getString("deviceList", "");
    }

    //put user deviceList
    public void setDeviceList(String deviceList) {
        putSharedPreferences().putString("deviceList", deviceList).commit();
    }

    //clear all
    public void clear() {
        // Removes every key, including isFirst, the agreement flag and all per-router passwords
        // and speed history.
        putSharedPreferences().clear().commit();
    }

    //clear logout data
    public void clearLogout() {
        // Writes default values instead of removing keys, so the getters then return these written
        // values rather than their own defaults.
        putSharedPreferences()
                .putBoolean("autoLogin", false)
                .putString("userAccount", "")
                .putString("userPassword", "")
                .putString("nickname", "")
                .putString("phone", "")
                .putString("mail", "")
                .putString("country", "")
                .putInt("sex", 1)
                .putString("birthday", "")
                .putInt("constellation", 0)
                .putString("deviceList", "")
                .commit();

        // Resets the in-memory AppConfig state too, so no previous account, selected router or
        // login status remains after logout.
        AppConfig.DEVICE_LIST_ARRAY = null;
        AppConfig.NOW_MAC = "";
        AppConfig.NOW_NAME = "";
        AppConfig.NOW_USER_ACCOUNT = "";
        AppConfig.NOW_USER_PASSWORD = "";
        AppConfig.NOW_TOTAL_DEVICE = 0;
        AppConfig.NOW_MAC_NUMBER = 0;
        AppConfig.LOGIN_STATUS = Status.NOT_LOGIN;
    }
}
