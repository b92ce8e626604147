/*
 * Exercises DlnaCore against local DlnaRenderer devices and an HlsOrigin server: SSDP discovery,
 * casting a published file and a live stream, transport control, and reading the sink protocol
 * info. Each test builds three renderers, two with an AV transport service and one without, and
 * points discovery at them through a system property. tearDown closes every server and shuts down
 * the LocalFileServer singleton, so published files do not carry over into the next test.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DlnaRenderer;
import standin.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
public class DlnaCoreTest {
    private DlnaRenderer tv, box, server;
    private HlsOrigin origin;
    private final DlnaCore core = new DlnaCore();

    @Before
    public void setUp() throws Exception {
        // Points the SSDP search at the port the renderers listen on. It must be set before any
        // searchDevices call.
        System.setProperty("rongtv.ssdp.target", "127.0.0.1:" + DlnaRenderer.ssdpPort());
        tv = new DlnaRenderer("客厅电视", true);
        box = new DlnaRenderer("卧室盒子", true);
        // false means the device has no AV transport service, so search must drop it, and control
        // calls against it get HTTP 404.
        server = new DlnaRenderer("媒体库", false);
        origin = new HlsOrigin();
    }

    @After
    public void tearDown() {
        tv.close();
        box.close();
        server.close();
        origin.close();
        LocalFileServer.get().shutdown();
    }

    /**
     * AVTransport control URL of a renderer, the address that castTo and control take.
     */
    private String avt(DlnaRenderer r) { return r.base() + "ctl/avt"; }

    @Test
    public void searchListsTheRenderersAndDropsADeviceWithoutAvTransport() throws Exception {
        CompletableFuture<String> res = new CompletableFuture<>();
        // searchDevices answers through a callback with a JSON string. The future hands that
        // string back to the test thread, waiting at most 20 s.
        core.searchDevices(res::complete);
        JSONObject j = new JSONObject(res.get(20, TimeUnit.SECONDS));
        assertTrue(j.getBoolean("ok"));
        JSONArray devs = j.getJSONArray("devices");
        // Exactly two devices: the media server without AV transport is filtered out.
        assertEquals(2, devs.length());
        for (int i = 0; i < 2; i++) {
            JSONObject d = devs.getJSONObject(i);
            // Device order is not fixed, so each entry is matched to its renderer by name.
            DlnaRenderer r = d.getString("name").equals(tv.name) ? tv : box;
            assertEquals("Standin", d.getString("manufacturer"));
            assertEquals(r.name + "-model", d.getString("modelName"));
            assertEquals(r.base() + "desc.xml", d.getString("location"));
            assertEquals(avt(r), d.getString("controlUrl"));
            assertEquals(r.base() + "ctl/cm", d.getString("cmControlUrl"));
        }
        assertNotEquals(devs.getJSONObject(0).getString("name"), devs.getJSONObject(1).getString("name"));
    }

    @Test
    public void castsAPublishedFileAndAStreamThatTheRendererFetches() throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        byte[] bytes = "影片字节 0123456789".getBytes("UTF-8");
        Files.write(f.toPath(), bytes);
        String url = LocalFileServer.get().publish(
                LocalFileServer.fromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(f), null, "我的 影片.mp4"));
        // The space in the display name becomes an underscore in the served path, so "我的 影片.mp4"
        // is served as /我的_影片.mp4 on a loopback port.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/我的_影片.mp4"));

        // The renderer records the URI and fetches it, which proves the published file is
        // reachable and byte-identical.
        assertEquals("{\"ok\":true}", core.castTo(avt(tv), url, "我的影片"));
        assertEquals(url, tv.uri);
        assertArrayEquals(bytes, tv.fetched);
        // With no explicit class, the DIDL metadata uses videoItem and takes the MIME type from
        // the .mp4 extension.
        assertTrue(tv.metaData.contains("<upnp:class>object.item.videoItem</upnp:class>"));
        assertTrue(tv.metaData.contains("protocolInfo=\"http-get:*:video/mp4:*\""));
        assertTrue(tv.metaData.contains("<dc:title>我的影片</dc:title>"));
        assertEquals("PLAYING", tv.transportState);

        String live = origin.url("live/master.m3u8?sign=1&x=2");
        // The fourth argument overrides the upnp class and the title is null. The .m3u8 path still
        // maps to the HLS MIME type despite its query string.
        assertEquals("{\"ok\":true}", core.castTo(avt(box), live, null, "object.item.videoItem.videoBroadcast"));
        assertEquals(live, box.uri);
        assertTrue(box.metaData.contains("<upnp:class>object.item.videoItem.videoBroadcast</upnp:class>"));
        assertTrue(box.metaData.contains("http-get:*:application/vnd.apple.mpegurl:*"));
        assertTrue(new String(box.fetched, "UTF-8").startsWith("#EXTM3U"));
    }

    @Test
    public void castErrorsForUnfetchableMediaAndBadAddresses() throws Exception {
        origin.fail("gone");
        String refused = core.castTo(avt(tv), origin.url("gone/a.m3u8"), "x");
        // A path marked as failing on the origin turns the cast into an error that carries HTTP
        // 500.
        assertTrue(refused, new JSONObject(refused).getString("error").contains("播放指令被拒绝（HTTP 500）"));
        // Port 1 on loopback, a null address and an IPv6 loopback literal all get the same
        // invalid-address error.
        assertEquals("{\"error\":\"无效的设备控制地址\"}", core.castTo("http://127.0.0.1:1/ctl", origin.url("a.m3u8"), "x"));
        assertEquals("{\"error\":\"无效的设备控制地址\"}", core.castTo(null, origin.url("a.m3u8"), "x"));
        assertEquals("{\"error\":\"无效的设备控制地址\"}", core.castTo("http://[::1]:1/ctl", origin.url("a.m3u8"), "x"));
        assertEquals("{\"error\":\"无效的媒体地址\"}", core.castTo(avt(tv), "rtsp://cam/live", "x"));
        // Only the refused cast reached the TV, as two actions. The bad-address and bad-media
        // calls send nothing.
        assertTrue(tv.actions.toString(), tv.actions.equals(java.util.List.of("SetAVTransportURI", "Play")));
    }

    @Test
    public void controlsPlaybackAndReadsTheSink() throws Exception {
        core.castTo(avt(tv), origin.url("live/hi.m3u8"), "直播");
        // Operation names are matched case-insensitively: PLAY and pause both map to SOAP actions.
        assertEquals("{\"ok\":true}", core.control(avt(tv), "PLAY"));
        assertEquals("{\"ok\":true}", core.control(avt(tv), "pause"));
        assertEquals("PAUSED_PLAYBACK", tv.transportState);
        assertEquals("{\"ok\":true}", core.control(avt(tv), "stop"));
        // The cast adds the first two actions and each control call adds exactly one.
        assertEquals(java.util.List.of("SetAVTransportURI", "Play", "Play", "Pause", "Stop"), tv.actions);
        assertEquals("不支持的操作：jump", new JSONObject(core.control(avt(tv), "jump")).getString("error"));
        // The media server has no AVTransport endpoint, so it answers 404, and the error names the
        // refused action.
        assertEquals("{\"error\":\"Pause 指令被拒绝（HTTP 404）\"}", core.control(server.base() + "ctl/avt", "pause"));

        // getProtocolInfo reads the sink list from the ConnectionManager endpoint. An unreachable
        // host gives null.
        String sink = core.getProtocolInfo(tv.base() + "ctl/cm");
        assertEquals(DlnaRenderer.SINK, sink);
        // sinkSupportsHls is true for the renderer's sink and false for a list carrying only
        // video/mp4.
        assertTrue(DlnaCore.sinkSupportsHls(sink));
        assertFalse(DlnaCore.sinkSupportsHls("http-get:*:video/mp4:*"));
        assertNull(core.getProtocolInfo("http://localhost/ctl/cm"));
    }
}
