/*
 * Three login states; the shown code only ever sets NOT_LOGIN.
 */
package dvt.com.router.api2.lib;

public enum  Status {
    NOT_LOGIN,
    LOGGING_IN,
    LOGGED_IN
}
