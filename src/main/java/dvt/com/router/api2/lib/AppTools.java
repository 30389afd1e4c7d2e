package dvt.com.router.api2.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class AppTools {

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Sets the text colour of a NumberPicker: the EditText showing the current value and the
     * paint of the selector wheel (a private field, reached by reflection).
     */
    public static void setNumberPickerTextColor(Context context, NumberPicker numberPicker, int color) {
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(color);
            }
        }
        try {
            Field paintField = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
            paintField.setAccessible(true);
            ((Paint) paintField.get(numberPicker)).setColor(color);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        numberPicker.invalidate();
    }

    /**
     * Called after the screen has dropped its references, as a hint to free memory.
     */
    public static void clearMemory() {
        System.gc();
    }
}
