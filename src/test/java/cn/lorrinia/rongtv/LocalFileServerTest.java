/*
 * Tests LocalFileServer, the loopback HTTP server that publishes local files and relays HLS
 * streams, with HlsOrigin as upstream and ChannelApi for channel lookup. Coverage includes GET,
 * HEAD and byte ranges on a published file, and shutdown. It also covers relayed playlists with
 * variant choice, absolutized URLs and segment proxying with a Referer. Finally it checks
 * redirects for non-playlists, serving a stale cache, and eviction. The server is a singleton, and
 * tearDown shuts it down after each test.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ChannelApi;
import standin.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
public class LocalFileServerTest {
    /**
     * Same singleton the code under test uses. Shutting it down in tearDown makes earlier
     * publications unreachable.
     */
    private final LocalFileServer lfs = LocalFileServer.get();
    private HlsOrigin origin;

    @Before
    public void setUp() throws IOException { origin = new HlsOrigin(); }

    @After
    public void tearDown() {
        lfs.shutdown();
        origin.close();
    }

    @Test
    public void servesPublishedFilesWithHeadAndRanges() throws Exception {
        byte[] bytes = "0123456789abcdef".getBytes("UTF-8");
        File f = File.createTempFile("video", ".mp4");
        Files.write(f.toPath(), bytes);
        String url = lfs.publish(LocalFileServer.fromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(f), "video/mp4", "v.mp4"));
        TestHttp full = TestHttp.get(url);
        assertEquals(200, full.status);
        assertArrayEquals(bytes, full.body);
        assertEquals("video/mp4", full.header("Content-Type"));
        assertEquals("bytes", full.header("Accept-Ranges"));

        // HEAD reports the 16-byte length with an empty body.
        TestHttp head = TestHttp.call("HEAD", url);
        assertEquals(200, head.status);
        assertEquals("16", head.header("Content-Length"));
        assertEquals(0, head.body.length);

        // Ranges are inclusive: bytes=2-5 yields the 4 bytes "2345".
        TestHttp part = TestHttp.get(url, "Range", "bytes=2-5");
        assertEquals(206, part.status);
        assertEquals("2345", part.text());
        assertEquals("bytes 2-5/16", part.header("Content-Range"));
        // An end beyond the file is clamped to the last byte, 15.
        TestHttp tail = TestHttp.get(url, "Range", "bytes=12-999");
        assertEquals("bytes 12-15/16", tail.header("Content-Range"));
        assertEquals("cdef", tail.text());
        // The suffix range -3 is the last three bytes, 13 to 15.
        TestHttp last = TestHttp.get(url, "Range", "bytes=-3");
        assertEquals("bytes 13-15/16", last.header("Content-Range"));
        assertEquals("def", last.text());

        String base = url.substring(0, url.indexOf('/', 8));
        assertEquals(404, TestHttp.get(base + "/t999nope/v.mp4").status);
        assertEquals(405, TestHttp.call("DELETE", url).status);

        lfs.shutdown();
        // 关闭后文件不再可取；JDK 关监听口的瞬间可能还收下一个连接，那也只得 404
        try {
            assertEquals(404, TestHttp.get(url).status);
        } catch (IOException refused) {
        }
        // After shutdown the port must be closed, so a plain connect has to fail.
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        try {
            new java.net.Socket("127.0.0.1", port).close();
            fail("关闭后仍在监听");
        } catch (IOException expected) {
        }
    }

    @Test
    public void relayFollowsTheBestVariantAbsolutizesAndRelaysSegmentsWithTheReferer() throws Exception {
        // A final true makes segment lines point back at the relay. With false, as below, they
        // stay absolute origin URLs. The padded Referer reaches upstream trimmed.
        String relay = lfs.publishRelay(new LocalFileServer.PassRelaySource(origin.url("live/master.m3u8"), true, " https://ref.example/ "), true);
        assertTrue(relay, relay.startsWith("http://127.0.0.1:") && relay.endsWith("/live.m3u8"));
        TestHttp pl = TestHttp.get(relay);
        assertEquals(200, pl.status);
        assertEquals("application/vnd.apple.mpegurl", pl.header("Content-Type"));
        String text = pl.text();
        // The init segment in EXT-X-MAP is absolutized to the origin, not proxied.
        assertTrue(text.contains("#EXT-X-MAP:URI=\"" + origin.url("live/init.ts") + "\""));
        String token = relay.split("/")[3];
        Matcher seg = Pattern.compile("(?m)^http://127\\.0\\.0\\.1:\\d+/" + token + "/s[0-9a-f]{16}\\.ts$").matcher(text);
        assertTrue(text, seg.find());
        // Only the hi variant is fetched from the master playlist. lo is never requested.
        assertEquals(1, origin.requestsTo("hi.m3u8").size());
        assertEquals(0, origin.requestsTo("lo.m3u8").size());

        TestHttp relayed = TestHttp.get(seg.group());
        assertEquals(200, relayed.status);
        assertEquals("video/mp2t", relayed.header("Content-Type"));
        // The relayed segment came from the hi variant, carried the trimmed Referer, and matches
        // the origin bytes.
        HlsOrigin.Req upstream = origin.requestsTo("-seg").get(0);
        assertTrue(upstream.path.startsWith("/live/hi-seg"));
        assertEquals("https://ref.example/", upstream.referer);
        assertArrayEquals(TestHttp.get(origin.url(upstream.path.substring(1))).body, relayed.body);
        // An unknown segment id under a valid token gives 404.
        assertEquals(404, TestHttp.get(relay.replace("live.m3u8", "s0000000000000000.ts")).status);

        String plain = lfs.publishRelay(new LocalFileServer.PassRelaySource(origin.url("live/lo.m3u8")), false);
        assertTrue(TestHttp.get(plain).text().contains("\n" + origin.url("live/lo-seg")));
    }

    @Test
    public void relayRedirectsNonPlaylistsKeepsServingItsCacheAndEvictsTheOldest() throws Exception {
        String page = origin.url("live/page.html");
        // A source that is not a playlist is answered with a 302 back to the source URL.
        String redirect = lfs.publishRelay(new LocalFileServer.PassRelaySource(page), false);
        TestHttp r = TestHttp.get(redirect);
        assertEquals(302, r.status);
        assertEquals(page, r.header("Location"));

        // With cacheMs 0 every fetch goes upstream. Once upstream fails, the last good body is
        // still served.
        String cached = lfs.publishRelay(new LocalFileServer.PassRelaySource(origin.url("live/hi.m3u8")) {
            @Override public int cacheMs() { return 0; }
        }, true);
        String body = TestHttp.get(cached).text();
        origin.fail("live/hi.m3u8");
        TestHttp stale = TestHttp.get(cached);
        assertEquals(200, stale.status);
        assertEquals(body, stale.text());

        // The sleep gives the third relay a later time than the first two. Publishing it evicts
        // the oldest, the redirect, while the cached relay survives.
        Thread.sleep(5);
        String third = lfs.publishRelay(new LocalFileServer.PassRelaySource(origin.url("live/lo.m3u8")), true);
        assertEquals(200, TestHttp.get(third).status);
        assertEquals(200, TestHttp.get(cached).status);
        assertEquals(404, TestHttp.get(redirect).status);
    }

    @Test
    public void gztvSourceFindsTheChannelByTrimmedCodeAndRelaysItsSegments() throws Exception {
        try (ChannelApi api = new ChannelApi()) {
            // gz1 has a working first URL. The padded gz2 has the string "null" first, so its
            // second URL must be used. gz3 has no usable URL.
            api.channel("gz1", origin.url("live/lo.m3u8"), origin.url("wrong/lo.m3u8"))
               .channel(" gz2 ", "null", origin.url("live/hi.m3u8"))
               .channel("gz3", "null", "null");
            System.setProperty("rongtv.gztv.api", api.host());
            // Codes are compared trimmed, so " gz2" finds " gz2 ".
            for (String code : new String[]{"gz1", " gz2"}) {
                String relay = lfs.publishRelay(new LocalFileServer.GztvRelaySource(code), true);
                String token = relay.split("/")[3];
                assertTrue(code, TestHttp.get(relay).text().contains("/" + token + "/s"));
            }
            assertEquals(1, origin.requestsTo("live/lo.m3u8").size());
            assertEquals(1, origin.requestsTo("live/hi.m3u8").size());
            // gz1's second URL is never touched once the first one works.
            assertEquals(0, origin.requestsTo("wrong").size());
            // A channel with no usable URL, or an unknown code, yields null instead of a relay
            // URL.
            assertNull(lfs.publishRelay(new LocalFileServer.GztvRelaySource("gz3"), true));
            assertNull(lfs.publishRelay(new LocalFileServer.GztvRelaySource("gz9"), true));
        } finally {
            System.clearProperty("rongtv.gztv.api");
        }
    }
}
