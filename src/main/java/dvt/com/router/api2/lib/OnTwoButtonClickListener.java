/*
 * A callback pair, one method for cancel and one for confirm.
 */
package dvt.com.router.api2.lib;

public interface OnTwoButtonClickListener {
    void onCancel();
    void onConfirm();
}
