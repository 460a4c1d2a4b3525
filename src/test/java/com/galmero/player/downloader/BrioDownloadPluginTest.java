/*
 * Exercises BrioDownloadPlugin end to end under Robolectric: PluginHost dispatches each
 * @PluginMethod call and records every downloadEvent, while FileServer serves the bytes over local
 * HTTP. Each download test registers a path on the server, starts a download through the start
 * helper, then blocks in host.await on the event that ends it and checks the file left in the
 * app's files dir. Gated responses hold a download halfway so a cancel lands while it is still
 * running. Argument, file and permission tests check what each call resolves or rejects with.
 */
package com.galmero.player.downloader;

import static com.galmero.player.downloader.PluginHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BrioDownloadPluginTest {

    private final byte[] body = new byte[200_000];
    private PluginHost host;
    private FileServer server;
    private File files;

    @Before
    public void setUp() throws IOException {
        // The fixed seed gives the same 200,000 bytes on every run, so a file can be compared with
        // body byte for byte.
        new Random(7).nextBytes(body);
        host = new PluginHost();
        server = new FileServer();
        // Downloads, the written partial files and every file check all use this one directory, so
        // a name here is also the filename argument given to the plugin.
        files = host.app.getFilesDir();
    }

    @After
    public void tearDown() {
        // The host closes first, calling handleOnDestroy and destroying the service, and only then
        // is the server stopped.
        host.close();
        server.stop();
    }

    private PluginCall start(String key, String path, String filename) throws Exception {
        // The URL path and the filename are separate, so one served path can feed several files,
        // as the cancel test does with /d.bin.
        return host.call("start", args("key", key, "url", server.url(path), "filename", filename, "title", key));
    }

    private File write(String name, byte[] bytes) throws IOException {
        File f = new File(files, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
        return f;
    }

    @Test
    public void startDownloadsIntoFilesDirAndReportsEachStep() throws Exception {
        server.serve("/a.bin", 200, body);
        PluginCall call = start("a", "/a.bin", "a.bin");
        assertNotNull(call.getResult());

        JSObject done = host.await("complete", "a");
        assertEquals(body.length, done.getLong("received"));
        assertEquals(body.length, done.getLong("total"));
        assertEquals("a.bin", done.getString("filename"));
        // Only the first three events are compared: the number of progress events after them
        // depends on how the body arrives.
        assertEquals(Arrays.asList("queued:a", "started:a", "progress:a"), host.log().subList(0, 3));
        assertArrayEquals(body, Files.readAllBytes(new File(files, "a.bin").toPath()));
    }

    @Test
    public void resumesWith206AndStartsOverOn200() throws Exception {
        // Only /r.bin honours Range; /s.bin ignores it and always answers 200 with the whole body.
        server.serve("/r.bin", 200, body, true, null);
        server.serve("/s.bin", 200, body);
        // With 1000 bytes on disk the request must carry "bytes=1000-", which gets a 206 with the
        // remaining 199,000 bytes, so a file equal to body shows they were appended. The 500 zero
        // bytes of s.bin meet a 200 with all 200,000 bytes, so equality there shows the old bytes
        // were replaced, not kept.
        write("r.bin", Arrays.copyOf(body, 1000));
        write("s.bin", new byte[500]);

        start("r", "/r.bin", "r.bin");
        assertEquals(body.length, host.await("complete", "r").getLong("total"));
        start("s", "/s.bin", "s.bin");
        host.await("complete", "s");

        // FileServer logs each request as the path, a space, then the Range header.
        assertTrue(server.requests.contains("/r.bin bytes=1000-"));
        assertArrayEquals(body, Files.readAllBytes(new File(files, "r.bin").toPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(files, "s.bin").toPath()));
    }

    @Test
    public void httpErrorAndEscapingFilenameEndInErrorEvents() throws Exception {
        server.serve("/e.bin", 500, new byte[0]);
        server.serve("/x.bin", 200, body);
        File partial = write("e.bin", new byte[10]);

        start("e", "/e.bin", "e.bin");
        assertEquals("HTTP 500", host.await("error", "e").getString("error"));
        // After the HTTP 500 the 10-byte partial is still there with its length unchanged.
        assertEquals(10, partial.length());

        start("x", "/x.bin", "../x.bin");
        assertEquals("Nome de arquivo inválido", host.await("error", "x").getString("error"));
        // "../x.bin" would resolve beside the files dir, so nothing may appear in its parent.
        assertFalse(new File(files.getParentFile(), "x.bin").exists());
    }

    @Test
    public void cancelOneAndCancelAllEndInCancelledAndKeepThePartialFile() throws Exception {
        // A gated response sends its first 100,000 bytes and then blocks until its latch opens,
        // which keeps the download running while it is cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch gate2 = new CountDownLatch(1);
        server.serve("/c.bin", 200, body, false, gate);
        server.serve("/d.bin", 200, body, false, gate2);

        start("a", "/c.bin", "a.bin");
        host.await("progress", "a");
        assertNotNull(host.call("cancel", args("key", "a")).getResult());
        gate.countDown();
        host.await("cancelled", "a");
        long kept = new File(files, "a.bin").length();
        // A length strictly between 0 and body.length shows the partial file was kept and not
        // completed.
        assertTrue(kept > 0 && kept < body.length);

        start("b", "/d.bin", "b.bin");
        start("c", "/d.bin", "c.bin");
        host.await("progress", "b");
        host.await("progress", "c");
        // Cancel-all is sent straight to DownloadService as an Intent; Robolectric only queues a
        // started service, so deliverIntents has to hand it over.
        host.app.startService(new Intent(host.app, DownloadService.class).setAction(DownloadService.ACTION_CANCEL_ALL));
        host.deliverIntents();
        gate2.countDown();
        host.await("cancelled", "b");
        host.await("cancelled", "c");
    }

    @Test
    public void deleteFileRemovesTheFile() throws Exception {
        File f = write("del.bin", new byte[3]);
        assertNotNull(host.call("deleteFile", args("filename", "del.bin")).getResult());
        assertFalse(f.exists());
    }

    @Test
    public void getFileInfoReportsExistsSizeAndUri() throws Exception {
        File f = write("info.bin", new byte[5]);
        JSObject info = host.call("getFileInfo", args("filename", "info.bin")).getResult();
        assertTrue(info.getBoolean("exists"));
        assertEquals(5, info.getLong("size"));
        assertEquals("file://" + f.getAbsolutePath(), info.getString("uri"));

        info = host.call("getFileInfo", args("filename", "none.bin")).getResult();
        assertFalse(info.getBoolean("exists"));
        assertEquals(0, info.getLong("size"));
    }

    @Test
    public void missingArgumentsAndEscapingNamesAreRejected() throws Exception {
        // Leaving out url rejects the call, and the next line checks that no Intent was queued for
        // the service.
        assertEquals("key, url e filename são obrigatórios",
            host.call("start", args("key", "a", "filename", "a.bin")).getError());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals("key é obrigatório", host.call("cancel", args()).getError());
        for (String method : new String[] { "deleteFile", "getFileInfo" }) {
            assertEquals("filename é obrigatório", host.call(method, args()).getError());
            assertEquals("filename inválido", host.call(method, args("filename", "../x")).getError());
            // "." is rejected like "../x"; the check after the loop shows the files dir itself was
            // not deleted.
            assertEquals("filename inválido", host.call(method, args("filename", ".")).getError());
        }
        assertTrue(files.exists());
    }

    @Test
    public void permissionsAreCheckedAndRequested() throws Exception {
        String p = Manifest.permission.POST_NOTIFICATIONS;
        // Robolectric holds POST_NOTIFICATIONS only after grantPermissions, so both calls first
        // report denied.
        assertEquals("denied", host.call("checkPermissions", args()).getResult().getString("notifications"));
        // Not held: the request goes through notificationsCallback, which reads the state again.
        assertEquals("denied", host.call("requestPermissions", args()).getResult().getString("notifications"));

        shadowOf(host.app).grantPermissions(p);
        assertEquals("granted", host.call("checkPermissions", args()).getResult().getString("notifications"));
        assertEquals("granted", host.call("requestPermissions", args()).getResult().getString("notifications"));
    }

    @Test
    public void loadRegistersTheListenerAndHandleOnDestroyRemovesIt() throws Exception {
        server.serve("/l.bin", 200, body);
        start("a", "/l.bin", "a.bin");
        host.await("complete", "a");

        // handleOnDestroy should remove the plugin's listener, so the log size, taken right after
        // this start call returns, must not grow.
        host.plugin.handleOnDestroy();
        int seen = host.log().size();
        start("b", "/l.bin", "b.bin");
        assertEquals(seen, host.log().size());
    }
}
