/*
 * Receives the function code a home page tap selects under connect type 1.
 */
package dvt.com.router.api2.fragment.home_view;

public interface OnCheckListener {
    void OnCheck(String function);
}
