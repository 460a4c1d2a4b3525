package com.galmero.player.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Plays the host's part under Robolectric: Capacitor's bridge (creates the plugin, gives it the
 * app's Context, calls load, routes each call to its @PluginMethod, listens for downloadEvent) and
 * Android's (hands every Intent the plugin starts to one DownloadService).
 */
class PluginHost {

    final Application app = RuntimeEnvironment.getApplication();
    final BrioDownloadPlugin plugin = new BrioDownloadPlugin();
    private final List<JSObject> events = new ArrayList<>();
    private ServiceController<DownloadService> service;
    private int startId;

    PluginHost() {
        plugin.setContext(app);
        plugin.addListener("downloadEvent", e -> {
            synchronized (events) {
                events.add(e);
                events.notifyAll();
            }
        });
        plugin.load();
    }

    static JSObject args(String... namesAndValues) {
        JSObject o = new JSObject();
        for (int i = 0; i < namesAndValues.length; i += 2) o.put(namesAndValues[i], namesAndValues[i + 1]);
        return o;
    }

    PluginCall call(String method, JSObject args) throws Exception {
        return call(method, args, c -> { });
    }

    /** Calls the plugin's @PluginMethod of that name, then delivers the Intents it started. */
    PluginCall call(String method, JSObject args, Consumer<PluginCall> onSettled) throws Exception {
        Method m = plugin.getClass().getMethod(method, PluginCall.class);
        if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
        PluginCall call = new PluginCall(args, onSettled);
        m.invoke(plugin, call);
        deliverIntents();
        return call;
    }

    void deliverIntents() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(DownloadService.class).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    DownloadService service() {
        return service.get();
    }

    /** Each downloadEvent so far as "type:key", in the order it arrived. */
    List<String> log() {
        synchronized (events) {
            return events.stream().map(e -> e.optString("type") + ":" + e.optString("key")).collect(Collectors.toList());
        }
    }

    /** Waits until a downloadEvent of this type and key has arrived, and returns the latest. */
    JSObject await(String type, String key) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        synchronized (events) {
            for (long left; (left = deadline - System.currentTimeMillis()) > 0; events.wait(left)) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    JSObject e = events.get(i);
                    if (type.equals(e.optString("type")) && key.equals(e.optString("key"))) return e;
                }
            }
        }
        throw new AssertionError("no " + type + " event for " + key + "; seen " + log());
    }

    void close() {
        plugin.handleOnDestroy();
        if (service != null) service.destroy();
    }
}
