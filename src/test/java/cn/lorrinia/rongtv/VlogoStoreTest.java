/*
 * Runs VlogoStore's daily logo sync against a local LogoServer holding 7.jpg and 12.png. It then
 * checks the cached files, the requests made and what open returns for WebView URLs. The server
 * host reaches the store through the rongtv.vlogo.host system property, and tearDown points that
 * property at loopback port 9. A finished sync attempt is detected by polling the vlogoSyncAt
 * timestamp in the rongtv preferences.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LogoServer;

@RunWith(RobolectricTestRunner.class)
public class VlogoStoreTest {
    private final String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    private Application app;
    private LogoServer server;
    private File cache;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // The store is a singleton that would keep its state between tests, so its static instance
        // field is nulled so that get builds a fresh one.
        java.lang.reflect.Field inst = VlogoStore.class.getDeclaredField("instance");
        inst.setAccessible(true);
        inst.set(null, null);
        app = RuntimeEnvironment.getApplication();
        cache = new File(app.getFilesDir(), "vlogos");
        sp = app.getSharedPreferences("rongtv", 0);
        File dir = Files.createTempDirectory("logos").toFile();
        Files.write(new File(dir, "7.jpg").toPath(), "JPEG-7".getBytes("UTF-8"));
        Files.write(new File(dir, "12.png").toPath(), "PNG-12".getBytes("UTF-8"));
        server = new LogoServer(dir);
        System.setProperty("rongtv.vlogo.host", server.host());
    }

    @After
    public void tearDown() {
        server.close();
        System.setProperty("rongtv.vlogo.host", "http://127.0.0.1:9");
    }

    /** 发起一次同步；ran 为 true 时等它记下这次尝试。 */
    private void sync(boolean ran) throws InterruptedException {
        long before = sp.getLong("vlogoSyncAt", 0);
        VlogoStore.get(app).syncAsync();
        awaitTry(before, ran);
    }

    private void awaitTry(long before, boolean ran) throws InterruptedException {
        // Polls every 20 ms while vlogoSyncAt is unchanged: up to 500 rounds (10 s) when an
        // attempt is expected, only 15 (0.3 s) when none should run. It then asserts whether the
        // value moved.
        for (int i = 0; i < (ran ? 500 : 15) && sp.getLong("vlogoSyncAt", 0) == before; i++) Thread.sleep(20);
        assertEquals(ran, sp.getLong("vlogoSyncAt", 0) != before);
    }

    private static String read(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    @Test
    public void mainActivityStartsTheDailySyncThatDownloadsOnlyChangedLogos() throws Exception {
        long before = sp.getLong("vlogoSyncAt", 0);
        // Creating MainActivity alone must start the sync.
        Robolectric.setupActivity(MainActivity.class);
        awaitTry(before, true);
        assertEquals(today, sp.getString("vlogoSyncDay", ""));
        assertEquals("JPEG-7", new String(Files.readAllBytes(new File(cache, "7.jpg").toPath()), "UTF-8"));
        assertEquals("PNG-12", new String(Files.readAllBytes(new File(cache, "12.png").toPath()), "UTF-8"));
        assertTrue(server.requests.contains("/vlogos/7.png"));
        // _hashes.json holds one entry per synced logo, two here.
        assertEquals(2, new org.json.JSONObject(new String(Files.readAllBytes(new File(cache, "_hashes.json").toPath()), "UTF-8")).length());

        int seen = server.requests.size();
        // A second sync on the same day must be skipped: no attempt is recorded and no request is
        // made.
        sync(false);
        assertEquals(seen, server.requests.size());

        // 次日：7 号改成了 png
        sp.edit().putString("vlogoSyncDay", "19700101").putString("vlogoSyncTryDay", "19700101").commit();
        Files.delete(new File(server.dir, "7.jpg").toPath());
        Files.write(new File(server.dir, "7.png").toPath(), "PNG-7".getBytes("UTF-8"));
        server.requests.clear();
        sync(true);
        // Only the manifest and the changed logo are fetched, so 12.png is not downloaded again,
        // and the stale 7.jpg is removed from the cache.
        assertEquals(java.util.List.of("/api/srcurls/logos/manifest", "/vlogos/7.png"), server.requests);
        assertFalse(new File(cache, "7.jpg").exists());
        WebResourceResponse r = VlogoStore.get(app).open("https://cdn.example/vlogos/7.png?v=2");
        assertEquals("image/png", r.getMimeType());
        assertEquals("PNG-7", read(r));
    }

    @Test
    public void failedManifestRecordsTheTryAndBlocksRetriesForSixHours() throws Exception {
        server.failManifest = true;
        sync(true);
        assertEquals(today, sp.getString("vlogoSyncTryDay", ""));
        assertEquals("", sp.getString("vlogoSyncDay", ""));
        // The failed try stamps vlogoSyncTryDay but not vlogoSyncDay, and a retry within six hours
        // makes no request.
        sync(false);
        assertEquals(1, server.requests.size());
        // Backdating vlogoSyncAt by six hours plus one second lets the retry run.
        sp.edit().putLong("vlogoSyncAt", System.currentTimeMillis() - 6 * 3600_000L - 1000).commit();
        server.failManifest = false;
        sync(true);
        assertEquals(today, sp.getString("vlogoSyncDay", ""));
    }

    @Test
    public void openServesTheSyncedFileThenTheBundledAssetElseNull() throws Exception {
        sync(true);
        VlogoStore store = VlogoStore.get(app);
        WebResourceResponse synced = store.open("https://cdn.example/vlogos/7.png#x");
        // Asking for 7.png returns the cached 7.jpg, with the mime type taken from the file
        // actually found; the #x fragment is ignored.
        assertEquals("image/jpeg", synced.getMimeType());
        assertEquals("JPEG-7", read(synced));
        assertEquals(200, synced.getStatusCode());
        assertEquals("public, max-age=86400", synced.getResponseHeaders().get("Cache-Control"));
        assertEquals("*", synced.getResponseHeaders().get("Access-Control-Allow-Origin"));

        // 1.webp was not synced, so open falls back to the bundled vlogos/1.png asset, compared
        // byte for byte with the file in the source tree.
        WebResourceResponse bundled = store.open("https://cdn.example/vlogos/1.webp");
        assertEquals("image/png", bundled.getMimeType());
        byte[] asset = Files.readAllBytes(new File("src/main/assets/vlogos/1.png").toPath());
        assertArrayEquals(asset, bundled.getData().readAllBytes());

        // Each of these must give null: a path outside /vlogos/, a .txt extension, an id with
        // neither a synced nor a bundled file, and a null URL.
        assertNull(store.open("https://cdn.example/logos/7.png"));
        assertNull(store.open("https://cdn.example/vlogos/7.txt"));
        assertNull(store.open("https://cdn.example/vlogos/99.png"));
        assertNull(store.open(null));
    }
}
