/*
 * Sends commands to a router's HTTP "goform" interface and returns the response text through a
 * listener. params[0] is the router address and params[1] the command; when a fourth parameter is
 * given, the command in params[2] runs next only if the first reply is exactly "0". With the API
 * type "delete" and a non-empty params[3], that parameter is a semicolon-separated list and the
 * command is sent once per entry. A failure from any request is kept and passed to the listener
 * along with the result.
 */
package dvt.com.router.api2.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectTask extends AsyncTask<String, Void, String> {
  private final String TAG = ConnectTask.class.getSimpleName();
  private Exception exception = null;
  private OnFinishListener onFinishListener = null;
  /**
   * Empty by default, so only a call to setAPI_TYPE("delete") before execute turns on the
   * multi-command branch.
   */
  private String API_TYPE = "";

  @Override
  protected String doInBackground(String... params) {
    String str = "";

    if (API_TYPE.equals("delete") && params.length == 4 && !params[3].equals("")) {
      // Example: params[3] "a;b" with params[1] "del?x=DPN" sends "del?x=a" then "del?x=b"; only
      // the last reply is kept and checked against "0".
      String[] multi = params[3].split(";");
      String comAPI = params[1];
      for (String com : multi) {
        String send = comAPI.replace("DPN", com);
        str = httpConnectResponse(params[0], send);
      }
      // Strips the newlines that readIt adds, so a one-line reply of "0" compares equal.
      str = str.replaceAll("\n", "");
      if (str.equals("0")) {
        str = httpConnectResponse(params[0], params[2]);
      }
    } else {
      str = httpConnectResponse(params[0], params[1]);
      // With only two or three params no follow-up command is sent.
      if (params.length == 4) {
        str = str.replaceAll("\n", "");
        if (str.equals("0")) {
          str = httpConnectResponse(params[0], params[2]);
        }
      }
    }
    return str;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    if (onFinishListener != null) {
      onFinishListener.onFinish(result, exception);
    }
  }

  private String httpConnectResponse(String ip, String cmdAPI) {
    String str = "";
    try {
      String urlLink = "http://".concat(ip.concat("/"));
      urlLink = urlLink.concat("goform/");
      urlLink = urlLink.concat(cmdAPI);
      Log.d(TAG, urlLink);
      URL url = new URL(urlLink);
      HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
      httpURLConnection.setConnectTimeout(5000);
      httpURLConnection.setReadTimeout(30000);
      httpURLConnection.setDoInput(true);
      httpURLConnection.connect();
      Log.d(TAG, "Response Code = " + httpURLConnection.getResponseCode());
      if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        str = readIt(httpURLConnection.getInputStream());
        Log.d(TAG, "Result = " + str);
      }
    } catch (MalformedURLException | IllegalStateException e) {
      this.exception = e;
      Log.e(TAG, e.toString());
    } catch (IOException e) {
      this.exception = e;
      Log.e(TAG, e.toString());
    } catch (Exception e) {
      this.exception = e;
      Log.e(TAG, e.toString());
    }
    return str;
  }

  private String readIt(InputStream stream) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    StringBuilder readData = new StringBuilder();
    String data;
    while ((data = reader.readLine()) != null) {
      readData.append(data).append("\n");
    }
    return readData.toString();
  }

  public interface OnFinishListener {
    void onFinish(String result, Exception e);
  }


  public void setAPI_TYPE(String API_TYPE) {
    this.API_TYPE = API_TYPE;
  }

  public void setOnFinishListener(OnFinishListener onFinishListener) {
    this.onFinishListener = onFinishListener;
  }


}
