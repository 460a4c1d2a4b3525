// Stand-in for Capacitor's PluginCall: one call from JavaScript, with its arguments. Whoever plays
// the host creates it and is handed the call back once it resolves or rejects.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {

    private final JSObject data;
    private final Consumer<PluginCall> onSettled;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data, Consumer<PluginCall> onSettled) {
        this.data = data;
        this.onSettled = onSettled;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
        onSettled.accept(this);
    }

    public void reject(String message) {
        error = message;
        onSettled.accept(this);
    }

    /** What the call resolved with, or null. */
    public JSObject getResult() {
        return result;
    }

    /** The message the call was rejected with, or null. */
    public String getError() {
        return error;
    }
}
