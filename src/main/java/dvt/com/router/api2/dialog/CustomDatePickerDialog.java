/*
 * Shows a dialog of three number pickers for year, month and day and reports the chosen date to an
 * OnDateListener when the user confirms. The fields mYear, mMonth and mDay hold the selection, and
 * each picker's change listener writes its own field. Year or month changes go through
 * adjustMaxDay, which resizes the day picker to the month's length and lowers mDay if it no longer
 * fits. The pickers are built in init once the view exists, and the confirm button reports the
 * month one-based.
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
import android.widget.NumberPicker;

import dvt.com.router.api2.R;
import dvt.com.router.api2.lib.AppTools;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class CustomDatePickerDialog extends DialogFragment implements View.OnClickListener {
    private String TAG = CustomDatePickerDialog.class.getSimpleName();
    /**
     * Lowest year the year picker offers; the highest is the current year, read each time the year
     * picker is set up.
     */
    private static final int DEFAULT_START_YEAR = 1900;

    /**
     * Current selection, seeded by the constructor; mMonth is zero-based like Calendar.MONTH,
     * while mYear and mDay are plain calendar numbers.
     */
    private int mDay, mMonth, mYear;
    private View view;
    private NumberPicker picker_year;
    private NumberPicker picker_month;
    private NumberPicker picker_day;
    private OnDateListener onDateListener;

    /**
     * For the system, which re-creates a shown dialog (e.g. after a rotation) without its date or
     * listener.
     */
    public CustomDatePickerDialog() {
    }

    /**
     * The month must be zero-based; a caller passing a one-based month would see the picker start
     * one month late.
     */
    public CustomDatePickerDialog(int year, int month, int day) {
        mDay = day;
        mMonth = month;
        mYear = year;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.dialog_date_picker, container);
        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        view = v;
        init();
    }

    private void init() {
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_confirm)).setOnClickListener(this);
        picker_year = view.findViewById(R.id.picker_year);
        picker_month = view.findViewById(R.id.picker_month);
        picker_day = view.findViewById(R.id.picker_day);
        setNumberPickerTextColor(picker_year);
        setNumberPickerTextColor(picker_month);
        setNumberPickerTextColor(picker_day);
        // Year and month are set before the day, so the day picker's range is computed from the
        // seeded year and month.
        setPicker_year();
        setPicker_month();
        setPicker_day();
    }

    private void setNumberPickerTextColor(NumberPicker numberPicker) {
        if (numberPicker != null)
            AppTools.setNumberPickerTextColor(getContext(), numberPicker, Color.BLACK);
    }

    /*
     *年份不可以超出1900~當年
     */
    private void setPicker_year() {
        Calendar calendarNow = Calendar.getInstance();
        picker_year.setMinValue(DEFAULT_START_YEAR);
        picker_year.setMaxValue(calendarNow.get(Calendar.YEAR));
        // The year picker's range runs from DEFAULT_START_YEAR to the current year.
        picker_year.setValue(mYear);

        picker_year.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                mYear = newVal;
                adjustMaxDay();
            }
        });
    }

    private void setPicker_month() {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getShortMonths();
        // Numeric short month names are replaced by 1 to 12 in the array, but that array is never
        // shown, so the picker just displays its own values 1 to 12.
        if (months[0].startsWith("1")) {
            // locale uses numeric month names
            for (int i = 0; i < months.length; i++)
                months[i] = String.valueOf(i + 1);
            picker_month.setMinValue(1);
            picker_month.setMaxValue(12);
        } else {

            picker_month.setMinValue(1);
            picker_month.setMaxValue(12);
            picker_month.setDisplayedValues(months);
        }
        // mMonth is zero-based, the picker is one-based
        picker_month.setValue(mMonth + 1);
        //change listener
        picker_month.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                mMonth = newVal - 1;
                /*
                 *1.每月的差異性：28,29,30,31,所以會影響日期的MaxValue
                 * 需要寫月份的監聽，動態調整cal的日期上限
                 * 2.必須根據年份、月影響來改變Day的maxval
                 */
                adjustMaxDay();
            }
        });
    }

    private void setPicker_day() {
        // Runs once here so the day picker gets its range and initial value before any user
        // change.
        adjustMaxDay();
        picker_day.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                mDay = newVal;
                // Logs the month zero-based, as it is stored.
                Log.e(TAG, mYear + "," + mMonth + "," + mDay);
            }
        });
    }

    /**
     * Adjusts day to be within a valid range for a month. E.g., prevents day "February 31" by
     * changing it to "February 28" or "February 29".
     */
    private void adjustMaxDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1); // today's day would roll a shorter month into the next
        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.MONTH, mMonth);

        // getActualMaximum honours leap years: February gives 29 in a leap year and 28 otherwise,
        // so an mDay of 31 becomes 28 or 29.
        final int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (mDay > max)
            mDay = max;

        // The range is reset on every call because the previous month may have been longer or
        // shorter.
        picker_day.setMinValue(1);
        picker_day.setMaxValue(max);

        // Runs after the clamp, so the value is always within the range just set.
        picker_day.setValue(mDay);
    }

    public void setOnDateListener(OnDateListener onDateListener) {
        this.onDateListener = onDateListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // Adds one so the listener receives a one-based month; without a listener the
                // dialog still closes.
                if (onDateListener != null)
                    onDateListener.onDate(mYear, mMonth + 1, mDay);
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
     * Receives year, month from 1 to 12 and day of month.
     */
    public interface OnDateListener {
        void onDate(int year, int month, int day);
    }
}
