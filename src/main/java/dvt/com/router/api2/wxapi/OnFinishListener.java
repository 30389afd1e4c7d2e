/*
 * Callback receiving a parsed JSON response, or the exception that occurred.
 */
package dvt.com.router.api2.wxapi;

import org.json.JSONObject;

public interface OnFinishListener
{
	void onFinish(JSONObject jsonObject, Exception e);
}
