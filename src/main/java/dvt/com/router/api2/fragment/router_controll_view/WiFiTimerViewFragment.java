/*
 * Shows and edits the router's WiFi timer rule. When the view is created it reads the gapRules
 * value from the gateway, decodes the first rule into on/off flags, a weekday set and a close
 * window, and binds two expandable panels to those values. Reads and writes follow one of two
 * paths chosen by AppConfig.NOW_CONNECT_TYPE. Type 1 writes request URLs through AppConfig.m_Con
 * and gets every reply in one shared listener, where pptunCount tells which request a reply
 * answers. Type 2 chains ConnectTask calls: login then read, and later set then save. Switches and
 * day labels change the fields directly, and the settings button checks them, rebuilds the rule
 * with getCommand and sends it, with a waiting dialog shown while requests run and a reply of "2"
 * taken as failure.
 */
package dvt.com.router.api2.fragment.router_controll_view;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import dvt.com.router.api2.R;
import dvt.com.router.api2.asynctask.ConnectTask;
import dvt.com.router.api2.asynctask.PPtunListener;
import dvt.com.router.api2.dialog.CustomTimePickerDialog;
import dvt.com.router.api2.dialog.ShowWaitingDialog;
import dvt.com.router.api2.expand_view.WiFiTimerSetupExpandView;
import dvt.com.router.api2.expand_view.WiFiTimerTimeSetupExpandView;
import dvt.com.router.api2.lib.AppConfig;
import dvt.com.router.api2.lib.WifiTools;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Holds the rule being edited in plain fields that both the parser and getCommand use, so a value
 * read from the router goes back unchanged unless the user alters it.
 */
public class WiFiTimerViewFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private final String TAG = WiFiTimerViewFragment.class.getSimpleName();
    private SwitchButton sw_24, sw_week, sw_setup;
    private RelativeLayout rl_week, rl_mon, rl_tue, rl_wed, rl_thu, rl_fri, rl_sat, rl_sun;
    private Button btn_confirm, btn_mon, btn_tue, btn_wed, btn_thu, btn_fri, btn_sat, btn_sun;
    private LinearLayout ll_week, ll_open_time, ll_close_time;
    private TextView tv_open_time, tv_close_time;
    private TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun;
    private WiFiTimerSetupExpandView wiFiTimerSetupExpandView;
    private WiFiTimerTimeSetupExpandView wiFiTimerTimeSetupExpandView;
    private View view = null;
    private Dialog waitingDialog;
    private String ip = null;
    private String open_time, close_time;
    private String sec_time = "0,0,0,0";
    /**
     * Whether the timer rule is enabled, from field 0 of the first rule ("1" means on), and sent
     * back as 1 or 0.
     */
    private boolean isSetup = false;
    /**
     * True when field 2 of the rule is "0", meaning there is no close window; the time panel then
     * stays collapsed and getCommand sends 0 in that field.
     */
    private boolean is24 = false;
    /**
     * Set when the top bit of the week mask is 0; when false, getCommand sends the mask 255 and
     * the day row is hidden.
     */
    private boolean isWeekOn = false;
    /**
     * One flag per day, taken from the low seven bits of the week mask, with Sunday as the lowest
     * bit and Saturday as the seventh.
     */
    private boolean isSunOn = false;
    private boolean isMonOn = false;
    private boolean isTueOn = false;
    private boolean isWedOn = false;
    private boolean isThuOn = false;
    private boolean isFriOn = false;
    private boolean isSatOn = false;
    /**
     * Close window as 24-hour hours and minutes, read from the rule or picked in the time dialog;
     * formatTime only turns them into display text.
     */
    private int start_close_hour = 0;
    private int start_close_min = 0;
    private int end_close_hour = 0;
    private int end_close_min = 0;
    /**
     * Tells the type-1 listener which request the next reply answers: 0 for the first read, 1 for
     * a set, 2 for the save that follows a set.
     */
    private int pptunCount = 0;
    /**
     * Every rule after the first, each with a leading ";", appended unchanged to the command so
     * that only the first rule is edited.
     */
    private String otherRules = "";

    public WiFiTimerViewFragment() {
    }

    public static WiFiTimerViewFragment newInstance() {
        WiFiTimerViewFragment fragment = new WiFiTimerViewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_timer_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads through this field, so it must be stored before init runs.
        this.view = view;
        // Gateway address used as the host of every ConnectTask request.
        ip = WifiTools.build(getActivity()).getGatewayIP();
        init();
        wiFiTimerTimeSetupExpandView = (WiFiTimerTimeSetupExpandView) view.findViewById(R.id.wiFiTimerTimeSetupExpandView);
        wiFiTimerSetupExpandView = (WiFiTimerSetupExpandView) view.findViewById(R.id.wiFiTimerSetupExpandView);
        // The dialog stays open until a reply handler dismisses it.
        showWaittingDialog();
        // Type 1 registers the listener before writing, so the reply to this read reaches it while
        // pptunCount is still 0. Type 2 must log in first and reads only after the login answers
        // "0".
        if (AppConfig.NOW_CONNECT_TYPE == 1) {
            getPPtunListener();
            // Same gapRules query that getTimerInfo sends, written as a full URL; its reply comes
            // back as event 4.
            AppConfig.m_Con.Write(AppConfig.pptunID, ("http://gateway.example/goform/" + "get.jcg?getType=1&nvramType=rt2860&names=gapRules").getBytes(), 1);
        } else if(AppConfig.NOW_CONNECT_TYPE == 2) {
            loginRouter();
        }
    }

    /**
     * Registers one listener on the shared AppConfig.pptunListener. Only event 4 is acted on;
     * events 0 and 1 are ignored.
     */
    private void getPPtunListener() {
        AppConfig.pptunListener.setOnResultReceiveListener(new PPtunListener.OnResultReceiveListener() {
            @Override
            public void onReceive(int event, String result) {
                switch (event) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 4:
                        // Case 0 decodes the first read. Case 1 sends the save after a set unless
                        // the reply is "2". Case 2 reports the outcome of that save.
                        switch (pptunCount) {
                            case 0:
                                dismissWaittingDialog();
                                setTimerInfo(result);
                                pptunCount=1;
                                break;
                            case 1:
                                if(!result.equals("2")){
                                    // The same save-and-restart command that sendSave sends on the
                                    // type-2 path; the count moves to 2 so the reply to it is
                                    // reported in case 2.
                                    AppConfig.m_Con.Write(AppConfig.pptunID, ("http://gateway.example/goform/" + "cmd.jcg?cmd=save;restartWirelessGap&nvramType=rt2860").getBytes(), 1);
                                    pptunCount=2;
                                }else{
                                    dismissWaittingDialog();
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2:
                                dismissWaittingDialog();
                                if(!result.replaceAll("\n","").equals("2")){
                                    Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                }
                                // Back to 1, so a later press of the settings button goes through
                                // the same set-then-save chain.
                                pptunCount=1;
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Does nothing when no dialog exists yet or when it is already closed.
     */
    private void dismissWaittingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Closes any dialog still showing before the reference is replaced, so an earlier one is not
     * left on screen without a handle. Cancel is turned off, so the dialog goes away only through
     * dismissWaittingDialog.
     */
    private void showWaittingDialog() {
        dismissWaittingDialog();
        waitingDialog = new ShowWaitingDialog(getContext());
        waitingDialog.setCancelable(false);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    /**
     * First type-2 step: logs in as admin with the stored password, URL-encoded so characters such
     * as & or spaces do not break the query. A reply of "0" moves on to getTimerInfo and "2"
     * closes the dialog; an exception closes it and shows the failure toast.
     */
    private void loginRouter() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                // A reply that arrives after the fragment is detached is dropped, because
                // getString and getContext need an attached activity.
                if (getActivity() == null) return;
                if (e == null) {
                    String login_result = result.replaceAll("\n", "");
                    if (login_result.equals("0")) {
                        getTimerInfo();
                    } else if (login_result.equals("2")) {
                        dismissWaittingDialog();
                    }
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(new String[]{ip, "login.jcg?Login=admin&Password=".concat(Uri.encode(AppConfig.NOW_PASSWORD))});
    }

    /**
     * Requests the gapRules value after login. The dialog is closed before decoding, and
     * setTimerInfo gets the raw reply.
     */
    private void getTimerInfo() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {
            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                dismissWaittingDialog();
                if (e == null) {
                    setTimerInfo(result);
                } else {
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(new String[]{ip, "get.jcg?getType=1&nvramType=rt2860&names=gapRules"});
    }

    /**
     * Decodes a reply such as gapRules=1,34,1,8,30,17,0,0,0,0,0;... into the fields. After
     * newlines and the "gapRules=" prefix are removed, rules are split on ";" and only the first
     * is decoded. Its comma fields are [0] enabled, [1] week mask, [2] 0 for all day, [3],[4] the
     * start of the close window, and either [5],[6] or [9],[10] its end.
     */
    private void setTimerInfo(String result) {
        String reply = result.replaceAll("\n", "");
        // A reply of "2" skips decoding, yet the views are still bound below using the field
        // defaults.
        if (!reply.equals("2")) {
            reply = reply.replaceAll("gapRules=", "");
            // An empty value means no rule is stored, and it is handled as disabled and all day.
            if(!reply.equals("")){
                String timerValue[] = reply.split(";");
                // A first rule of just "0" also means disabled and all day, with nothing else to
                // read.
                if (timerValue.length == 0 || timerValue[0].equals("0")) {
                    if(timerValue[0].equals("0")){
                        isSetup=false;
                        is24 = true;
                    }
                } else {
                    String timerSetting[] = timerValue[0].split(",");
                    if (timerSetting[0].equals("1")) {
                        isSetup = true;
                    }
                    // Field 1 is a decimal mask, and padding its binary form to 8 digits keeps
                    // each day at a fixed position. Example: 34 gives "100010", padded to
                    // "00100010", so Friday and Monday are on and the leading 0 turns the week
                    // schedule on.
                    String weekBinary = Integer.toBinaryString(Integer.parseInt(timerSetting[1]));
                    for (int i = 0, j = 8 - weekBinary.length(); i < j; i++)
                        weekBinary = "0" + weekBinary;
                    Log.d(TAG, "weekBinary=" + weekBinary);
                    setInitWeek(weekBinary);
                    if (timerSetting[2].equals("0"))
                        is24 = true;
                    // Later rules are kept as they are for getCommand to append.
                    if(timerValue.length>1){
                        for(int i=1;i<timerValue.length;i++){
                            otherRules=otherRules.concat(";").concat(timerValue[i]);
                        }
                    }
                    open_time = formatTime(Integer.parseInt(timerSetting[3]), Integer.parseInt(timerSetting[4]));
                    start_close_hour = Integer.parseInt(timerSetting[3]);
                    start_close_min = Integer.parseInt(timerSetting[4]);
                    // A window that crosses midnight is stored with four zeros after the start and
                    // its end in [9],[10]; a same-day window has its end in [5],[6]. Example:
                    // 22,0,0,0,0,0,6,30 gives an end of 06:30. When [9],[10] are both 0, the end
                    // is read from [5],[6], which gives 00:00 for such a window as well.
                    if (timerSetting[5].equals("0") && timerSetting[6].equals("0") && timerSetting[7].equals("0") && timerSetting[8].equals("0")
                            && !(timerSetting[9].equals("0") && timerSetting[10].equals("0"))) {
                        end_close_hour = Integer.parseInt(timerSetting[9]);
                        end_close_min = Integer.parseInt(timerSetting[10]);
                        close_time = formatTime(Integer.parseInt(timerSetting[9]), Integer.parseInt(timerSetting[10]));
                    } else {
                        end_close_hour = Integer.parseInt(timerSetting[5]);
                        end_close_min = Integer.parseInt(timerSetting[6]);
                        close_time = formatTime(Integer.parseInt(timerSetting[5]), Integer.parseInt(timerSetting[6]));
                    }
                }
            }else{
                isSetup=false;
                is24 = true;
            }
        }
        // Views inside the two panels are looked up only here, after a reply has arrived, whatever
        // that reply contains.
        expandViewInit(wiFiTimerSetupExpandView, wiFiTimerTimeSetupExpandView);
        // setWeekDot reads colours through getContext, which needs the fragment attached.
        if (getActivity() != null) {
            setExpandView();
            setWeekDot();
        }
    }

    /**
     * Expects the 8-character mask from setTimerInfo. Position 0 is inverted, so 0 means the week
     * schedule is on, and positions 1 to 7 run from Saturday down to Sunday. Flags are only ever
     * set to true here, so a day that is already on stays on.
     */
    private void setInitWeek(String week) {
        if (week.substring(0, 1).equals("0"))
            isWeekOn = true;
        if (week.substring(1, 2).equals("1"))
            isSatOn = true;
        if (week.substring(2, 3).equals("1"))
            isFriOn = true;
        if (week.substring(3, 4).equals("1"))
            isThuOn = true;
        if (week.substring(4, 5).equals("1"))
            isWedOn = true;
        if (week.substring(5, 6).equals("1"))
            isTueOn = true;
        if (week.substring(6, 7).equals("1"))
            isMonOn = true;
        if (week.substring(7, 8).equals("1"))
            isSunOn = true;
    }

    /**
     * collapseView is the enable panel, holding the all-day and week switches and the day labels;
     * expandView is the time panel, holding the start and end rows. Each day label gets this
     * fragment as its click listener, handled in onClick.
     */
    private void expandViewInit(View collapseView, View expandView) {
        sw_24 = (SwitchButton) collapseView.findViewById(R.id.sw_24);
        sw_week = (SwitchButton) collapseView.findViewById(R.id.sw_week);
        tv_sun = (TextView) collapseView.findViewById(R.id.tv_sun);
        tv_mon = (TextView) collapseView.findViewById(R.id.tv_mon);
        tv_tue = (TextView) collapseView.findViewById(R.id.tv_tue);
        tv_wed = (TextView) collapseView.findViewById(R.id.tv_wed);
        tv_thu = (TextView) collapseView.findViewById(R.id.tv_thu);
        tv_fri = (TextView) collapseView.findViewById(R.id.tv_fri);
        tv_sat = (TextView) collapseView.findViewById(R.id.tv_sat);
        ll_week = (LinearLayout) collapseView.findViewById(R.id.ll_week);
        rl_week = (RelativeLayout) collapseView.findViewById(R.id.rl_week);
        tv_open_time = (TextView) expandView.findViewById(R.id.tv_open_time);
        tv_close_time = (TextView) expandView.findViewById(R.id.tv_close_time);
        ll_open_time = (LinearLayout) expandView.findViewById(R.id.ll_open_time);
        ll_close_time = (LinearLayout) expandView.findViewById(R.id.ll_close_time);
        tv_sun.setOnClickListener(this);
        tv_mon.setOnClickListener(this);
        tv_tue.setOnClickListener(this);
        tv_wed.setOnClickListener(this);
        tv_thu.setOnClickListener(this);
        tv_fri.setOnClickListener(this);
        tv_sat.setOnClickListener(this);
    }

    /**
     * Sets the header texts and hooks up the back and settings buttons. sw_setup sits in the
     * fragment's own layout, so unlike the panel views it is bound before any reply.
     */
    private void init() {
        ((TextView) view.findViewById(R.id.tvExplain)).setText(getString(R.string.ABT_wifi_timer));
        ((TextView) view.findViewById(R.id.tv_second_title)).setText(getString(R.string.RCV_wifi_timer_list));
        ((ImageView) view.findViewById(R.id.ibnActionBarArrowLeft)).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.ibnActionBarSettings)).setOnClickListener(this);
        sw_setup = (SwitchButton) view.findViewById(R.id.sw_setup);
    }

    private void setExpandView() {
        // States are set before the listeners are attached, so these changes made in code do not
        // reach onCheckedChanged and run its expand or collapse a second time.
        sw_setup.setChecked(isSetup);
        sw_24.setChecked(is24);
        sw_week.setChecked(isWeekOn);
        sw_setup.setOnCheckedChangeListener(this);
        sw_24.setOnCheckedChangeListener(this);
        sw_week.setOnCheckedChangeListener(this);
        ll_open_time.setOnClickListener(this);
        ll_close_time.setOnClickListener(this);
        rl_week.setOnClickListener(this);
        // With week scheduling off, the day row is hidden but keeps its space, and its container
        // stops taking clicks.
        if (!isWeekOn)
            ll_week.setVisibility(View.INVISIBLE);
        if (!isWeekOn)
            rl_week.setClickable(false);
        // The time panel opens only when the rule has a close window; the enable panel then gets
        // layout weight 4, the same weight onCheckedChanged uses when sw_24 is turned off.
        if (isSetup) {
            wiFiTimerSetupExpandView.expand();
        }
        if (!is24) {
            wiFiTimerTimeSetupExpandView.expand();
            wiFiTimerSetupExpandView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4));
        }
        // open_time and close_time stay null when no window was decoded, which leaves the rows
        // blank; checkClickable treats blank rows as not set.
        tv_open_time.setText(open_time);
        tv_close_time.setText(close_time);
    }

    /**
     * Redraws all seven day labels from their flags. A chosen day gets the solid circle with the
     * background colour as text; an unchosen one gets the hollow circle with the main text colour.
     */
    private void setWeekDot() {
        if (isSunOn) {
            tv_sun.setBackgroundResource(R.drawable.week_circle_solid);
            tv_sun.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainBackground));
        } else {
            tv_sun.setBackgroundResource(R.drawable.week_circle_hollow);
            tv_sun.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainText));
        }
        if (isMonOn) {
            tv_mon.setBackgroundResource(R.drawable.week_circle_solid);
            tv_mon.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainBackground));
        } else {
            tv_mon.setBackgroundResource(R.drawable.week_circle_hollow);
            tv_mon.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainText));
        }
        if (isTueOn) {
            tv_tue.setBackgroundResource(R.drawable.week_circle_solid);
            tv_tue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainBackground));
        } else {
            tv_tue.setBackgroundResource(R.drawable.week_circle_hollow);
            tv_tue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainText));
        }
        if (isWedOn) {
            tv_wed.setBackgroundResource(R.drawable.week_circle_solid);
            tv_wed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainBackground));
        } else {
            tv_wed.setBackgroundResource(R.drawable.week_circle_hollow);
            tv_wed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainText));
        }
        if (isThuOn) {
            tv_thu.setBackgroundResource(R.drawable.week_circle_solid);
            tv_thu.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainBackground));
        } else {
            tv_thu.setBackgroundResource(R.drawable.week_circle_hollow);
            tv_thu.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainText));
        }
        if (isFriOn) {
            tv_fri.setBackgroundResource(R.drawable.week_circle_solid);
            tv_fri.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainBackground));
        } else {
            tv_fri.setBackgroundResource(R.drawable.week_circle_hollow);
            tv_fri.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainText));
        }
        if (isSatOn) {
            tv_sat.setBackgroundResource(R.drawable.week_circle_solid);
            tv_sat.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainBackground));
        } else {
            tv_sat.setBackgroundResource(R.drawable.week_circle_hollow);
            tv_sat.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMainText));
        }
    }

    /**
     * Builds the set request for the first rule from the current fields, in the same field order
     * setTimerInfo reads, then appends otherRules. Example: enabled, week on with Monday and
     * Friday, closed from 08:30 to 17:00 gives gapRules=1,34,1,8,30,17,0,0,0,0,0.
     */
    private String getCommand() {
        String command = "set.jcg?nvramType=rt2860&gapRules=";
        if (isSetup) {
            command = command.concat("1").concat(",");
        } else {
            command = command.concat("0").concat(",");
        }
        if (isWeekOn) {
            // The leading 0 marks the week schedule as on, and the days follow from Saturday to
            // Sunday, the reverse of how setInitWeek reads them. Monday and Friday give 00100010,
            // which is 34.
            String binaryStr = "0";
            if (isSatOn) {
                binaryStr = binaryStr.concat("1");
            } else {
                binaryStr = binaryStr.concat("0");
            }
            if (isFriOn) {
                binaryStr = binaryStr.concat("1");
            } else {
                binaryStr = binaryStr.concat("0");
            }
            if (isThuOn) {
                binaryStr = binaryStr.concat("1");
            } else {
                binaryStr = binaryStr.concat("0");
            }
            if (isWedOn) {
                binaryStr = binaryStr.concat("1");
            } else {
                binaryStr = binaryStr.concat("0");
            }
            if (isTueOn) {
                binaryStr = binaryStr.concat("1");
            } else {
                binaryStr = binaryStr.concat("0");
            }
            if (isMonOn) {
                binaryStr = binaryStr.concat("1");
            } else {
                binaryStr = binaryStr.concat("0");
            }
            if (isSunOn) {
                binaryStr = binaryStr.concat("1");
            } else {
                binaryStr = binaryStr.concat("0");
            }
            command = command.concat(Integer.valueOf(binaryStr, 2).toString()).concat(",");
        } else {
            // 255 has all eight bits set, which setInitWeek reads back as week schedule off with
            // every day on.
            command = command.concat("255").concat(",");
        }
        if (is24) {
            command = command.concat("0").concat(",");
        } else {
            command = command.concat("1").concat(",");
        }
        // A window that does not cross midnight (start at or before end) puts the end in [5],[6]
        // followed by four zeros; otherwise the four zeros come first and the end goes to
        // [9],[10]. Example: 22:00 to 06:30 gives 22,0,0,0,0,0,6,30. Equal hours with a larger
        // start minute, such as 08:45 to 08:15, count as crossing midnight.
        if (start_close_hour <= end_close_hour && !(start_close_hour == end_close_hour && start_close_min > end_close_min)) {
            command = command.concat(String.valueOf(start_close_hour)).concat(",").concat(String.valueOf(start_close_min)).concat(",");
            command = command.concat(String.valueOf(end_close_hour)).concat(",").concat(String.valueOf(end_close_min)).concat(",").concat("0,0,0,0").concat(otherRules);
        } else {
            command = command.concat(String.valueOf(start_close_hour)).concat(",").concat(String.valueOf(start_close_min)).concat(",");
            command = command.concat(String.valueOf(0)).concat(",").concat(String.valueOf(0)).concat(",").concat(String.valueOf(0)).concat(",").concat(String.valueOf(0)).concat(",");
            command = command.concat(String.valueOf(end_close_hour)).concat(",").concat(String.valueOf(end_close_min)).concat(otherRules);
        }
        return command;
    }

    /**
     * First type-2 save step: sends the rule from getCommand and, unless the reply is "2", chains
     * to sendSave, with the dialog kept open across both requests. Every kind of error ends with
     * the dialog closed and the failure toast; only the generic case also cancels the task.
     */
    private void sendTimer() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                if (e == null) {
                    if(!result.replaceAll("\n","").equals("2")){
                        sendSave();
                    }else{
                        dismissWaittingDialog();
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof ConnectException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (e instanceof SocketTimeoutException) {
                    dismissWaittingDialog();
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    dismissWaittingDialog();
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(new String[]{ip, getCommand()});
    }

    /**
     * Second step: asks the router to save and restart the WiFi schedule, then reports success
     * unless the reply is "2".
     */
    private void sendSave() {
        final ConnectTask task = new ConnectTask();
        task.setOnFinishListener(new ConnectTask.OnFinishListener() {

            @Override
            public void onFinish(String result, Exception e) {
                if (getActivity() == null) return;
                dismissWaittingDialog();
                if (e == null) {
                    if(!result.replaceAll("\n","").equals("2")){
                        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                } else if (e instanceof ConnectException) {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else if (e instanceof SocketTimeoutException) {
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    task.cancel(true);
                    Toast.makeText(getContext(), getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(new String[]{ip, "cmd.jcg?cmd=save;restartWirelessGap&nvramType=rt2860"});
    }

    private boolean checkTimeSet() {
        boolean result = false;
        int start = start_close_hour * 100 + start_close_min;
        int end = end_close_hour * 100 + end_close_min;
        if (start < end)
            result = true;
        return result;
    }

    /**
     * Check for the settings button. It returns true at once when the timer is off or set to all
     * day. Otherwise both time rows must be filled and different, compared as shown text, and with
     * week scheduling on at least one day must be chosen; each failure shows its own toast and
     * returns false.
     */
    private boolean checkClickable() {
        boolean result = false;
        if (isSetup) {
            if (!is24) {
                String open_time = tv_open_time.getText().toString();
                String close_time = tv_close_time.getText().toString();
                if (open_time.equals("") || close_time.equals("")) {
                    Toast.makeText(getContext(), getString(R.string.RCV_plz_set_time), Toast.LENGTH_SHORT).show();
                } else {
                    // Equal text means equal hour and minute, since formatTime gives each 24-hour
                    // time its own string.
                    if (open_time.equals(close_time)) {
                        Toast.makeText(getContext(), getString(R.string.RCV_plz_check_time_set), Toast.LENGTH_SHORT).show();
                    } else {
                        if (isWeekOn) {
                            if (!isSunOn && !isMonOn && !isTueOn && !isWedOn && !isThuOn && !isFriOn && !isSatOn) {
                                Toast.makeText(getContext(), getString(R.string.RCV_plz_set_week), Toast.LENGTH_SHORT).show();
                            } else {
                                result = true;
                            }
                        } else {
                            result = true;
                        }
                    }
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Each switch writes its flag straight away; nothing is sent until the settings button is
     * pressed.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sw_24:
                is24 = isChecked;
                if (isChecked) {
                    wiFiTimerTimeSetupExpandView.collapse();
                    // Weight 2 shrinks the enable panel back once the time panel is closed, and
                    // weight 4 leaves room for it when it opens.
                    wiFiTimerSetupExpandView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
                } else {
                    wiFiTimerTimeSetupExpandView.expand();
                    wiFiTimerSetupExpandView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4));
                }
                break;
            case R.id.sw_week:
                isWeekOn = isChecked;
                if (isChecked) {
                    // The day flags keep their values while the row is hidden, so turning the week
                    // schedule back on restores the earlier choice.
                    ll_week.setVisibility(View.VISIBLE);
                    rl_week.setClickable(true);
                } else {
                    ll_week.setVisibility(View.INVISIBLE);
                    rl_week.setClickable(false);
                }
                break;
            case R.id.sw_setup:
                isSetup = isChecked;
                if (isChecked) {
                    wiFiTimerSetupExpandView.expand();
                } else {
                    wiFiTimerSetupExpandView.collapse();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnActionBarArrowLeft:
                getActivity().finish();
                break;
            case R.id.ibnActionBarSettings:
                // sw_24 is bound once the router's timer is read: before that there is nothing to save.
                if (sw_24 != null && checkClickable()) {
                    showWaittingDialog();
                    if (AppConfig.NOW_CONNECT_TYPE == 1) {
                        // Resetting to 1 sends the next event-4 reply to the listener step that
                        // follows a set with the save.
                        pptunCount = 1;
                        AppConfig.m_Con.Write(AppConfig.pptunID, ("http://gateway.example/goform/" + getCommand()).getBytes(), 1);
                    } else if(AppConfig.NOW_CONNECT_TYPE == 2) {
                        sendTimer();
                    }
                    Log.e(TAG, start_close_hour + "," + start_close_min + "," + end_close_hour + "," + end_close_min);

                }
                break;
            case R.id.tv_sun:
                // Each day case flips its flag and redraws every label; the change reaches the
                // router only with the next save.
                isSunOn = !isSunOn;
                setWeekDot();
                break;
            case R.id.tv_mon:
                isMonOn = !isMonOn;
                setWeekDot();
                break;
            case R.id.tv_tue:
                isTueOn = !isTueOn;
                setWeekDot();
                break;
            case R.id.tv_wed:
                isWedOn = !isWedOn;
                setWeekDot();
                break;
            case R.id.tv_thu:
                isThuOn = !isThuOn;
                setWeekDot();
                break;
            case R.id.tv_fri:
                isFriOn = !isFriOn;
                setWeekDot();
                break;
            case R.id.tv_sat:
                isSatOn = !isSatOn;
                setWeekDot();
                break;
            case R.id.ll_open_time:
                setTime(tv_open_time, getString(R.string.RCV_wifi_timer_start_close_time));
                break;
            case R.id.ll_close_time:

                setTime(tv_close_time, getString(R.string.RCV_wifi_timer_end_close_time));
                break;
        }
    }

    /**
     * Opens the picker titled with message. The chosen time is shown in the target row and stored
     * as start or end depending on whether that row is tv_open_time, so getCommand picks it up.
     */
    private void setTime(final TextView textView, String message) {
        CustomTimePickerDialog cuTimePickerDialog = new CustomTimePickerDialog(message);
        cuTimePickerDialog.setOnTimeListener(new CustomTimePickerDialog.OnTimeListener() {
            @Override
            public void onTime(int hour, int minuts) {
                textView.setText(formatTime(hour, minuts));
                if (textView.getId() == R.id.tv_open_time) {
                    start_close_hour = hour;
                    start_close_min = minuts;
                } else {
                    end_close_hour = hour;
                    end_close_min = minuts;
                }
            }
        });
        cuTimePickerDialog.show(getFragmentManager(), "cuTimePickerDialog");
    }

    /**
     * Turns a 24-hour time into 12-hour text: AM or PM, a wide space, then a two-digit hour and
     * minute. Examples: 8:05 gives AM 08:05, 12:00 gives PM 12:00, 14:30 gives PM 02:30 and 23:15
     * gives PM 11:15. Hour 0 appears as AM 00, not 12.
     */
    private String formatTime(int hour, int minuts) {
        String print_time = "";
        if (hour < 10) {
            print_time = print_time + "AM　0" + hour + ":";
        } else if (hour < 12) {
            print_time = print_time + "AM　" + hour + ":";
        } else if (hour == 12) {
            print_time = print_time + "PM　" + hour + ":";
        } else if (hour < 22) {
            // Hours 13 to 21 become one digit after subtracting 12, so a 0 is put in front; 22 and
            // 23 already give two digits.
            print_time = print_time + "PM　0" + (hour - 12) + ":";
        } else {
            print_time = print_time + "PM　" + (hour - 12) + ":";
        }
        // Minutes below 10 get a leading 0, so 5 appears as 05.
        if (minuts < 10) {
            print_time = print_time + "0" + minuts;
        } else {
            print_time = print_time + minuts;
        }
        return print_time;
    }
}
