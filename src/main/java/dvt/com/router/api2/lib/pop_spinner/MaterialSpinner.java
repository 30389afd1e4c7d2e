package dvt.com.router.api2.lib.pop_spinner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The router picker of the home title: the jaredrummler MaterialSpinner (a TextView that opens
 * a popup list), with listeners that hand back this class.
 */
public class MaterialSpinner extends com.jaredrummler.materialspinner.MaterialSpinner {

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the user picks an item; position is the index into the items.
     */
    public interface OnItemSelectedListener<T> {
        void onItemSelected(MaterialSpinner view, int position, long id, T item);
    }

    /**
     * Called when the popup is dismissed without a pick.
     */
    public interface OnNothingSelectedListener {
        void onNothingSelected(MaterialSpinner spinner);
    }

    public <T> void setOnItemSelectedListener(final OnItemSelectedListener<T> listener) {
        super.setOnItemSelectedListener(new com.jaredrummler.materialspinner.MaterialSpinner.OnItemSelectedListener<T>() {
            @Override
            public void onItemSelected(com.jaredrummler.materialspinner.MaterialSpinner view, int position, long id, T item) {
                listener.onItemSelected(MaterialSpinner.this, position, id, item);
            }
        });
    }

    public void setOnNothingSelectedListener(final OnNothingSelectedListener listener) {
        super.setOnNothingSelectedListener(new com.jaredrummler.materialspinner.MaterialSpinner.OnNothingSelectedListener() {
            @Override
            public void onNothingSelected(com.jaredrummler.materialspinner.MaterialSpinner spinner) {
                listener.onNothingSelected(MaterialSpinner.this);
            }
        });
    }
}
