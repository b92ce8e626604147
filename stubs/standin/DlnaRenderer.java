/*
 * 替身：局域网里的 DLNA 媒体渲染器（电视等设备在此没有）。
 * 同一 JVM 里的渲染器共用一个回环 SSDP 端口（ssdpPort()），对 M-SEARCH 以各自的 LOCATION 作答；
 * 每台在回环上提供设备描述（AVTransport、ConnectionManager 两项服务，controlURL 为相对地址），
 * 受理 SetAVTransportURI、Play、Pause、Stop 与 GetProtocolInfo。Play 时真去取给它的 URI，取不到回 SOAP fault（500）。
 * 对外主机名用 renderer.test（测试的 hosts 文件把它映射到 127.0.0.1），因为 DlnaCore 拒绝 localhost 与 127.x。
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer implements AutoCloseable {
    public static final String SINK = "http-get:*:video/mp4:*,http-get:*:video/mp2t:*,http-get:*:application/vnd.apple.mpegurl:*";

    private static final List<DlnaRenderer> ON_LAN = new CopyOnWriteArrayList<>();
    private static DatagramSocket ssdp;

    public final String name;
    private final boolean avTransport;
    private final HttpServer http;
    /** 收到的 SOAP 动作，依次。 */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    public volatile String uri, metaData, transportState = "NO_MEDIA_PRESENT";
    /** Play 时取到的内容。 */
    public volatile byte[] fetched;

    public DlnaRenderer(String name, boolean avTransport) throws IOException {
        this.name = name;
        this.avTransport = avTransport;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        ON_LAN.add(this);
    }

    /** SSDP 应答端口（回环），首次调用时开启。 */
    public static synchronized int ssdpPort() throws IOException {
        if (ssdp == null) {
            ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread t = new Thread(DlnaRenderer::answerSearches, "ssdp-standin");
            t.setDaemon(true);
            t.start();
        }
        return ssdp.getLocalPort();
    }

    private static void answerSearches() {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) continue;
                Matcher st = Pattern.compile("(?im)^ST:\\s*(.+?)\\s*$").matcher(msg);
                String target = st.find() ? st.group(1) : "";
                for (DlnaRenderer r : ON_LAN) {
                    // Only ssdp:all or a target containing MediaRenderer gets a reply, whereas
                    // real devices also answer upnp:rootdevice, their uuid and their exact service
                    // types.
                    if (!target.equals("ssdp:all") && !(r.avTransport && target.contains("MediaRenderer"))) continue;
                    // The reply lacks the EXT and SERVER headers that UPnP requires in search
                    // responses.
                    byte[] ans = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + target + "\r\n"
                            + "USN: uuid:" + r.name + "::" + target + "\r\nLOCATION: " + r.base() + "desc.xml\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(ans, ans.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    public String base() { return "http://renderer.test:" + http.getAddress().getPort() + "/"; }

    @Override public void close() { ON_LAN.remove(this); http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replaceAll(".*#|\"", "");
        int status = 200;
        String reply;
        if (path.equals("/desc.xml")) {
            reply = description();
        } else if (path.equals("/ctl/cm") && action.equals("GetProtocolInfo")) {
            reply = soap(action, "<Source></Source><Sink>" + SINK + "</Sink>");
        } else if (path.equals("/ctl/avt") && avTransport) {
            actions.add(action);
            reply = soap(action, "");
            // Any action is accepted in any transport state, and Play downloads the whole URI
            // before replying instead of streaming it.
            switch (action) {
                case "SetAVTransportURI":
                    uri = unescape(tag(body, "CurrentURI"));
                    metaData = unescape(tag(body, "CurrentURIMetaData"));
                    transportState = "STOPPED";
                    break;
                case "Play":
                    fetched = fetch(uri);
                    if (fetched == null) {
                        status = 500;
                        reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError>"
                                + "<errorCode>716</errorCode><errorDescription>Resource not found</errorDescription>"
                                + "</UPnPError></detail></s:Fault></s:Body></s:Envelope>";
                    } else {
                        transportState = "PLAYING";
                    }
                    break;
                case "Pause": transportState = "PAUSED_PLAYBACK"; break;
                case "Stop": transportState = "STOPPED"; break;
                default: status = 500; reply = "unknown action";
            }
        } else {
            status = 404;
            reply = "";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private String description() {
        String services = "<service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType>"
                + "<controlURL>ctl/cm</controlURL></service>";
        if (avTransport) {
            services = "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                    + "<controlURL>ctl/avt</controlURL></service>" + services;
        }
        // The description has no specVersion or UDN element, both of which real UPnP device
        // descriptions require.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:" + (avTransport ? "MediaRenderer" : "MediaServer") + ":1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><manufacturer>Standin</manufacturer>"
                + "<modelName>" + name + "-model</modelName><serviceList>" + services + "</serviceList></device></root>";
    }

    /**
     * The u: namespace here is only urn:schemas-upnp-org:service, not the full service type, such
     * as urn:schemas-upnp-org:service:AVTransport:1, that UPnP responses use.
     */
    private static String soap(String action, String inner) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service\">" + inner
                + "</u:" + action + "Response></s:Body></s:Envelope>";
    }

    private static byte[] fetch(String u) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) { return readAll(in); }
        } catch (Exception e) {
            return null;
        }
    }

    private static String tag(String xml, String t) {
        Matcher m = Pattern.compile("<" + t + ">([\\s\\S]*?)</" + t + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) bos.write(b, 0, n);
        return bos.toByteArray();
    }
}
