/*
 * Shows the signed-in user's stored profile, lets them edit it, and sends the edits to a server.
 * When the view is created, the stored profile is loaded from UserInfoPreferences into fields, and
 * init then binds the widgets and fills them from those fields. The sex, zodiac and birthday
 * pickers write straight into the fields and their labels, while the three text boxes are read
 * only when confirming. Confirm validates the input, shows a blocking waiting dialog, builds a
 * JSON request and runs ConnectServerTask. The reply callback dismisses that dialog and, on
 * success, writes the fields back to preferences; otherwise it shows a warning.
 */
package dvt.com.router.api2.fragment.manage_view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dvt.com.router.api2.R;
import dvt.com.router.api2.activity.ManageViewActivity;
import dvt.com.router.api2.asynctask.ConnectServerTask;
import dvt.com.router.api2.dialog.CustomDatePickerDialog;
import dvt.com.router.api2.dialog.PickerDialog;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.dialog.ShowWarningDialog;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.UserInfoPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view handed to onViewCreated, kept so init and the sex picker callback can look up
     * child widgets.
     */
    private View view = null;
    /**
     * Created in showWaitingDialog just before taskSend runs, and dismissed in the reply callback,
     * which depends on it being already set.
     */
    private Dialog waitingDialog;
    private AlertDialog warningDialog;
    private SharedPreferences settings;
    private EditText et_nickname, et_email, et_phone;
    private TextView tv_birthday, tv_country, tv_sex, tv_zodiac;
    private String Data = "LoginData";
    private String userAccount, userPassword;
    /**
     * Working copy of the profile; getUserInfo replaces these defaults, the pickers and text boxes
     * change them, and the request and saveLoginInfo send and save them together.
     */
    private String Nick_name = "", Phone = "", Mail = "", Country = "CN", Birthday = "";
    /**
     * Sex is a picker index where 0 shows woman and any other value shows man; Constellation is an
     * index from 0 to 11 used by getConstellation and the zodiac picker.
     */
    private int Sex, Constellation;

    public UserInfoViewFragment() {
    }

    public static UserInfoViewFragment newInstance() {
        return new UserInfoViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_info_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored because init and the picker callbacks run outside this method and need the same
        // view.
        this.view = view;
        // Must run before init, which copies these fields into the widgets; in the other order the
        // widgets would show the field defaults instead of the stored profile.
        getUserInfo();
        init();
    }

    private void init() {
        ((TextView) view.findViewById(R.id.tvExplain)).setText(getString(R.string.ABT_user_info));

        ((ImageView) view.findViewById(R.id.ibnActionBarSettings)).setVisibility(View.INVISIBLE);

        ((ImageView) view.findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);


        ((TextView) view.findViewById(R.id.tv_second_title)).setText(getString(R.string.ABT_user_info));
        ((Button) view.findViewById(R.id.btn_confirm)).setOnClickListener(this);

        et_nickname = (EditText) view.findViewById(R.id.et_nickname);
        et_nickname.setText(Nick_name);
        et_email = (EditText) view.findViewById(R.id.et_email);
        et_email.setText(Mail);
        et_phone = (EditText) view.findViewById(R.id.et_phone);

        tv_birthday = (TextView) view.findViewById(R.id.tv_birthday);
        tv_country = (TextView) view.findViewById(R.id.tv_country);
        tv_sex = (TextView) view.findViewById(R.id.tv_sex);
        tv_zodiac = (TextView) view.findViewById(R.id.tv_zodiac);

        tv_birthday.setOnClickListener(this);
        tv_country.setOnClickListener(this);
        tv_sex.setOnClickListener(this);
        tv_zodiac.setOnClickListener(this);

        // For example, a stored 1 or 2 both show the man label; only 0 shows woman.
        if (Sex == 0) {
            ((TextView) view.findViewById(R.id.tv_sex)).setText(getString(R.string.MV_woman));
        } else {
            ((TextView) view.findViewById(R.id.tv_sex)).setText(getString(R.string.MV_man));
        }
        // An index outside 0 to 11 yields an empty label, because getConstellation falls through
        // to its default case.
        tv_zodiac.setText(getConstellation(Constellation));
        et_phone.setText(Phone);
        tv_birthday.setText(Birthday);

        // If the package lookup throws NameNotFoundException, the version label keeps whatever
        // text the layout gave it.
        try {
            PackageInfo pkgInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0);
            ((TextView) view.findViewById(R.id.tv_version_name)).setText(pkgInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also loads the account and password, which getJSonString puts into the request so the server
     * can identify the user.
     */
    private void getUserInfo() {
        UserInfoPreferences info = new UserInfoPreferences(getContext());
        userAccount = info.getUserAccount();
        userPassword = info.getUserPassword();
        Nick_name = info.getUserName();
        Phone = info.getUserPhone();
        Mail = info.getUserEmail();
        Country = info.getUserCountry();
        Birthday = info.getUserBirthday();
        Sex = info.getUserSex();
        Constellation = info.getUserConstellation();
    }

    private String getJSonString() {
        // Copies the text boxes into the fields first, so that saveLoginInfo later persists
        // exactly the values that were sent.
        Phone = et_phone.getText().toString();
        Nick_name = et_nickname.getText().toString();
        Mail = et_email.getText().toString();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("PrivateKey", "YOUR_PRIVATE_KEY");
            jsonData.put("ActionType", "MUI");
            jsonData.put("Account", userAccount);
            jsonData.put("Password", userPassword);
            jsonData.put("Nick_name", Nick_name);
            jsonData.put("Phone", Phone);
            jsonData.put("Mail", Mail);
            jsonData.put("Country", Country);
            jsonData.put("Sex", Sex);
            jsonData.put("Birthday", Birthday);
            jsonData.put("Constellation", Constellation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonData.toString();
        return jsonString;
    }

    private void taskSend() {
        ConnectServerTask cst = new ConnectServerTask();

        cst.setOnReceiveListener(new ConnectServerTask.OnReceiveListener() {
            @Override
            public void onReceive(String jsonString, Exception ex) {
                // The reply can arrive after the fragment has left its activity; returning here
                // avoids getString and getContext on a detached fragment.
                if (getActivity() == null) return;
                waitingDialog.dismiss();
                if (ex == null) {
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // getBoolean throws if Status is missing or not boolean; the catch below
                        // only prints it, so the user sees no message after the dialog closes.
                        boolean status = json.getBoolean("Status");
                        if (status) {
                            // successfully modify user info
                            saveLoginInfo();
                            Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                        } else {
                            // failed to modify user info
                            int message = json.getInt("Message");
                            if (message == 0) {
                                showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                            } else if (message == 1) {
                                showWarningDialog(getString(R.string.warning), getString(R.string.EV_account_not_exist));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Timeouts and refused connections both show the server-failure text; any
                    // other exception is reported as no internet.
                    if (ex instanceof SocketTimeoutException) {
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else if (ex instanceof ConnectException) {
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_server_fail));
                    } else {
                        showWarningDialog(getString(R.string.warning), getString(R.string.EV_no_internet));
                    }
                }
            }
        });
        // The request JSON is the first argument, followed by three fixed strings passed to the
        // task unchanged.
        cst.execute(getJSonString(),
                "11312",
                "16779",
                "29166");
    }

    /**
     * Saves only the profile fields, not the account or password; it runs only when the server
     * reports success, so after a failure the stored profile is unchanged while the edited fields
     * stay in memory.
     */
    private void saveLoginInfo() {
        UserInfoPreferences info = new UserInfoPreferences(getContext());
        info.setUserName(Nick_name);
        info.setUserPhone(Phone);
        info.setUserEmail(Mail);
        info.setUserCountry(Country);
        info.setUserSex(Sex);
        info.setUserBirthday(Birthday);
        info.setUserConstellation(Constellation);
    }

    private void showWaitingDialog() {
        waitingDialog = new ShowWaitingDialog(getContext());
        // Neither back nor an outside tap closes it, so the screen stays blocked until the reply
        // callback dismisses it.
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    private void showWarningDialog(String title, String content) {
        warningDialog = new ShowWarningDialog(getContext(), title, content);
        warningDialog.show();
    }

    private void showZodiacDialog() {
        String[] s = getResources().getStringArray(R.array.constellations);

        // PickerDialog is given its list, title and default through static AppConfig fields, so
        // they must be set before show; being shared, whichever picker sets them last wins.
        AppConfig.PICKER_LIST_FOR_CHOOSE = s;
        AppConfig.PICKER_TITLE_FOR_CHOOSE = getString(R.string.MV_set_zodiac);
        AppConfig.PICKER_DEFAULT_CHOSE = Constellation;

        PickerDialog d = new PickerDialog();
        d.setOnGetItemListener(new PickerDialog.OnGetItemListener() {
            @Override
            public void onGetItem(int result) {
                // The chosen index becomes the field sent on confirm, and the label is refreshed
                // from it.
                Constellation = result;
                tv_zodiac.setText(getConstellation(result));
            }
        });
        // Uses the tag "ZodiacDialog" for the fragment manager.
        d.show(getFragmentManager(), "ZodiacDialog");
    }

    private void showSexDialog() {
        String[] sex = {getString(R.string.MV_woman), getString(R.string.MV_man)};

        AppConfig.PICKER_LIST_FOR_CHOOSE = sex;
        AppConfig.PICKER_TITLE_FOR_CHOOSE = getString(R.string.MV_set_sex);
        // The current Sex value preselects the matching entry in the two-item list, woman at 0 and
        // man at 1.
        AppConfig.PICKER_DEFAULT_CHOSE = Sex;

        PickerDialog d = new PickerDialog();
        d.setOnGetItemListener(new PickerDialog.OnGetItemListener() {
            @Override
            public void onGetItem(int result) {
                // The value is set before the label, and the label follows the same 0 means woman
                // rule as init.
                Sex = result;
                if (Sex == 0) {
                    ((TextView) view.findViewById(R.id.tv_sex)).setText(getString(R.string.MV_woman));
                } else {
                    ((TextView) view.findViewById(R.id.tv_sex)).setText(getString(R.string.MV_man));
                }
            }
        });
        d.show(getFragmentManager(), "SexDialog");
    }

    //  生日選單
    private void showBirthdayDialog() {
        Calendar c = Calendar.getInstance(); // 获取日历对象
        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH) + 1; // 获取当前月份, Java.util.Date的月份从0开始
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        // A stored value such as "1990-3-7" splits into year 1990, month 3 and day 7; a value
        // without exactly three parts keeps today's date.
        if (!Birthday.equals("")) {
            String[] s = Birthday.split("-");
            if (s.length == 3) {
                mYear = Integer.parseInt(s[0]);
                mMonth = Integer.parseInt(s[1]);
                mDay = Integer.parseInt(s[2]);
            }
        }

        // For example, the stored month 3 is passed as 2.
        CustomDatePickerDialog cuDatePickerDialog = new CustomDatePickerDialog(mYear, mMonth - 1, mDay); // the dialog counts months from 0
        cuDatePickerDialog.setOnDateListener(new CustomDatePickerDialog.OnDateListener() {
            @Override
            public void onDate(int year, int month, int day) {
                // The parts are joined with hyphens and no zero padding, for example 2000, 12, 5
                // gives "2000-12-5", the same form split above when the dialog is reopened.
                Birthday = year + "-" + month + "-" + day;
                tv_birthday.setText(Birthday);
            }
        });

        cuDatePickerDialog.show(getFragmentManager(), "cuDatePickerDialog");
    }

    /**
     * Maps index 0 to Aquarius through 11 to Capricorn, in calendar order from late January; any
     * other value returns an empty string.
     */
    private String getConstellation(int i) {
        String zac = "";
        switch (i) {
            case 0:
                zac = getString(R.string.MV_aquarius);
                break;
            case 1:
                zac = getString(R.string.MV_pisces);
                break;
            case 2:
                zac = getString(R.string.MV_aries);
                break;
            case 3:
                zac = getString(R.string.MV_taurus);
                break;
            case 4:
                zac = getString(R.string.MV_gemini);
                break;
            case 5:
                zac = getString(R.string.MV_cancer);
                break;
            case 6:
                zac = getString(R.string.MV_leo);
                break;
            case 7:
                zac = getString(R.string.MV_virgo);
                break;
            case 8:
                zac = getString(R.string.MV_libra);
                break;
            case 9:
                zac = getString(R.string.MV_scorpio);
                break;
            case 10:
                zac = getString(R.string.MV_sagittarius);
                break;
            case 11:
                zac = getString(R.string.MV_capricorn);
                break;
            default:
                break;
        }
        return zac;
    }

    private boolean checkEditText() {
        boolean phone, nickName, mail;

        // Exactly 11 characters of any kind, counted without trimming, so "12345678901" passes and
        // a 10-digit number fails.
        if (et_phone.getText().toString().length() != 11) {
            phone = false;
        } else {
            phone = true;
        }

        // Nickname length must be 2 to 12 characters inclusive; for example "ab" passes, while "a"
        // and a 13-character name fail.
        if (et_nickname.getText().toString().length() < 2 || et_nickname.getText().toString().length() > 12) {
            nickName = false;
        } else {
            nickName = true;
        }

        // Only the email is trimmed before matching, so surrounding spaces do not make it fail.
        if (Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString().trim()).matches()) {
            mail = true;
        } else {
            mail = false;
        }

        // All three checks always run, and the result is true only when every field is valid.
        return phone && nickName && mail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The waiting dialog is shown before taskSend, because the reply callback
                // dismisses it.
                if (checkEditText()) {
                    showWaitingDialog();
                    taskSend();
                } else {
                    showWarningDialog(getString(R.string.error), getString(R.string.EV_plz_check_format));
                }
                break;
            case R.id.ibnActionBarArrowLeft:
                ((ManageViewActivity)getActivity()).replaceMyAccount();
                break;
            case R.id.tv_sex:
                showSexDialog();
                break;
            case R.id.tv_birthday:
                showBirthdayDialog();
                break;
            // tv_country also has this listener, but with no case here its clicks reach the
            // default branch and do nothing.
            case R.id.tv_zodiac:
                showZodiacDialog();
                break;
            default:
                break;
        }
    }
}
