/*
 * Runs HTTP downloads into the app's files directory as a foreground service and reports each
 * download's lifecycle to registered listeners. Commands arrive as Intents: a start creates a
 * DownloadTask under its key and submits it to a fixed pool of two worker threads, while a cancel
 * only sets that key's AtomicBoolean, which the worker checks between chunks. The tasks and
 * cancelFlags maps are shared by the main thread and the workers; an entry lives from enqueue
 * until the worker's finally block removes it, and once tasks is empty the service releases its
 * wake and Wi-Fi locks and stops itself. Leftover partial files are resumed with an HTTP Range
 * request, and one ongoing notification under a single id summarises progress.
 */
package com.galmero.player.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service de download. Mantém seu próprio ExecutorService e
 * WakeLock + WifiLock enquanto houver downloads ativos.
 *
 * Comandos via Intent Action:
 *   ACTION_START  → enfileira um download (extras: key, url, filename, title)
 *   ACTION_CANCEL → cancela um (extras: key)
 *   ACTION_CANCEL_ALL → cancela tudo
 */
public class DownloadService extends Service {

    private static final String TAG = "BrioDownloadService";

    public static final String CHANNEL_ID = "brio_downloads";
    public static final int NOTIF_ID = 12189697;

    public static final String ACTION_START = "com.galmero.player.action.START_DOWNLOAD";
    public static final String ACTION_CANCEL = "com.galmero.player.action.CANCEL_DOWNLOAD";
    public static final String ACTION_CANCEL_ALL = "com.galmero.player.action.CANCEL_ALL";

    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_FILENAME = "filename";
    public static final String EXTRA_TITLE = "title";

    /**
     * At most two downloads transfer at once; later tasks wait in the executor's queue after their
     * 'queued' event.
     */
    private static final int MAX_PARALLEL = 2;
    /**
     * Timeouts are in milliseconds: 15 s to connect and 60 s per read, so a stream stalled longer
     * than a minute fails the task with a timeout error.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;
    private static final int BUFFER_BYTES = 64 * 1024;
    /**
     * Progress events and notification updates happen at most about twice a second per download.
     */
    private static final long EMIT_THROTTLE_MS = 500;

    // Listeners (ex.: o plugin) que recebem os eventos de download.
    public interface ProgressListener {
        void onQueued(String key);
        void onStarted(String key);
        void onProgress(String key, long received, long total);
        void onComplete(String key, String filename, long size);
        void onError(String key, String message);
        void onCancelled(String key);
    }

    /**
     * Static so the plugin can register before the service instance exists; the concurrent map
     * lets workers iterate while listeners are added or removed, and holds one listener per tag.
     */
    private static final Map<String, ProgressListener> LISTENERS = new ConcurrentHashMap<>();

    public static void addListener(String tag, ProgressListener l) {
        if (tag != null && l != null) LISTENERS.put(tag, l);
    }
    public static void removeListener(String tag) {
        if (tag != null) LISTENERS.remove(tag);
    }

    /**
     * The byte counts are volatile because the worker writes them while updateSummaryNotification
     * may read them from another worker; receivedBytes is refreshed only on throttled progress
     * ticks, so it can lag the bytes on disk.
     */
    private static class DownloadTask {
        final String key;
        final String url;
        final String filename;
        final String title;
        volatile long totalBytes = 0;
        volatile long receivedBytes = 0;
        DownloadTask(String key, String url, String filename, String title) {
            this.key = key; this.url = url; this.filename = filename; this.title = title;
        }
    }

    private ExecutorService executor;
    /**
     * Both maps use the same keys; enqueue fills them together and runDownload's finally empties
     * them together.
     */
    private final Map<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>();
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private NotificationManager nm;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        executor = Executors.newFixedThreadPool(MAX_PARALLEL);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GalmeRo:Downloads");
        // Not reference counted, so a single release frees the lock however many acquire calls
        // came before; acquireLocks also skips acquiring a lock that is already held.
        wakeLock.setReferenceCounted(false);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GalmeRo:DownloadsWifi");
        wifiLock.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command first puts the service in the foreground with a placeholder notification;
        // updateSummaryNotification later replaces it under the same NOTIF_ID.
        startForegroundSafely(buildNotification(getString(android.R.string.unknownName), "Preparando downloads...", -1, false));

        if (intent == null) {
            // Service reiniciado pelo sistema sem intent
            if (tasks.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d(TAG, "onStartCommand action=" + action);

        if (ACTION_START.equals(action)) {
            String key = intent.getStringExtra(EXTRA_KEY);
            String url = intent.getStringExtra(EXTRA_URL);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            String title = intent.getStringExtra(EXTRA_TITLE);
            // An Intent missing key, url or filename is dropped with no event and no log beyond
            // the action line.
            if (key != null && url != null && filename != null) {
                enqueue(key, url, filename, title != null ? title : "Download");
            }
        } else if (ACTION_CANCEL.equals(action)) {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key != null) cancel(key);
            // Cancel only flags the task, which stays in tasks until its worker finishes, so this
            // stops the service only when nothing was active; otherwise the worker's finally block
            // stops it.
            if (tasks.isEmpty()) stopSelfIfIdle();
        } else if (ACTION_CANCEL_ALL.equals(action)) {
            cancelAll();
            // Same as a single cancel: flagged tasks are still in tasks here, so the service
            // actually stops when the last worker ends.
            stopSelfIfIdle();
        }

        // START_NOT_STICKY tells the system not to recreate the service just to restore it after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Failures are logged and swallowed, so the command is still handled even if foreground
     * promotion is refused.
     */
    private void startForegroundSafely(Notification n) {
        try {
            // ServiceCompat passes the dataSync type only on the API levels that take one.
            ServiceCompat.startForeground(this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao iniciar foreground", t);
        }
    }

    private void enqueue(String key, String url, String filename, String title) {
        // A key already in tasks is ignored, so repeating a start for an active download neither
        // restarts it nor emits another 'queued'.
        if (tasks.containsKey(key)) {
            Log.d(TAG, "enqueue: " + key + " já estava ativo");
            return;
        }
        DownloadTask t = new DownloadTask(key, url, filename, title);
        // Both entries exist before submit, so a cancel that arrives while the task waits in the
        // queue finds its flag; that worker still connects and then stops at its first chunk.
        tasks.put(key, t);
        AtomicBoolean cancelFlag = new AtomicBoolean(false);
        cancelFlags.put(key, cancelFlag);
        acquireLocks();
        emitQueued(key);
        updateSummaryNotification();
        executor.submit(() -> runDownload(t, cancelFlag));
    }

    private void runDownload(DownloadTask task, AtomicBoolean cancelFlag) {
        Log.d(TAG, "runDownload key=" + task.key + " file=" + task.filename);
        emitStarted(task.key);

        // null when the filename resolves outside the files directory; the check inside the try
        // turns that into an error event with the usual cleanup.
        File outFile = resolveOutputFile(task.filename);
        long resumedFrom = 0;
        // Bytes already on disk become the resume point: a 1,000-byte leftover sends "Range:
        // bytes=1000-".
        if (outFile != null && outFile.exists()) resumedFrom = outFile.length();

        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        long totalBytes = 0;
        long receivedTotal = resumedFrom;
        try {
            if (outFile == null) throw new RuntimeException("Nome de arquivo inválido");
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "GalmeRo-Downloader/1.0");
            if (resumedFrom > 0) {
                conn.setRequestProperty("Range", "bytes=" + resumedFrom + "-");
            }

            int code = conn.getResponseCode();
            // 206 means the server honoured the range. The total is the text after the last slash
            // of Content-Range, so "bytes 1000-4999/5000" gives 5000, while "*" or any unparsable
            // value leaves 0.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String contentRange = conn.getHeaderField("Content-Range");
                if (contentRange != null) {
                    int slash = contentRange.lastIndexOf('/');
                    if (slash != -1) {
                        try { totalBytes = Long.parseLong(contentRange.substring(slash + 1).trim()); }
                        catch (NumberFormatException ignore) { totalBytes = 0; }
                    }
                }
                // Without a usable total from Content-Range, it is the resume offset plus the body
                // length: 1000 + 4000 = 5000; an unknown body length leaves 0.
                long cl = conn.getContentLengthLong();
                if (totalBytes <= 0) totalBytes = cl > 0 ? resumedFrom + cl : 0;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A 200 answer to a ranged request carries the whole file, so the partial file is
                // deleted and counting restarts from zero.
                if (resumedFrom > 0) {
                    if (!outFile.delete()) throw new RuntimeException("Não foi possível remover parcial existente");
                    resumedFrom = 0;
                    receivedTotal = 0;
                }
                totalBytes = conn.getContentLengthLong();
                // Unknown length (reported as -1) is stored as 0, which the rest of the code
                // treats as "total unknown".
                if (totalBytes <= 0) totalBytes = 0;
            } else {
                // Any other status, such as 416 for a range starting past the end, fails the task
                // with an "HTTP <code>" message.
                throw new RuntimeException("HTTP " + code);
            }
            task.totalBytes = totalBytes;

            // The stream appends only when resuming with 206; after a 200 it writes from the start
            // of the file.
            fos = new FileOutputStream(outFile, code == HttpURLConnection.HTTP_PARTIAL);
            bis = new BufferedInputStream(conn.getInputStream());

            byte[] buffer = new byte[BUFFER_BYTES];
            int read;
            long lastEmit = 0;
            while ((read = bis.read(buffer)) != -1) {
                // The flag is checked after each read and before the write, so cancellation takes
                // effect at the next chunk; the partial file stays on disk, and a later start with
                // the same filename resumes from it.
                if (cancelFlag.get()) throw new CancelledException();
                fos.write(buffer, 0, read);
                receivedTotal += read;
                long now = System.currentTimeMillis();
                // lastEmit starts at 0, so the first chunk always emits; after that at most one
                // event per 500 ms, so the final bytes may never appear as progress and only the
                // complete event reports them.
                if (now - lastEmit > EMIT_THROTTLE_MS) {
                    emitProgress(task.key, receivedTotal, totalBytes);
                    task.receivedBytes = receivedTotal;
                    updateSummaryNotification();
                    lastEmit = now;
                }
            }
            fos.flush();
            // A known total is reported; otherwise the counted bytes, which include any resumed
            // prefix.
            long finalSize = totalBytes > 0 ? totalBytes : receivedTotal;
            Log.d(TAG, "complete key=" + task.key + " bytes=" + finalSize);
            emitComplete(task.key, task.filename, finalSize);
        } catch (CancelledException ce) {
            Log.d(TAG, "cancelled key=" + task.key);
            emitCancelled(task.key);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Log.w(TAG, "error key=" + task.key + " msg=" + msg);
            emitError(task.key, msg);
        } finally {
            closeQuietly(bis);
            closeQuietly(fos);
            if (conn != null) conn.disconnect();
            tasks.remove(task.key);
            cancelFlags.remove(task.key);
            updateSummaryNotification();
            stopSelfIfIdle();
        }
    }

    /**
     * Same containment rule as the plugin's file lookup: null for names that resolve outside
     * getFilesDir() or whose canonical path fails.
     */
    private File resolveOutputFile(String filename) {
        File dir = getFilesDir();
        File f = new File(dir, filename);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (f.getCanonicalPath().startsWith(base)) return f;
        } catch (IOException ignore) { }
        return null;
    }

    private void cancel(String key) {
        AtomicBoolean flag = cancelFlags.get(key);
        if (flag != null) flag.set(true);
    }

    /**
     * Only flags the tasks; each worker reports 'cancelled' when it next reads a chunk.
     */
    private void cancelAll() {
        for (AtomicBoolean f : cancelFlags.values()) f.set(true);
    }

    private void stopSelfIfIdle() {
        if (tasks.isEmpty()) {
            releaseLocks();
            stopSelf();
        }
    }

    private void acquireLocks() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                // The three-hour timeout makes the system drop the wake lock even if releaseLocks
                // never runs.
                wakeLock.acquire(3 * 60 * 60 * 1000L); // 3h safety
            }
        } catch (Exception e) { /* ignore */ }
        try {
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception e) { /* ignore */ }
    }
    private void releaseLocks() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception e) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception e) {}
    }

    /**
     * With no tasks it returns and leaves the last notification as it was. One task shows its own
     * bytes, e.g. 25 MB of 100 MB gives progress 25 and "25 MB / 100 MB"; several tasks show a
     * count and one task's title with an indeterminate bar.
     */
    private void updateSummaryNotification() {
        int active = tasks.size();
        if (active == 0) return;
        // pega um exemplo pra mostrar o progresso
        DownloadTask any = tasks.values().iterator().next();
        String title;
        String text;
        int progress = -1;
        boolean indeterminate = true;
        if (active == 1) {
            title = any.title;
            if (any.totalBytes > 0) {
                // The long multiply comes before the divide, so percentages stay exact for files
                // over 2 GB.
                progress = (int) ((any.receivedBytes * 100) / any.totalBytes);
                text = formatBytes(any.receivedBytes) + " / " + formatBytes(any.totalBytes);
                indeterminate = false;
            } else {
                text = formatBytes(any.receivedBytes);
            }
        } else {
            title = "Brio TV — " + active + " downloads";
            text = "Baixando: " + any.title + " (+" + (active - 1) + ")";
        }
        try {
            nm.notify(NOTIF_ID, buildNotification(title, text, progress, indeterminate));
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao atualizar notificação", t);
        }
    }

    private Notification buildNotification(String title, String text, int progress, boolean indeterminate) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent piLaunch = null;
        if (launch != null) {
            // An explicit mutability flag is mandatory for PendingIntents from API 31.
            piLaunch = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(piLaunch);
        // indeterminate shows a spinning bar, progress >= 0 a 0–100 bar, and anything else no bar.
        if (indeterminate) b.setProgress(0, 0, true);
        else if (progress >= 0) b.setProgress(100, progress, false);
        return b.build();
    }

    private void createNotificationChannel() {
        // Channels exist from API 26; before that the builder's low priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(
                CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Progresso dos downloads em segundo plano");
            c.setShowBadge(false);
            c.setSound(null, null);
            c.enableVibration(false);
            nm.createNotificationChannel(c);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService Intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        releaseLocks();
        // Flags are set first, then shutdownNow interrupts running workers and discards queued
        // ones, which never run and emit no further event.
        cancelAll();
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) try { c.close(); } catch (Exception e) { /* ignore */ }
    }

    /**
     * Integer division truncates, so 1,536 shows "1 KB", 5,000,000 shows "4 MB", and values under
     * 1024 show "0 KB"; from 1 GiB one decimal is kept, so 1,610,612,736 shows "1.5 GB".
     */
    private static String formatBytes(long b) {
        if (b <= 0) return "0 B";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        if (b < 1024L * 1024 * 1024) return (b / (1024 * 1024)) + " MB";
        return String.format(Locale.US, "%.1f GB", b / (1024.0 * 1024 * 1024));
    }

    /**
     * Unchecked so the read loop can throw it without a declaration; its catch comes before the
     * general Exception handler, so it becomes 'cancelled' rather than 'error'.
     */
    private static class CancelledException extends RuntimeException {
        CancelledException() { super("cancelled"); }
    }

    // ── Emissores para os listeners registrados ──

    private static void emitQueued(String key) {
        // Each listener call is wrapped on its own, so a throwing listener neither blocks the
        // others nor breaks the download loop; emitters run on the caller's thread.
        for (ProgressListener l : LISTENERS.values()) try { l.onQueued(key); } catch (Throwable ignore) {}
    }
    private static void emitStarted(String key) {
        for (ProgressListener l : LISTENERS.values()) try { l.onStarted(key); } catch (Throwable ignore) {}
    }
    private static void emitProgress(String key, long rec, long tot) {
        for (ProgressListener l : LISTENERS.values()) try { l.onProgress(key, rec, tot); } catch (Throwable ignore) {}
    }
    private static void emitComplete(String key, String filename, long size) {
        for (ProgressListener l : LISTENERS.values()) try { l.onComplete(key, filename, size); } catch (Throwable ignore) {}
    }
    private static void emitError(String key, String message) {
        for (ProgressListener l : LISTENERS.values()) try { l.onError(key, message); } catch (Throwable ignore) {}
    }
    private static void emitCancelled(String key) {
        for (ProgressListener l : LISTENERS.values()) try { l.onCancelled(key); } catch (Throwable ignore) {}
    }
}
