/*
 * Finds UPnP media renderers on the local network and makes them play a given URL. Discovery
 * multicasts SSDP M-SEARCH requests and collects LOCATION URLs. It then fetches each device
 * description over HTTP in parallel and keeps only devices that expose a usable AVTransport
 * control URL, reporting them as hand-built JSON text. Casting and playback control send SOAP
 * actions to that control URL through soapSvc, which wraps http. Public entry points return JSON
 * text (or null for getProtocolInfo) instead of throwing, and they check device URLs with safeUrl
 * before sending anything.
 */
package cn.lorrinia.rongtv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 融TV DLNA 投屏核心
 */
public class DlnaCore {

    /**
     * Used only by searchDevices, so each asynchronous search runs on a pooled thread rather than
     * the caller's.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Mutable holder filled by parseDevice; an absent field is an empty string, not null, and
     * callers test it with isEmpty().
     */
    public static class DlnaDevice {
        public String name = "未知设备";
        public String manufacturer = "";
        public String modelName = "";
        public String controlUrl = "";
        public String location = "";
        public String cmControlUrl = "";

        @Override public String toString() {
            // Example: name "TV", manufacturer "Brand", modelName "X1" gives "TV（Brand / X1）";
            // with both extras empty the trimmed sub is "" and only the name is returned.
            String sub = (manufacturer + (modelName.isEmpty() ? "" : " / " + modelName)).trim();
            return sub.isEmpty() ? name : name + "（" + sub + "）";
        }
    }

    // 只允许 http/https，拒绝 localhost 与链路本地地址
    static boolean safeUrl(String u) {
        // String.valueOf turns null into the text "null", which has no protocol, so the URL
        // constructor throws and the catch returns false.
        try {
            URL url = new URL(String.valueOf(u));
            String proto = url.getProtocol();
            if (!"http".equals(proto) && !"https".equals(proto)) return false;
            // IPv6 字面量的 getHost 带方括号（如 "[::1]"），去掉再比
            String host = url.getHost().toLowerCase().replace("[", "").replace("]", "");
            if ("localhost".equals(host) || "::1".equals(host)
                || host.startsWith("127.") || host.startsWith("169.254.") || host.startsWith("0.")) {
                return false;
            }
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Status 0 means no HTTP response was obtained; text then holds "ERR:" plus the exception
     * message.
     */
    static class HttpResp { int status; String text; HttpResp(int s, String t){status=s;text=t;} }

    /**
     * Never throws: any exception becomes status 0, and the connection is always disconnected in
     * finally. The body comes from the input stream for status below 400 and from the error stream
     * otherwise, decoded as UTF-8.
     */
    static HttpResp http(String urlStr, String method, Map<String, String> headers, String body, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
            if (body != null) {
                conn.setDoOutput(true);
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                // The fixed length is the UTF-8 byte count, not the char count; for example, two
                // CJK characters are 6 bytes.
                conn.setFixedLengthStreamingMode(b.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(b); }
            }
            int s = conn.getResponseCode();
            InputStream is = s < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[8192]; int n;
                // Reading stops once more than 512 KiB (524288 bytes) is buffered, so a large body
                // is cut off and the kept text can pass that size by up to one 8192-byte chunk;
                // read returning -1 ends the loop.
                while ((n = is.read(buf)) > 0) { bos.write(buf, 0, n); if (bos.size() > 512*1024) break; }
                is.close();
            }
            return new HttpResp(s, new String(bos.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new HttpResp(0, "ERR:" + e.getMessage());
        } finally { if (conn != null) conn.disconnect(); }
    }

    // ---------- SSDP 搜索（在时间窗口内持续接收响应） ----------
    static List<String> ssdpSearch(int windowMs) {
        // 去重 key 用 USN+"|"+location，保留顺序
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Returns unique LOCATION URLs heard during windowMs; any socket failure yields whatever
        // was collected so far, possibly an empty list.
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            // Because one receive can block for up to 600 ms, the loop can run past the window by
            // about that much; a 3500 ms window ends within about 4100 ms.
            sock.setSoTimeout(600); // 短超时，让 receive 在窗口内快速轮询
            sock.setBroadcast(true);
            // The broad ssdp:all search also catches renderers that do not answer the
            // MediaRenderer search; non-renderers are dropped later, when their description lacks
            // AVTransport.
            byte[][] msgs = {
                buildMsearch("urn:schemas-upnp-org:device:MediaRenderer:1"),
                buildMsearch("ssdp:all")
            };
            // SSDP multicast group; replies arrive as unicast on this same socket.
            // 目标可经系统属性 rongtv.ssdp.target（host:port）改指，缺省即 SSDP 组播组
            String[] target = System.getProperty("rongtv.ssdp.target", "239.255.255.250:1900").split(":");
            InetAddress group = InetAddress.getByName(target[0]);
            int port = Integer.parseInt(target[1]);
            for (byte[] m : msgs) {
                // A failed send is ignored so that the other search message can still go out.
                try { sock.send(new DatagramPacket(m, m.length, group, port)); } catch (Exception ignored) {}
            }
            long deadline = System.currentTimeMillis() + windowMs;
            // One buffer is reused for every packet, which is safe because its contents are copied
            // into a String before the next receive; datagrams longer than 4096 bytes are
            // truncated.
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); } catch (Exception e) { continue; } // 超时继续，不中断窗口
                String text = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
                // Keeps only M-SEARCH responses; NOTIFY announcements heard on the socket do not
                // start with "HTTP/1." and are skipped.
                if (!text.startsWith("HTTP/1.")) continue;
                String location = headerValue(text, "LOCATION");
                if (location == null || location.trim().isEmpty() || !safeUrl(location.trim())) continue;
                String usn = headerValue(text, "USN");
                // The key joins the trimmed USN, "|" and the location, so one device answering
                // both searches with the same USN and location collapses to one entry; a missing
                // USN gives a key that starts with "|".
                map.put((usn == null ? "" : usn.trim()) + "|" + location.trim(), location.trim());
            }
        } catch (Exception ignored) {
        } finally { if (sock != null) try { sock.close(); } catch (Exception ignored) {} }
        // Values are deduplicated again, so a location announced under several USNs is returned
        // once.
        return new ArrayList<>(new HashSet<>(map.values()));
    }

    /**
     * MX: 3 lets responders delay their replies by up to 3 seconds, which the 3500 ms window used
     * by searchDevicesJson covers.
     */
    static byte[] buildMsearch(String st) {
        String msg = "M-SEARCH * HTTP/1.1\r\n"
            + "HOST: 239.255.255.250:1900\r\n"
            + "MAN: \"ssdp:discover\"\r\n"
            + "MX: 3\r\n"
            + "ST: " + st + "\r\n\r\n";
        return msg.getBytes(StandardCharsets.UTF_8);
    }

    static String headerValue(String text, String name) {
        // The flags make matching case-insensitive and per line, so "Location:" and "location :"
        // both match; the first match wins, and the dot stops before the CR of a CRLF line end.
        Matcher m = Pattern.compile("(?im)^" + name + "\\s*:\\s*(.+)$").matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    // ---------- 设备描述 XML ----------
    static String xmlTag(String xml, String tag) {
        // The non-greedy match takes the first element with exactly this tag and returns "" when
        // there is none; a tag written with attributes or a namespace prefix does not match.
        Matcher m = Pattern.compile("<" + tag + ">([\\s\\S]*?)</" + tag + ">", Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /**
     * Ampersands are replaced first so the entities added by later replacements are not escaped
     * twice; "a<b&c" becomes "a&lt;b&amp;c".
     */
    static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Scans the service blocks in document order and keeps the first AVTransport and the first
     * ConnectionManager control URLs. Relative URLs are resolved against URLBase when present,
     * otherwise against the description URL.
     */
    static DlnaDevice parseDevice(String location, String xml) {
        DlnaDevice d = new DlnaDevice();
        d.location = location;
        // URLBase 优先作为相对地址基准
        String base = xmlTag(xml, "URLBase");
        String baseUrl = !base.isEmpty() ? base : location;

        Matcher sm = Pattern.compile("<service>([\\s\\S]*?)</service>", Pattern.CASE_INSENSITIVE).matcher(xml);
        while (sm.find()) {
            String block = sm.group(1);
            String st = xmlTag(block, "serviceType");
            String ctrl = xmlTag(block, "controlURL");
            if (ctrl.isEmpty()) continue;
            try {
                if (d.controlUrl.isEmpty() && Pattern.compile("AVTransport", Pattern.CASE_INSENSITIVE).matcher(st).find()) {
                    d.controlUrl = new URL(new URL(baseUrl), ctrl).toString();
                } else if (d.cmControlUrl.isEmpty() && Pattern.compile("ConnectionManager", Pattern.CASE_INSENSITIVE).matcher(st).find()) {
                    d.cmControlUrl = new URL(new URL(baseUrl), ctrl).toString();
                }
            } catch (Exception ignored) {}
            if (!d.controlUrl.isEmpty() && !d.cmControlUrl.isEmpty()) break;
        }
        // The search covers the whole document, so when devices are nested the first friendlyName,
        // usually the root device's, is used.
        String fn = xmlTag(xml, "friendlyName");
        d.name = fn.isEmpty() ? "未知设备" : fn;
        d.manufacturer = xmlTag(xml, "manufacturer");
        d.modelName = xmlTag(xml, "modelName");
        return d;
    }

    // ---------- SOAP 调用 ----------
    static HttpResp soap(String controlUrl, String action, String argsInnerXml, int timeoutMs) {
        return soapSvc("urn:schemas-upnp-org:service:AVTransport:1", controlUrl, action, argsInnerXml, timeoutMs);
    }

    static HttpResp soapCm(String controlUrl, String action, String argsInnerXml, int timeoutMs) {
        return soapSvc("urn:schemas-upnp-org:service:ConnectionManager:1", controlUrl, action, argsInnerXml, timeoutMs);
    }

    /**
     * argsInnerXml is inserted as-is, so callers must escape values themselves, as castTo does.
     * The SOAPACTION header is quoted "service#action", for example
     * "urn:schemas-upnp-org:service:AVTransport:1#Play".
     */
    private static HttpResp soapSvc(String service, String controlUrl, String action, String argsInnerXml, int timeoutMs) {
        String envelope =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><u:" + action + " xmlns:u=\"" + service + "\">"
            + argsInnerXml
            + "</u:" + action + "></s:Body></s:Envelope>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + service + "#" + action + "\"");
        return http(controlUrl, "POST", headers, envelope, timeoutMs);
    }

    // ---------- search / castTo / control ----------
    public interface Callback { void onResult(String json); }

    /** 在后台线程搜索 MediaRenderer 设备，回调 JSON 结果 */
    public void searchDevices(Callback cb) {
        // The callback runs on a pool thread, so cb must hand results to its own thread if it
        // needs to.
        pool.execute(() -> cb.onResult(searchDevicesJson()));
    }

    /** 同步搜索并返回 JSON */
    public String searchDevicesJson() {
        try {
            // The 3500 ms window is longer than the 3-second MX delay that responders may use.
            List<String> locations = ssdpSearch(3500);
            // 并发拉描述文件
            ExecutorService tp = Executors.newFixedThreadPool(Math.min(8, Math.max(2, locations.size())));
            List<Future<DlnaDevice>> futures = new ArrayList<>();
            List<DlnaDevice> devices = new ArrayList<>();
            // At most 30 descriptions are fetched; any further locations are ignored.
            int n = Math.min(30, locations.size());
            for (int i = 0; i < n; i++) {
                final String loc = locations.get(i);
                futures.add(tp.submit(() -> {
                    try {
                        HttpResp r = http(loc, "GET", null, null, 5000);
                        // A cheap text search skips descriptions that never mention AVTransport
                        // before the fuller parse.
                        if (r.status == 200 && r.text != null
                            && Pattern.compile("AVTransport", Pattern.CASE_INSENSITIVE).matcher(r.text).find()) {
                            DlnaDevice dev = parseDevice(loc, r.text);
                            // The resolved control URL is checked again because URLBase or
                            // controlURL can point somewhere other than the LOCATION host.
                            if (!dev.controlUrl.isEmpty() && safeUrl(dev.controlUrl)) return dev;
                        }
                    } catch (Exception ignored) {}
                    return null;
                }));
            }
            for (Future<DlnaDevice> f : futures) {
                try {
                    // Futures are awaited one after another, each for up to 10 s; failed or
                    // timed-out fetches are skipped, and shutdown does not interrupt tasks still
                    // running.
                    DlnaDevice dev = f.get(10, TimeUnit.SECONDS);
                    if (dev != null) devices.add(dev);
                } catch (Exception ignored) {}
            }
            tp.shutdown();

            // 去重：按去掉末尾斜杠的 controlUrl
            Set<String> seen = new HashSet<>();
            List<DlnaDevice> uniq = new ArrayList<>();
            for (DlnaDevice dev : devices) {
                String key = dev.controlUrl.replaceAll("/$", "");
                if (seen.contains(key)) continue;
                seen.add(key);
                uniq.add(dev);
            }
            StringBuilder sb = new StringBuilder("{\"ok\":true,\"devices\":[");
            for (int i = 0; i < uniq.size(); i++) {
                DlnaDevice d = uniq.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"name\":").append(jsonStr(d.name))
                  .append(",\"manufacturer\":").append(jsonStr(d.manufacturer))
                  .append(",\"modelName\":").append(jsonStr(d.modelName))
                  .append(",\"controlUrl\":").append(jsonStr(d.controlUrl))
                  .append(",\"cmControlUrl\":").append(jsonStr(d.cmControlUrl))
                  .append(",\"location\":").append(jsonStr(d.location)).append('}');
            }
            sb.append("]}");
            return sb.toString();
        } catch (Exception e) {
            return "{\"error\":" + jsonStr("设备搜索失败：" + e.getMessage()) + "}";
        }
    }

    static String jsonStr(String s) {
        if (s == null) s = "";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /** 投屏，upnpClass 默认 videoItem */
    public String castTo(String deviceUrl, String mediaUrl, String title) {
        return castTo(deviceUrl, mediaUrl, title, "object.item.videoItem");
    }

    /** 投屏（带 upnpClass 标识），upnpClass 为空时默认 videoItem */
    public String castTo(String deviceUrl, String mediaUrl, String title, String upnpClass) {
        String dev = deviceUrl == null ? "" : deviceUrl;
        String mUrl = mediaUrl == null ? "" : mediaUrl;
        // A null or empty title gets a default, and titles are cut to 100 UTF-16 units.
        String safeTitle = (title == null || title.isEmpty()) ? "融TV 播放" : title;
        if (safeTitle.length() > 100) safeTitle = safeTitle.substring(0, 100);
        if (!safeUrl(dev)) return "{\"error\":\"无效的设备控制地址\"}";
        if (!mUrl.matches("(?i)https?://\\S+")) return "{\"error\":\"无效的媒体地址\"}";

        String up = (upnpClass == null || upnpClass.isEmpty()) ? "object.item.videoItem" : upnpClass;
        // res MIME 按真实播放地址的格式注入
        String resMime = resMime(mUrl, up);
        // Builds a protocolInfo of the form http-get:*:MIME:*; a ".m3u8" URL gives
        // "http-get:*:application/vnd.apple.mpegurl:*".
        String videoTag = "<res protocolInfo=\"http-get:*:" + resMime + ":*\">" + escapeXml(mUrl) + "</res>";
        // The DIDL is escaped twice, once for its own values and again as a whole at the SOAP
        // argument, so an "&" in the URL reaches the envelope as "&amp;amp;" and decodes back to
        // "&amp;" inside the DIDL.
        String meta =
            "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
            + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
            + "<dc:title>" + escapeXml(safeTitle) + "</dc:title>"
            + "<upnp:class>" + up + "</upnp:class>"
            + videoTag
            + "</item></DIDL-Lite>";

        // The SetAVTransportURI response is not inspected; only the Play result decides the
        // returned JSON.
        soap(dev, "SetAVTransportURI",
            "<InstanceID>0</InstanceID>"
            + "<CurrentURI>" + escapeXml(mUrl) + "</CurrentURI>"
            + "<CurrentURIMetaData>" + escapeXml(meta) + "</CurrentURIMetaData>", 8000);
        HttpResp play = soap(dev, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", 8000);
        // Status 0 (transport failure) or any status of 400 or more, including a SOAP fault sent
        // as 500, produces the error JSON.
        if (play.status <= 0 || play.status >= 400) {
            return "{\"error\":\"电视已接收地址但播放指令被拒绝（HTTP " + play.status + "），请确认该流为电视可播放的 HLS/TS/MP4 格式\"}";
        }
        return "{\"ok\":true}";
    }

    /**
     * 按真实播放地址的文件扩展名确定 res 标签的 MIME 类型；先剥离 query/hash 后缀。
     */
    static String resMime(String url, String upnpClass) {
        String noQuery = (url == null ? "" : url).toLowerCase();
        int u = noQuery.indexOf('?');
        if (u >= 0) noQuery = noQuery.substring(0, u);
        u = noQuery.indexOf('#');
        if (u >= 0) noQuery = noQuery.substring(0, u);

        if (noQuery.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (noQuery.endsWith(".mp4"))  return "video/mp4";
        if (noQuery.endsWith(".flv"))  return "video/x-flv";
        if (noQuery.endsWith(".ts"))   return "video/mp2t";
        if (noQuery.endsWith(".jpg") || noQuery.endsWith(".jpeg")) return "image/jpeg";
        if (noQuery.endsWith(".png"))  return "image/png";

        // 通用流兜底：按类型映射
        String cls = upnpClass == null ? "" : upnpClass;
        if (cls.contains("imageItem")) return "image/jpeg";
        if (cls.contains("audioItem")) return "audio/mpeg";
        return "video/mp4";
    }

    // ---------- 渲染器能力（ConnectionManager.GetProtocolInfo） ----------
    /** 探测渲染器端原生支持的播放协议，返回 Sink 字符串（探测失败返回 null）。 */
    public String getProtocolInfo(String controlUrl) {
        // Returns null for an empty or rejected URL, a transport failure, an HTTP error or an
        // empty Sink element.
        String dev = controlUrl == null ? "" : controlUrl;
        if (dev.isEmpty() || !safeUrl(dev)) return null;
        try {
            // GetProtocolInfo takes no arguments, so an empty inner string produces an action
            // element with no children.
            HttpResp r = soapCm(dev, "GetProtocolInfo", "", 5000);
            if (r.status <= 0 || r.status >= 400) return null;
            String sink = xmlTag(r.text, "Sink");
            return sink.isEmpty() ? null : sink;
        } catch (Exception e) {
            return null;
        }
    }

    /** 判定 Sink 是否原生包含 HLS（vnd.apple.mpegurl / x-mpegurl / mpegurl）。 */
    static boolean sinkSupportsHls(String sink) {
        if (sink == null || sink.isEmpty()) return false;
        String s = sink.toLowerCase();
        // The "mpegurl" test alone already covers the other two; "http-get:*:audio/x-mpegurl:*"
        // returns true.
        return s.contains("vnd.apple.mpegurl") || s.contains("x-mpegurl") || s.contains("mpegurl");
    }

    /** control：Play/Pause/Stop AVTransport 控制 */
    public String control(String deviceUrl, String action) {
        // Lower-casing lets "PLAY" or "Pause" map onto the three supported actions.
        String a = (action == null ? "" : action).toLowerCase();
        String act; String inner;
        if ("play".equals(a)) { act = "Play"; inner = "<InstanceID>0</InstanceID><Speed>1</Speed>"; }
        else if ("pause".equals(a)) { act = "Pause"; inner = "<InstanceID>0</InstanceID>"; }
        else if ("stop".equals(a)) { act = "Stop"; inner = "<InstanceID>0</InstanceID>"; }
        else return "{\"error\":" + jsonStr("不支持的操作：" + action) + "}";

        String dev = deviceUrl == null ? "" : deviceUrl;
        if (!safeUrl(dev)) return "{\"error\":\"无效的设备控制地址\"}";
        // Play sends Speed 1 along with InstanceID 0, while Pause and Stop send only InstanceID 0.
        HttpResp r = soap(dev, act, inner, 8000);
        if (r.status <= 0 || r.status >= 400) {
            return "{\"error\":\"" + act + " 指令被拒绝（HTTP " + r.status + "）\"}";
        }
        return "{\"ok\":true}";
    }
}
