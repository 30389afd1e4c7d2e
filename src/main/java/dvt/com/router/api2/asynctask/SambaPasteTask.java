/*
 * Copies or moves a list of files between folders on an SMB share on a background thread and then
 * reports completion. The params are user, password, source path and destination path, in that
 * order, and SmbTool.copyOrCutFile does the work, receiving the isCut flag given to the
 * constructor. Only the exception, or null on success, reaches the listener in onPostExecute.
 */
package dvt.com.router.api2.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.SmbTool;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;

import jcifs.smb.SmbException;

public class SambaPasteTask extends AsyncTask<String, Void, Void> {
  private final String TAG = SambaPasteTask.class.getSimpleName();
  private List<FileItem> fileItems = null;
  private boolean isCut = false;
  /**
   * Stays null when the transfer succeeds; read on the UI thread in onPostExecute.
   */
  private Exception e = null;
  private OnSambaPasteListener onSambaPasteListener = null;

  public SambaPasteTask(List<FileItem> fileItems, boolean isCut) {
    this.fileItems = fileItems;
    this.isCut = isCut;
  }

  @Override
  protected Void doInBackground(String... params) {
    String user = params[0];
    String password = params[1];
    String sourcePath = params[2];
    String purposePath = params[3];

    SmbTool smbTool = SmbTool.build();

    try {
      smbTool.copyOrCutFile(user, password, sourcePath, this.fileItems, purposePath, this.isCut);
    } catch (MalformedURLException | SmbException | UnknownHostException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
      this.e = e;
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, e.toString());
      this.e = e;
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);

    if (onSambaPasteListener != null) {
      onSambaPasteListener.onFinish(e);
    }
  }

  public interface OnSambaPasteListener {
    void onFinish(Exception e);
  }

  public void setOnSambaPasteListener(OnSambaPasteListener onSambaPasteListener) {
    this.onSambaPasteListener = onSambaPasteListener;
  }
}
