// Stand-in for Capacitor's Plugin base class. Capacitor's bridge needs a WebView that runs JavaScript,
// so whoever plays the host gives the plugin its Context, calls its methods and registers the
// listeners that notifyListeners reaches, as JavaScript's addListener would.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {

    private Context context;
    private final Map<String, List<Consumer<JSObject>>> eventListeners = new ConcurrentHashMap<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addListener(String eventName, Consumer<JSObject> listener) {
        eventListeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> l : eventListeners.getOrDefault(eventName, List.of())) l.accept(data);
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            result.put(p.alias(), getPermissionState(p.alias()).toString());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        checkPermissions(call);
    }

    /** Asks no user: calls the named @PermissionCallback method back with the same call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        try {
            Method m = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!m.isAnnotationPresent(PermissionCallback.class)) {
                throw new NoSuchMethodException(callbackName + " is not a @PermissionCallback");
            }
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Granted when the Context holds every permission of the alias; null for an unknown alias. */
    public PermissionState getPermissionState(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!p.alias().equals(alias)) continue;
            for (String name : p.strings()) {
                if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    return PermissionState.DENIED;
                }
            }
            return PermissionState.GRANTED;
        }
        return null;
    }
}
