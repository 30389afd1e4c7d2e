/*
 * Stand-in for com.kyleduo.switchbutton.SwitchButton (the SwitchButton widget library), which is not
 * served by any registry; only the members this app calls. The app uses it as a CompoundButton
 * (setChecked, isChecked, OnCheckedChangeListener, click listener), so it is the platform Switch.
 */
package com.kyleduo.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchButton extends Switch {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
