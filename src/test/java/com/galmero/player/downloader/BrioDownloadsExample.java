package com.galmero.player.downloader;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example, not part of the normal test run: plays Capacitor's part for the plugin under
 * Robolectric. Reads calls from the file named by -Dcalls, one a line ("start {...json args...}"),
 * dispatches each in turn, prints each call's outcome and each downloadEvent as a JSON line, waits
 * until no download is active, then calls handleOnDestroy and destroys the service. See the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class BrioDownloadsExample {

    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();
        AtomicInteger queued = new AtomicInteger();
        Semaphore ended = new Semaphore(0);
        host.plugin.addListener("downloadEvent", e -> {
            System.out.println("{\"downloadEvent\":" + e + "}");
            String type = e.optString("type");
            if (type.equals("queued")) queued.incrementAndGet();
            if (type.equals("complete") || type.equals("error") || type.equals("cancelled")) ended.release();
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split("\\s+", 2);
            host.call(parts[0], new JSObject(parts.length > 1 ? parts[1] : "{}"),
                c -> System.out.println(outcome(parts[0], c)));
        }
        ended.acquire(queued.get());
        host.close();
    }

    private static String outcome(String method, PluginCall c) {
        String result = c.getError() != null ? "\"reject\":" + JSONObject.quote(c.getError()) : "\"resolve\":" + c.getResult();
        return "{\"call\":" + JSONObject.quote(method) + "," + result + "}";
    }
}
