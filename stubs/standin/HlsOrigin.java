/*
 * 替身：频道的 HLS 源站（真实源站在此取不到），只在回环地址上服务。
 * 自己生成主播放列表（两路码率）、滑动窗口的直播媒体列表和 MPEG-TS 分片（ADTS AAC 帧），
 * 记录每个请求的路径、Referer 与 User-Agent；fail() 指定的路径一律回 404。
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class HlsOrigin implements AutoCloseable {
    /** 一条请求：路径（含 query）、Referer、User-Agent。 */
    public static final class Req {
        public final String path, referer, userAgent;
        Req(String p, String r, String u) { path = p; referer = r; userAgent = u; }
    }

    static final int SEG_SEC = 2, WINDOW = 4;
    public final List<Req> requests = new CopyOnWriteArrayList<>();
    private final Set<String> failing = new CopyOnWriteArraySet<>();
    private final HttpServer server;

    public HlsOrigin() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** 如 url("live/master.m3u8")。 */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** 此后以 name 开头的路径（含 query，不含开头的 /）回 404。 */
    public void fail(String name) { failing.add(name); }

    /** 路径包含 part 的请求。 */
    public List<Req> requestsTo(String part) {
        List<Req> r = new CopyOnWriteArrayList<>();
        for (Req q : requests) if (q.path.contains(part)) r.add(q);
        return r;
    }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String full = ex.getRequestURI().toString();
        requests.add(new Req(full, ex.getRequestHeaders().getFirst("Referer"),
                ex.getRequestHeaders().getFirst("User-Agent")));
        String path = ex.getRequestURI().getPath().substring(1);
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        String type = "application/vnd.apple.mpegurl";
        boolean refused = false;
        for (String f : failing) refused |= full.startsWith("/" + f);
        if (refused) {
            // 照下面的 404 回
        } else if (name.equals("master.m3u8")) {
            body = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlo.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhi.m3u8\n").getBytes(StandardCharsets.UTF_8);
        } else if (name.endsWith(".m3u8")) {
            body = media(name.replace(".m3u8", "")).getBytes(StandardCharsets.UTF_8);
        } else if (name.endsWith(".ts")) {
            type = "video/mp2t";
            body = name.equals("init.ts") ? tables() : segment(Long.parseLong(name.replaceAll("\\D", "")));
        } else if (name.equals("page.html")) {
            type = "text/html";
            body = "<html>not a playlist</html>".getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        ex.close();
    }

    // 直播窗口按墙钟滑动：最近 WINDOW 个分片
    private static String media(String variant) {
        long last = System.currentTimeMillis() / 1000 / SEG_SEC;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG_SEC + "\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(last - WINDOW + 1).append('\n')
                .append("#EXT-X-MAP:URI=\"init.ts\"\n");
        for (long n = last - WINDOW + 1; n <= last; n++) {
            sb.append("#EXTINF:").append(SEG_SEC).append(".0,\n").append(variant).append("-seg").append(n).append(".ts\n");
        }
        return sb.toString();
    }

    // ---------- MPEG-TS：PAT + PMT（一路 ADTS AAC）+ 每分片一个 PES ----------
    private static final int PMT_PID = 0x1000, AUDIO_PID = 0x101;

    private static byte[] tables() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] pat = {0x00, 0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID};
        byte[] pmt = {0x00, 0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00};
        packets(out, 0, withCrc(pat), 0);
        packets(out, PMT_PID, withCrc(pmt), 0);
        return out.toByteArray();
    }

    private static byte[] segment(long n) {
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        int frames = SEG_SEC * 44100 / 1024;
        byte[] raw = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
        for (int i = 0; i < frames; i++) {
            int len = 7 + raw.length;
            // ADTS：MPEG-4、无 CRC、AAC LC、44.1 kHz、双声道
            es.write(0xFF); es.write(0xF1); es.write(0x50); es.write(0x80 | (len >> 11));
            es.write((len >> 3) & 0xFF); es.write(((len & 7) << 5) | 0x1F); es.write(0xFC);
            es.write(raw, 0, raw.length);
        }
        long pts = 90000L * SEG_SEC * n + 90000;
        byte[] data = es.toByteArray();
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        int pesLen = 3 + 5 + data.length;
        pes.write(0); pes.write(0); pes.write(1); pes.write(0xC0);
        pes.write(pesLen > 0xFFFF ? 0 : pesLen >> 8); pes.write(pesLen > 0xFFFF ? 0 : pesLen & 0xFF);
        pes.write(0x80); pes.write(0x80); pes.write(5);
        pes.write((int) (0x21 | ((pts >> 29) & 0x0E))); pes.write((int) (pts >> 22) & 0xFF);
        pes.write((int) (((pts >> 14) & 0xFE) | 1)); pes.write((int) (pts >> 7) & 0xFF);
        pes.write((int) (((pts << 1) & 0xFE) | 1));
        pes.write(data, 0, data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tables = tables();
        out.write(tables, 0, tables.length);
        packets(out, AUDIO_PID, pes.toByteArray(), 0);
        return out.toByteArray();
    }

    // 把一段负载切成 188 字节的 TS 包；不足的以适配域填充
    private static void packets(ByteArrayOutputStream out, int pid, byte[] payload, int cc) {
        for (int off = 0; off < payload.length; cc++) {
            int n = Math.min(184, payload.length - off);
            out.write(0x47);
            out.write((off == 0 ? 0x40 : 0) | (pid >> 8));
            out.write(pid & 0xFF);
            if (n == 184) {
                out.write(0x10 | (cc & 0x0F));
            } else {
                int af = 184 - n;
                out.write(0x30 | (cc & 0x0F));
                out.write(af - 1);
                if (af > 1) { out.write(0x00); for (int i = 2; i < af; i++) out.write(0xFF); }
            }
            out.write(payload, off, n);
            off += n;
        }
    }

    private static byte[] withCrc(byte[] section) {
        int crc = 0xFFFFFFFF;
        for (int i = 1; i < section.length; i++) {
            crc ^= (section[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        byte[] r = java.util.Arrays.copyOf(section, section.length + 4);
        for (int k = 0; k < 4; k++) r[section.length + k] = (byte) (crc >>> (24 - 8 * k));
        return r;
    }
}
