/*
 * Receives events from the pgJniConnect native connection, turns four event codes into short
 * result strings, and forwards the event code and string to a listener. Some events also touch
 * shared state in AppConfig: the login event schedules AppConfig.m_Con.Open for AppConfig.NOW_MAC,
 * and the session event stores its id in AppConfig.pptunID. Other event codes are passed on with
 * an empty result.
 */
package dvt.com.router.api2.asynctask;

import android.os.Handler;
import android.util.Log;

import com.peergine.connect.android.pgJniConnect;

import dvt.com.router.api2.lib.AppConfig;

public class PPtunListener implements pgJniConnect.OnEventListener {
  private final String TAG = PPtunListener.class.getSimpleName();
  private int num = 0;
  private OnResultReceiveListener onResultReceiveListener = null;
  /**
   * Sleeps one second on the thread that runs it before opening the connection for the stored MAC.
   */
  private Runnable delay1s = new Runnable() {
    @Override
    public void run() {
      try {
        Thread.sleep(1000);
        AppConfig.m_Con.Open(AppConfig.NOW_MAC);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  };

  pgJniConnect m_Cnnt;

  public PPtunListener(pgJniConnect m_Cnnt) {
    this.m_Cnnt = m_Cnnt;
  }

  public void PPtunFunction(int i) {
    this.num = i;
  }

  @Override
  public void event(int iEventNew, int iSessIDNow, int iPrio) {
    String result = "";
    Log.d(TAG, iEventNew + ";" + iSessIDNow + ";" + iPrio);
    switch (iEventNew) {
      case 16:
        // 登入成功
        Log.d(TAG, "PPTUN_LOGIN");
        // new Handler() needs a Looper on the thread that calls event, and the posted Runnable
        // then sleeps on that Looper's thread.
        Handler handler = new Handler();
        handler.post(delay1s);
        result = "login";
        break;
      case 5:
        Log.d(TAG, "PPTUN_OFFLINE");
        result = "offline";
        break;
      case 4:
        // 接收 Client Request
        pgJniConnect.OutRead pstRead = m_Cnnt.new OutRead();
        AppConfig.m_Con.Read(iSessIDNow, 5000, pstRead);
        String temp = new String(pstRead.byBuf);
        Log.d(TAG, "PPTUN_RESULT=" + temp.replaceAll("\r", ";"));
        result = temp.replaceAll("\r", ";");
        break;
      case 1:
        Log.d(TAG, "PPTUN_iSessIDNow=" + iSessIDNow);
        result = String.valueOf(iSessIDNow);
        // Kept in shared config so other code can reach the current session id.
        AppConfig.pptunID = iSessIDNow;
        break;

      default:
        break;
    }
    if (onResultReceiveListener != null) {
      onResultReceiveListener.onReceive(iEventNew, result);
    }
  }

  public interface OnResultReceiveListener {
    void onReceive(int eventType, String result);
  }

  public void setOnResultReceiveListener(OnResultReceiveListener onResultReceiveListener) {
    this.onResultReceiveListener = onResultReceiveListener;
  }
}
