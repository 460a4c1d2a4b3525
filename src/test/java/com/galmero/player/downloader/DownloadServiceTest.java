/*
 * Tests DownloadService's side of a download: its foreground notification and progress text, the
 * wake and Wi-Fi locks it holds while busy, stopping itself once idle, and a limit of two
 * downloads at a time. Every test starts downloads through PluginHost against one gated /f.bin, so
 * each download sends half its body and then stays active until the gate opens. The service under
 * test is the one PluginHost built when the first start Intent was delivered.
 */
package com.galmero.player.downloader;

import static com.galmero.player.downloader.PluginHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * 4096 bytes is exactly 4 KB, so the notification text ends in "/ 4 KB", and the gate holds
     * each response at 2048 bytes.
     */
    private final byte[] body = new byte[4096];
    private final CountDownLatch gate = new CountDownLatch(1);
    private PluginHost host;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        server = new FileServer();
        server.serve("/f.bin", 200, body, false, gate);
    }

    @After
    public void tearDown() {
        // Opening the gate lets server threads still blocked mid-response finish before the host
        // and server are shut down.
        gate.countDown();
        host.close();
        server.stop();
    }

    private void start(String key) throws Exception {
        host.call("start", args("key", key, "url", server.url("/f.bin"), "filename", key + ".bin", "title", key));
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(DownloadService.NOTIF_ID);
    }

    @Test
    public void runsInForegroundWithProgressHoldsLocksAndStopsWhenIdle() throws Exception {
        start("a");
        assertEquals(DownloadService.NOTIF_ID, shadowOf(host.service()).getLastForegroundNotificationId());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // The Wi-Fi lock is read by reflection from the service's private field named wifiLock.
        WifiManager.WifiLock wifi = ReflectionHelpers.getField(host.service(), "wifiLock");
        assertTrue(wake.isHeld() && wifi.isHeld());

        host.await("progress", "a");
        gate.countDown();
        host.await("complete", "a");
        // The last progress event came just before the last notification update.
        long received = host.await("progress", "a").getLong("received");
        Notification n = shown();
        assertEquals("a", n.extras.getString(Notification.EXTRA_TITLE));
        // For example, received 2048 gives "2 KB / 4 KB" and progress 2048 * 100 / 4096 = 50;
        // received 4096 gives "4 KB / 4 KB" and 100.
        assertEquals(received / 1024 + " KB / 4 KB", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(received * 100 / body.length, n.extras.getInt(Notification.EXTRA_PROGRESS));

        // The service stops itself on its own thread after the last download ends, so this polls
        // for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!shadowOf(host.service()).isStoppedBySelf() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertFalse(wake.isHeld() || wifi.isHeld());
    }

    @Test
    public void runsAtMostTwoAtOnceAndIgnoresAnActiveKey() throws Exception {
        start("a");
        start("b");
        start("c");
        // With three keys started, the title counts all three, including c, which has not started
        // yet.
        assertEquals("Brio TV — 3 downloads", shown().extras.getString(Notification.EXTRA_TITLE));
        start("a");
        // Starting a while it is still active gives no second queued event.
        assertEquals(1, host.log().stream().filter("queued:a"::equals).count());

        host.await("started", "a");
        host.await("started", "b");
        // c waits in the executor until a thread frees up, without a request of its own.
        Thread.sleep(300);
        assertFalse(host.log().contains("started:c"));
        gate.countDown();
        host.await("complete", "c");
        // Three requests, one each for a, b and c, show the repeated start of a made none.
        assertEquals(3, server.requests.size());
    }
}
