/*
 * Downloads a file from a URL to a fixed path on external storage while a modal dialog shows the
 * percent complete. onPreExecute builds and shows the dialog on the UI thread, doInBackground
 * streams the bytes and publishes a percentage after each read, onProgressUpdate moves the bar and
 * updates the label, and onPostExecute dismisses the dialog and calls the listener. The result
 * passed on is always null, so the only sign of failure is a non-null exception argument. The
 * Context given to the constructor must be one that can show a dialog.
 */
package dvt.com.router.api2.asynctask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import dvt.com.router.api2.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUpdateTask extends AsyncTask<String, String, String> {
    private Context context;
    private String TAG = DownloadUpdateTask.class.getSimpleName() ;
    /**
     * lenghtOfFile is -1 when the server sends no content length, which makes the computed
     * percentage negative.
     */
    private int count, lenghtOfFile, total;
    private Exception exception = null;
    private OnFinishListener onFinishListener = null;
    /**
     * Created in onPreExecute, so onProgressUpdate and onPostExecute rely on the dialog, bar and
     * label already existing.
     */
    private AlertDialog mDownload;
    private ProgressBar progressBar;
    private TextView tv_content;

    public DownloadUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDownload();
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d(TAG, "Download Start");

        try {
            URL url = new URL(params[0]);
            // This connection is used only to read the content length; the bytes themselves come
            // through a second request from url.openStream().
            URLConnection conection = url.openConnection();
            conection.connect();
            this.lenghtOfFile = conection.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            // Replaces any earlier file at this path; if the directory is missing FileOutputStream
            // throws and the exception is reported.
            OutputStream output = new FileOutputStream("/sdcard/Download/SmartRouter2.apk");
            byte data[] = new byte[1024];
            this.total = 0;

            // Example: for a 2048-byte file read in 1024-byte chunks, total becomes 1024 then 2048
            // and the published progress is 50 then 100; the float cast stops integer division
            // from rounding down to 0.
            while ((this.count = input.read(data)) != -1) {
                this.total += this.count;
                Log.d(this.TAG, this.total + "/" + this.lenghtOfFile + " = " + (int) ((float) this.total / this.lenghtOfFile * 100));
                publishProgress("" + (int) ((float) this.total / this.lenghtOfFile * 100));
                output.write(data, 0, this.count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            this.exception = e;
            Log.e("Error: ", e.toString());
        }

        return null;
    }

    /**
     * Runs on the UI thread; progress[0] is the percentage as a string, shown after the
     * EV_downloading text and followed by "%".
     */
    protected void onProgressUpdate(String... progress) {
        this.progressBar.setProgress(Integer.parseInt(progress[0]));
        this.tv_content.setText(context.getString(R.string.EV_downloading) + progress[0] + "%");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        this.mDownload.dismiss();
        if (onFinishListener != null) {
            this.onFinishListener.onFinish(result, this.exception);
        }
    }

    /**
     * Builds a dialog that back presses and outside touches cannot close, and tints the bar with
     * the tint-list API from Lollipop on and with a color filter on older versions.
     */
    private void mDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update_download, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        progressBar.setMax(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(getColor(R.color.colorMainBackground)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(getColor(R.color.colorMainBackground), PorterDuff.Mode.SRC_IN);
        }
        builder.setView(view);
        mDownload = builder.create();
        mDownload.setCanceledOnTouchOutside(false);
        mDownload.setCancelable(false);
        // A ColorDrawable made with no argument is transparent, so the window behind the custom
        // layout is not drawn.
        mDownload.getWindow().setBackgroundDrawable(new ColorDrawable());
        mDownload.show();
    }

    public interface OnFinishListener {
        void onFinish(String result, Exception e);
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Uses ContextCompat.getColor from API 23 on, and Resources.getColor on older versions.
     */
    private int getColor(int color) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return ContextCompat.getColor(this.context, color);
        }else{
            return this.context.getResources().getColor(color);
        }
    }
}
