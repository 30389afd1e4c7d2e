/*
 * Shows a dialog with a title and three wheel pickers for AM/PM, hour 1 to 12 and minute 0 to 59,
 * then reports the chosen time in 24-hour form to an OnTimeListener on confirm. Each picker starts
 * at the current time and keeps its chosen label in a string field (noon, hour, min) through its
 * change listener. The confirm button converts the 12-hour label and AM/PM into an hour from 0 to
 * 23 and parses both strings before calling the listener.
 */
package dvt.com.router.api2.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import dvt.com.router.api2.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CustomTimePickerDialog extends DialogFragment implements View.OnClickListener {
    private String TAG = CustomTimePickerDialog.class.getSimpleName();

    /**
     * hour holds "1" to "12", min holds "0" to "59", noon holds "AM" or "PM"; title is only shown,
     * not returned.
     */
    private String hour, min, noon,title;
    private View view;
    private NumberPickerView picker_noon;
    private NumberPickerView picker_hour;
    private NumberPickerView picker_min;
    private OnTimeListener onTimeListener;

    /**
     * For the system, which re-creates a shown dialog (e.g. after a rotation) without its title or
     * listener.
     */
    public CustomTimePickerDialog() {
    }

    /**
     * The title is shown in the dialog's title view.
     */
    public CustomTimePickerDialog(String title) {
        this.title=title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_time_picker, container);
        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        view = v;
        init();
    }

    private void init() {
        ((TextView)view.findViewById(R.id.tv_title)).setText(title);
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_confirm)).setOnClickListener(this);

        picker_noon = view.findViewById(R.id.picker_noon);
        picker_hour = view.findViewById(R.id.picker_hour);
        picker_min = view.findViewById(R.id.picker_min);

        // Each setup also seeds its string field from the clock, so confirming without touching a
        // picker reports the current time.
        setPicker_hour();
        setPicker_noon();
        setPicker_min();
    }

    private void setPicker_noon() {
        final String[] noons = new String[]{"AM","PM"};
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY runs 0 to 23, so 0 to 11 gives index 0 ("AM") and 12 to 23 gives index 1
        // ("PM").
        int nowNoon = cal.get(Calendar.HOUR_OF_DAY) < 12 ? 0 : 1;
        noon=noons[nowNoon];
        picker_noon.setDisplayedValuesAndPickedIndex(noons, nowNoon, false);
        picker_noon.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // newVal is used as an index into noons, so the picker's values are treated as 0
                // and 1.
                noon = noons[newVal];
            }
        });
    }

    private void setPicker_min() {
        Calendar cal = Calendar.getInstance();
        int nowMin = cal.get(Calendar.MINUTE);
        min = String.valueOf(nowMin);
        ArrayList<String> stringArray = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            stringArray.add(String.valueOf(i));
        }
        // Index and label agree here (index 7 holds "7"), so the current minute doubles as the
        // picked index.
        final String[] mins = stringArray.toArray(new String[0]);//Array必須new 一個空的物件

        picker_min.setDisplayedValuesAndPickedIndex(mins, nowMin, false);
        picker_min.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                min = mins[newVal];
            }
        });
    }

    private void setPicker_hour() {
        Calendar cal = Calendar.getInstance();
        int nowHour = cal.get(Calendar.HOUR);
        // Calendar.HOUR gives 0 to 11, and 0 stands for 12 o'clock on a 12-hour face, so midnight
        // and noon both show as 12.
        if (nowHour == 0)
            nowHour = 12;
        hour = String.valueOf(nowHour);
        ArrayList<String> stringArray = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            stringArray.add(String.valueOf(i));
        }
        final String[] hours = stringArray.toArray(new String[0]);//Array必須new 一個空的物件
        Log.e(TAG,"nowHour "+hours[11]);
        // Labels start at "1", so the index is one less than the hour, for example 3 o'clock picks
        // index 2 and 12 picks index 11.
        picker_hour.setDisplayedValuesAndPickedIndex(hours, nowHour - 1, false);
        picker_hour.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                hour = hours[newVal];
            }
        });
    }

    public void setOnTimeListener(OnTimeListener onTimeListener) {
        this.onTimeListener = onTimeListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Traced: "12" AM gives 12 % 12 = 0, "12" PM gives 0 + 12 = 12, "3" PM gives 15, "3"
            // AM stays 3.
            case R.id.btn_confirm:
                // convert 12-hour clock to 0..23
                if(noon.equals("PM"))
                    hour=String.valueOf(Integer.parseInt(hour) % 12 + 12);
                else
                    hour=String.valueOf(Integer.parseInt(hour) % 12);
                // hour is overwritten with the 24-hour value before parsing; without a listener
                // the dialog still closes.
                if (onTimeListener != null)
                    onTimeListener.onTime(Integer.parseInt(hour), Integer.parseInt(min));
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Receives an hour from 0 to 23 and a minute from 0 to 59.
     */
    public interface OnTimeListener {
        void onTime(int hour, int minute);
    }
}
