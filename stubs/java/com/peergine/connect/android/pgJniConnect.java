/*
 * Stand-in for com.peergine.connect.android.pgJniConnect (the Peergine P2P tunnel library, native),
 * which is not served by any registry; only the members this app calls.
 *
 * Instead of a tunnel to the router through the P2P server, each Write's "http://<any host>/goform/<cmd>"
 * is sent as an HTTP GET to the router the session was opened to: the address in the system property
 * "pptun.router." + listen ID, else "pptun.router", else 127.0.0.1. The body comes back as event 4, one
 * reply per Write, in order; a router that does not answer gives event 5. Events go to the main Looper
 * thread: 16 logged in to the P2P server, 1 session open, 4 data to Read, 5 peer offline.
 */
package com.peergine.connect.android;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class pgJniConnect {
    private final Handler handler = new Handler(Looper.getMainLooper());
    // One thread, so the replies keep the order of the writes; daemon, so it never holds the VM.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pgJniConnect");
        thread.setDaemon(true);
        return thread;
    });
    // Open sessions and their unread replies.
    private final Map<Integer, Queue<byte[]>> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, String> routers = new ConcurrentHashMap<>();
    private int lastSessID = 0;
    private OnEventListener listener;

    public pgJniConnect() {
    }

    public int Initialize(int iMode, String sUser, String sPass, String sSvrAddr, String sSvrAddrBack,
                          String sRelayList, int iBufSize0, int iBufSize1, int iBufSize2, int iBufSize3,
                          int iSessTimeout, int iTryP2PTimeout, int iForwardSpeed, int iForwardUse) {
        post(16, 0, 0);
        return 0;
    }

    public void Cleanup() {
        sessions.clear();
    }

    public void SetEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public int Open(String listenID) {
        int sessID = ++lastSessID;
        sessions.put(sessID, new ConcurrentLinkedQueue<byte[]>());
        routers.put(sessID, System.getProperty("pptun.router." + listenID, System.getProperty("pptun.router", "127.0.0.1")));
        post(1, sessID, 0);
        return sessID;
    }

    public void Close(int sessID) {
        sessions.remove(sessID);
    }

    public int Write(final int sessID, byte[] data, final int prio) {
        if (!sessions.containsKey(sessID))
            return -1;
        final String url = new String(data);
        executor.execute(() -> {
            String router = routers.get(sessID);
            try {
                HttpURLConnection con = (HttpURLConnection) new URL("http://" + router
                        + url.substring(url.indexOf("/goform/"))).openConnection();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; )
                        body.write(buf, 0, n);
                }
                Queue<byte[]> queue = sessions.get(sessID);
                if (queue != null) {
                    queue.add(body.toByteArray());
                    post(4, sessID, prio);
                }
            } catch (IOException e) {
                post(5, sessID, prio);
            }
        });
        return 0;
    }

    public int Read(int sessID, int timeoutMs, OutRead out) {
        Queue<byte[]> queue = sessions.get(sessID);
        out.byBuf = queue == null ? null : queue.poll();
        return out.byBuf == null ? -1 : 0;
    }

    // Delivers an event on the main thread; a session's events stop once it is closed.
    private void post(final int event, final int sessID, final int prio) {
        handler.post(() -> {
            if (listener != null && (event == 16 || sessions.containsKey(sessID)))
                listener.event(event, sessID, prio);
        });
    }

    public class OutRead {
        public byte[] byBuf;
    }

    public interface OnEventListener {
        void event(int iEventNew, int iSessIDNow, int iPrio);
    }
}
