/*
 * A single no-argument callback, onConfirm, for callers to invoke.
 */
package dvt.com.router.api2.lib;

public interface OnConfirmListener {
    void onConfirm();
}
