/*
 * Holds relative request paths and tokens for router storage commands; USB_API_MANGE is a template
 * whose TT and DPN placeholders are replaced by a type constant and a folder path.
 */
package dvt.com.router.api2.lib.nas;

public class NASRouterAPI {
    public final static String USB_API_CMD_RESTART_STORAGE = "cmd.jcg?cmd=restartStorage";

    public final static String USB_API_MANGE = "usb.jcg?type=TT&&diskPart=/media/sda1&&dirPathName=DPN";
    public final static String USB_TYPE_REPLACE_KEY = "TT";
    public final static String USB_FOLDER_REPLACE_KEY = "DPN";
    public final static String USB_TYPE_DELETE = "delete";
    public final static String USB_TYPE_EDIT = "edit";
    public final static String USB_TYPE_ADD = "add";
    public final static String USB_API_EDIT_NEW_NAME = "&newName=";

}
