/*
 * Bridges JavaScript calls to DownloadService and relays the service's events back to JavaScript.
 * On load it registers one ProgressListener in the service's static listener map, and each
 * callback becomes a 'downloadEvent' carrying a type, the key, and whichever of received, total,
 * filename and error apply. start and cancel only build Intents and hand them to the service, so a
 * resolved call means startService returned without throwing, not that any transfer happened.
 * deleteFile and getFileInfo work on files directly and stay inside the app's files directory
 * through resolveInFilesDir. The permission methods report and request the notification
 * permission, which needs a runtime request only from API 33 on.
 */
package com.galmero.player.downloader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;

/**
 * Plugin Capacitor leve. NÃO faz download algum — só enfileira no
 * DownloadService e repassa eventos pro JS.
 *
 * JS:
 *   const { BrioDownloads } = Capacitor.Plugins;
 *   await BrioDownloads.start({
 *     key: 'pro#Filme@STREAM_ID',
 *     url: 'https://...',
 *     filename: 'abc123.mp4',
 *     title: 'Filme X',
 *   });
 *   BrioDownloads.addListener('downloadEvent', (e) => {
 *     // e = { type: 'progress', key, received, total }
 *   });
 *   await BrioDownloads.cancel({ key });
 *   await BrioDownloads.requestPermissions();
 */
@CapacitorPlugin(
    name = "BrioDownloads",
    permissions = {
        @Permission(
            strings = { Manifest.permission.POST_NOTIFICATIONS },
            alias = "notifications"
        )
    }
)
public class BrioDownloadPlugin extends Plugin {

    // Key of this plugin's entry in the service's listener map; registering again with the same
    // tag replaces the earlier listener, and handleOnDestroy removes the entry by this tag.
    private static final String LISTENER_TAG = "plugin";
    private static final String EVENT = "downloadEvent";

    @Override
    public void load() {
        // Callbacks run on the emitting thread: onQueued on the service's main thread while it
        // handles a start command, the others on download worker threads.
        DownloadService.addListener(LISTENER_TAG, new DownloadService.ProgressListener() {
            @Override public void onQueued(String key)   { emit("queued",    key, null, null, null, null); }
            @Override public void onStarted(String key)  { emit("started",   key, null, null, null, null); }
            @Override public void onProgress(String key, long rec, long tot) {
                emit("progress", key, rec, tot, null, null);
            }
            // The final size is sent as both received and total, so a listener computing
            // received/total gets exactly 100% on completion.
            @Override public void onComplete(String key, String filename, long bytes) {
                emit("complete", key, bytes, bytes, filename, null);
            }
            @Override public void onError(String key, String message) {
                emit("error",     key, null, null, null, message);
            }
            @Override public void onCancelled(String key) {
                emit("cancelled", key, null, null, null, null);
            }
        });
    }

    // Removing the listener here stops the service from calling into this plugin after it is
    // destroyed.
    @Override
    protected void handleOnDestroy() {
        DownloadService.removeListener(LISTENER_TAG);
        super.handleOnDestroy();
    }

    // Null arguments are left out of the payload rather than sent as null, so a 'queued' event
    // arrives as just {type, key} with no received or total fields.
    private void emit(String type, String key, Long received, Long total,
                      String filename, String error) {
        JSObject data = new JSObject();
        data.put("type", type);
        data.put("key", key);
        if (received != null) data.put("received", received.longValue());
        if (total != null)    data.put("total", total.longValue());
        if (filename != null) data.put("filename", filename);
        if (error != null)    data.put("error", error);
        notifyListeners(EVENT, data);
    }

    // ── JS API ──

    @PluginMethod
    public void start(PluginCall call) {
        String key      = call.getString("key");
        String url      = call.getString("url");
        String filename = call.getString("filename");
        String title    = call.getString("title", "Download");

        // The service drops an Intent that lacks any of these three fields without emitting an
        // event, so rejecting here is the only error the caller would get for them.
        if (key == null || url == null || filename == null) {
            call.reject("key, url e filename são obrigatórios");
            return;
        }

        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction(DownloadService.ACTION_START);
        intent.putExtra(DownloadService.EXTRA_KEY, key);
        intent.putExtra(DownloadService.EXTRA_URL, url);
        intent.putExtra(DownloadService.EXTRA_FILENAME, filename);
        intent.putExtra(DownloadService.EXTRA_TITLE, title);

        // Queueing, progress and failure are reported later through downloadEvent, not through
        // this call's result.
        try {
            getContext().startService(intent);
            call.resolve();
        } catch (Throwable t) {
            call.reject("Falha ao iniciar service: " + t.getMessage());
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String key = call.getString("key");
        // The service only raises the task's cancel flag, and the 'cancelled' event follows once
        // the worker reads its next chunk; a key with no active task changes nothing, yet the call
        // still resolves.
        if (key == null) { call.reject("key é obrigatório"); return; }
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        intent.putExtra(DownloadService.EXTRA_KEY, key);
        try {
            getContext().startService(intent);
            call.resolve();
        } catch (Throwable t) {
            call.reject("Falha ao cancelar: " + t.getMessage());
        }
    }

    @PluginMethod
    public void deleteFile(PluginCall call) {
        String filename = call.getString("filename");
        if (filename == null) { call.reject("filename é obrigatório"); return; }
        // null means the name resolves outside the files directory or its canonical path could not
        // be computed.
        File f = resolveInFilesDir(filename);
        if (f == null) { call.reject("filename inválido"); return; }
        // The result of delete is ignored and a missing file is not an error, so the call resolves
        // in every case past validation.
        if (f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
        call.resolve();
    }

    @PluginMethod
    public void getFileInfo(PluginCall call) {
        String filename = call.getString("filename");
        if (filename == null) { call.reject("filename é obrigatório"); return; }
        File f = resolveInFilesDir(filename);
        if (f == null) { call.reject("filename inválido"); return; }
        JSObject info = new JSObject();
        info.put("exists", f.exists());
        info.put("size", f.exists() ? f.length() : 0L);
        info.put("uri", Uri.fromFile(f).toString());
        call.resolve(info);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        result.put("notifications", isNotificationsGranted() ? "granted" : "denied");
        call.resolve(result);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Below API 33 (TIRAMISU) POST_NOTIFICATIONS has no runtime grant, so the answer is
        // granted without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject result = new JSObject();
            result.put("notifications", "granted");
            call.resolve(result);
            return;
        }
        if (isNotificationsGranted()) {
            JSObject result = new JSObject();
            result.put("notifications", "granted");
            call.resolve(result);
            return;
        }
        // Capacitor calls notificationsCallback with this same call once the user has answered the
        // prompt.
        requestPermissionForAlias("notifications", call, "notificationsCallback");
    }

    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        JSObject result = new JSObject();
        PermissionState st = getPermissionState("notifications");
        // Falls back to "denied" when no state is returned; otherwise the state's own string form
        // is sent.
        result.put("notifications", st != null ? st.toString() : "denied");
        call.resolve(result);
    }

    // Canonical paths resolve ".." segments and symlinks, and the trailing separator makes the
    // prefix test accept only entries inside the directory, so "../x" or a sibling such as
    // "files2/x" gives null, as does an IOException.
    private File resolveInFilesDir(String filename) {
        File dir = getContext().getFilesDir();
        File f = new File(dir, filename);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (f.getCanonicalPath().startsWith(base)) return f;
        } catch (IOException ignore) { }
        return null;
    }

    private boolean isNotificationsGranted() {
        // Same API 33 cut-off as requestPermissions: older versions always count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
