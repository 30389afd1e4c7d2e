package dvt.com.router.api2.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by HomeViewActivity while it is in the foreground and stopped when it pauses.
 */
public class InternetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
