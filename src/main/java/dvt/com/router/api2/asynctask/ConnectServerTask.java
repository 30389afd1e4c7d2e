/*
 * Sends one text request over a TCP socket to a fixed host and returns everything the server
 * writes back, trying up to three ports in turn. params[0] is the request and params[1] to
 * params[3] are the ports; the loop stops after the first attempt that ends without an exception.
 * The reply and the last recorded exception reach the listener in onPostExecute.
 */
package dvt.com.router.api2.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

public class ConnectServerTask extends AsyncTask <String, Void, String> {
  private String readData = "";
  private final String TAG = ConnectServerTask.class.getSimpleName();
  private Exception exception = null;
  private OnReceiveListener onReceiveListener = null;

  @Override
  protected String doInBackground(String... params) {

    for (int i = 0; i < 3; i++) {
      // Parsed outside the try, so a non-numeric or missing port throws out of doInBackground
      // instead of being recorded as a failed attempt.
      int port = Integer.parseInt(params[1 + i]);
      // Cleared so a partial reply from a failed attempt is not mixed into the next one.
      readData = "";
      try {
        Log.d(TAG, "SOCKET START");
        Socket socket = new Socket(InetAddress.getByName("reg.vendor.example"), port);
        socket.setSoTimeout(5000);
        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
        OutputStream os = socket.getOutputStream();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        bw.write(params[0]);
        bw.flush();
        try {
          // Gives the server one second to answer before reading starts.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          Log.e(TAG, e.toString());
        }
        char[] buff = new char[2048];
        int count;
        // Reads until the server closes the stream; if no data arrives for 5 seconds a
        // SocketTimeoutException marks this attempt as failed and the loop moves on to the next
        // port.
        while ((count = br.read(buff)) > 0) {
          String temp = String.copyValueOf(buff, 0, count);
          readData += temp;
          buff = new char[2048];
        }
        Log.d(TAG, readData);
        socket.close();
        // Setting i to 3 ends the loop after a successful attempt, and clearing the exception
        // hides failures from earlier ports.
        i = 3;
        exception = null;
      } catch (Exception e) {
        exception = e;
        Log.e(TAG, e.toString());
      }
    }
    return readData;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);

    if (onReceiveListener != null) {
      onReceiveListener.onReceive(result, exception);
    }
  }

  public interface OnReceiveListener {
    void onReceive(String result, Exception e);
  }

  public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
    this.onReceiveListener = onReceiveListener;
  }

  private String getInfoBuff(char[] buff, int count) {
    char[] temp = new char[count];
    for (int i = 0; i < count; i++) {
      temp[i] = buff[i];
    }
    return new String(temp);
  }
}
