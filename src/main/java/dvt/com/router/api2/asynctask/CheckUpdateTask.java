/*
 * Fetches a JSON document from a fixed update server on a background thread and hands its text to
 * a listener on the UI thread. doInBackground records any failure in the exception field, and
 * onPostExecute passes both the text and that exception to the listener, which must be set before
 * the task finishes or nothing is reported. The result is an empty string when the server answers
 * with a non-200 status or the request fails.
 */
package dvt.com.router.api2.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUpdateTask extends AsyncTask <String, String, String> {
    private String TAG = CheckUpdateTask.class.getSimpleName() ;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private Exception exception = null;
    private OnFinishListener onFinishListener = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String str = "" ;
        try {
            URL url = new URL("http://dl.vendor.example:8080/SmartRouter/SmartRouter2.json");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection() ;
            // A 3 second connect limit and a 30 second read limit; exceeding either throws, so the
            // result stays empty.
            httpURLConnection.setConnectTimeout(3000) ;
            httpURLConnection.setReadTimeout(30000) ;
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect() ;

            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                str = readIt(httpURLConnection.getInputStream()) ;
                Log.d(TAG , "Result = " + str) ;
            }
        } catch (Exception e) {
            Log.e(TAG , e.toString());
            exception = e;
        }

        return str;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if(onFinishListener != null) {
            onFinishListener.onFinish(result, exception);
        }
    }

    /**
     * Appends "\n" after each line, so a non-empty result always ends with a newline and "\r\n"
     * endings become "\n"; bytes are decoded with the platform default charset.
     */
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

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }
}
