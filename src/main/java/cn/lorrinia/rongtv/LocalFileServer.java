/*
 * Runs a small HTTP server on a system-chosen port so that other devices on the local network can
 * fetch local content and relayed HLS playlists. publish registers a SourceProvider under a random
 * token and returns a LAN URL, and handle then serves the bytes with single-range Range support.
 * publishRelay registers a RelaySource whose playlist is fetched and cached for cacheMs. When
 * relaySegments is true, the playlist is also rewritten so that .ts segments pass through
 * serveSegment. The entries and relays maps are guarded by the instance lock, and each accepted
 * connection runs on its own daemon thread and is closed after one response.
 */
package cn.lorrinia.rongtv;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through get(). shutdown drops every token and closes the socket,
 * and the next publish call starts listening again on a new port, so URLs handed out earlier stop
 * resolving.
 */
public class LocalFileServer {

    /**
     * Content served by handle. open() is called once per GET, so each call must return a new
     * stream positioned at byte 0. A negative length() means the size is unknown: no
     * Content-Length is sent and bytes are copied until the stream ends.
     */
    public static interface SourceProvider {
        InputStream open() throws IOException;
        long length();
        String mime();
        String name();
    }

    /**
     * volatile so the unlocked first check in get() sees a fully constructed instance.
     */
    private static volatile LocalFileServer instance;

    public static LocalFileServer get() {
        if (instance == null) {
            synchronized (LocalFileServer.class) {
                if (instance == null) instance = new LocalFileServer();
            }
        }
        return instance;
    }

    /**
     * Both maps are plain HashMaps; they are only read or changed inside synchronized methods or
     * synchronized(this) blocks. Entry tokens begin with "t" and relay tokens with "r", so one
     * token cannot appear in both maps.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    private final Map<String, RelayEntry> relays = new HashMap<>();
    /**
     * The counter keeps tokens distinct within the process, and the 16 random bytes add 32 hex
     * characters after it.
     */
    private final AtomicInteger tokenSeq = new AtomicInteger(1);
    private final SecureRandom tokenRandom = new SecureRandom();

    /**
     * Only two relays are kept; registering a third drops whichever was least recently accessed.
     */
    private static final int RELAY_MAX_KEEP = 2;

    /**
     * Sent as User-Agent on every upstream request, both playlists and segments.
     */
    private static final String RELAY_UA =
            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    /**
     * server, port and running are set by ensureRunning and reset by shutdown. port 0 means
     * nothing is listening. running is volatile because serveLoop reads it on its own thread.
     */
    private ServerSocket server;
    private int port = 0;
    private volatile boolean running;

    private LocalFileServer() {}

    /**
     * Starts the server if needed, registers the provider under a new token and builds the URL.
     * Returns null when no LAN address is found or the socket could not be bound. In the file
     * name, every character other than word characters, CJK ideographs, dot, hyphen and
     * parentheses becomes an underscore: "my movie [1].mp4" gives "my_movie__1_.mp4". handle
     * routes only on the token, so the trailing name does not affect lookup.
     */
    public synchronized String publish(SourceProvider provider) {
        ensureRunning();
        String token = newToken("t");
        Entry e = new Entry();
        e.provider = provider;
        e.token = token;
        entries.put(token, e);
        String ip = localIp();
        if (ip == null || port == 0) return null;
        String name = provider.name() == null ? "video.mp4"
                : provider.name().replaceAll("[^\\w\\u4e00-\\u9fa5.\\-()]", "_");
        return "http://" + ip + ":" + port + "/" + token + "/" + name;
    }

    /**
     * Builds prefix + counter + hex, e.g. "t1" followed by 32 hex digits. Masking with 0xff turns
     * each signed byte into 0–255, so %02x always writes exactly two digits.
     */
    private String newToken(String prefix) {
        byte[] b = new byte[16];
        tokenRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix).append(tokenSeq.getAndIncrement());
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * running is cleared before the socket is closed, so the accept failure this causes in
     * serveLoop leads to an exit rather than a restart.
     */
    public synchronized void shutdown() {
        running = false;
        entries.clear();
        relays.clear();
        if (server != null) {
            try { server.close(); } catch (IOException ignore) {}
            server = null;
        }
        port = 0;
    }

    /**
     * Binding port 0 lets the system pick a free port. A bind failure is swallowed and leaves
     * running false and port 0, which publish and publishRelay check. Also called from serveLoop's
     * thread; being synchronized, it waits for the instance lock there.
     */
    private synchronized void ensureRunning() {
        if (running) return;
        try {
            server = new ServerSocket(0);
            port = server.getLocalPort();
            running = true;
            // A daemon thread does not keep the process alive on its own.
            Thread t = new Thread(this::serveLoop, "LocalFileServer");
            t.setDaemon(true);
            t.start();
        } catch (IOException ignore) {}
    }

    private void serveLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                // If a client sends nothing for 30 s, the header read in handle throws, and the
                // connection is closed by its catch.
                s.setSoTimeout(30000);
                Thread t = new Thread(() -> handle(s), "lfs-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) break;
                // The listening socket failed unexpectedly: restart on a new port.
                running = false;
                try {
                    if (server != null) server.close();
                } catch (IOException ignore) {}
                // The replacement socket gets a different port, so URLs already handed out still
                // name the old one.
                ensureRunning();
                // 新监听口由新线程接管，本线程退出
                break;
            }
        }
    }

    /**
     * Reads the request head, accepts only GET and HEAD, and dispatches on the first path segment:
     * a relayed .ts segment, a relay playlist, a published entry, or else 404. ISO_8859_1 maps
     * each byte to one char, so header text is kept byte for byte.
     */
    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            StringBuilder headBuf = new StringBuilder();
            byte[] tmp = new byte[4096];
            int n;
            // Reading stops at the blank line ending the headers, at 16 KiB, or when the client
            // stops sending. Any bytes read past the headers are ignored.
            while (headBuf.indexOf("\r\n\r\n") < 0 && headBuf.length() < 16 * 1024) {
                n = in.read(tmp);
                if (n <= 0) break;
                headBuf.append(new String(tmp, 0, n, StandardCharsets.ISO_8859_1));
            }
            String reqHead = headBuf.toString();
            String line = reqHead.split("\r\n")[0];
            boolean isHead = line.startsWith("HEAD");
            if (!line.startsWith("GET") && !isHead) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes());
                out.flush(); s.close(); return;
            }
            // A request line without a space has no parts[1]; the exception is caught below and
            // the socket is just closed.
            String[] parts = line.split(" ");
            String uri = parts[1];
            // "/r5abc/live.m3u8" gives "r5abc". A bare "/" gives the empty string, which matches
            // no token and ends in the 404.
            String tokenPart = uri.length() > 1 ? uri.substring(1).split("/")[0] : "";
            Entry e;
            RelayEntry relay;
            synchronized (this) {
                e = entries.get(tokenPart);
                relay = relays.get(tokenPart);
            }
            if (relay != null) {
                // Skips the leading slash, the token and the next slash: for "/r5abc/s00ff.ts" the
                // token has length 5, so substring(7) gives "s00ff.ts".
                String subPath = uri.length() > tokenPart.length() + 2
                        ? uri.substring(tokenPart.length() + 2) : "";
                // Segment names are only proxied when the source relays segments; any other path
                // under a relay token returns the playlist.
                if (subPath.endsWith(".ts") && relay.src.relaySegments()) {
                    serveSegment(s, out, relay, subPath, isHead);
                    return;
                }
                if (e == null) {
                    serveRelay(s, out, relay, isHead);
                    return;
                }
            }
            if (e == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                out.flush(); s.close(); return;
            }

            SourceProvider p = e.provider;
            long total = p.length();
            String mime = p.mime();
            // A null, empty or generic octet-stream type is reported as video/mp4.
            if (mime == null || mime.isEmpty() || "application/octet-stream".equals(mime))
                mime = "video/mp4";

            // Defaults to the whole content. With an unknown size (-1), contentLen below is -1 and
            // the copy runs until the source ends.
            long start = 0, end = total - 1;
            boolean partial = false;
            int rg = reqHead.indexOf("Range:");
            if (rg >= 0) {
                // Only the first "Range:" header is read, and only the first range in it.
                // "bytes=100-" with total 1000 gives start 100, end 999 and Content-Length 900.
                // "bytes=500-2000" is clamped to end 999. "bytes=-100" asks for the last 100
                // bytes, 900-999. A start at or past the size gets a 416.
                String v = reqHead.substring(rg + 6, reqHead.indexOf("\r\n", rg)).trim();
                Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(v);
                if (m.find()) {
                    String s1 = m.group(1), s2 = m.group(2);
                    start = s1.isEmpty() ? (s2.isEmpty() ? 0 : Math.max(0, total - Long.parseLong(s2)))
                            : Long.parseLong(s1);
                    // The end is taken from the request only when both numbers are given. Open
                    // ("100-") and suffix ("-100") forms keep end at total - 1.
                    end = s2.isEmpty() || s1.isEmpty() ? end : Long.parseLong(s2);
                    // With an unknown size (-1), both this 416 check and the clamp below are
                    // skipped.
                    if (total >= 0 && start >= total) {
                        out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.flush(); s.close(); return;
                    }
                    if (total > 0 && end >= total) end = total - 1;
                    partial = start <= end;
                }
            }

            // A length of -1 means no Content-Length header; Connection: close then marks the end
            // of the body.
            long contentLen = total >= 0 ? (end - start + 1) : -1;
            StringBuilder resp = new StringBuilder();
            resp.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            resp.append("Content-Type: ").append(mime).append("\r\n");
            resp.append("Accept-Ranges: bytes\r\n");
            if (total >= 0) resp.append("Content-Length: ").append(contentLen).append("\r\n");
            if (partial) {
                resp.append("Content-Range: bytes ")
                    .append(start).append('-').append(end).append('/').append(total)
                    .append("\r\n");
            }
            resp.append("Connection: close\r\n\r\n");
            out.write(resp.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            // HEAD gets the same headers without the source ever being opened.
            if (isHead) { s.close(); return; }

            InputStream src = p.open();
            try {
                long skipped = 0;
                // skip may move less than asked, so it repeats until start is reached. A return of
                // 0 or less ends skipping.
                while (skipped < start) {
                    long s2 = src.skip(start - skipped);
                    if (s2 <= 0) break;
                    skipped += s2;
                }
                byte[] buf = new byte[64 * 1024];
                long sent = 0;
                while (contentLen < 0 || sent < contentLen) {
                    // Limits each read to the bytes still owed, so exactly contentLen bytes go
                    // out. With 900 bytes remaining and a 64 KiB buffer, cap is 900.
                    int cap = (int) Math.min(buf.length,
                            contentLen < 0 ? buf.length : contentLen - sent);
                    int r = src.read(buf, 0, cap);
                    if (r <= 0) break;
                    out.write(buf, 0, r);
                    out.flush();
                    sent += r;
                }
            } finally {
                try { src.close(); } catch (IOException ignore) {}
            }
            s.close();
        } catch (Exception e) {
            try { s.close(); } catch (IOException ignore) {}
        }
    }


    /**
     * Order matters: the token is assigned before any prefetch, because rewriteSegments builds
     * segment URLs from it. With prefetch, a failed or empty fetch returns null and nothing is
     * registered. Without it, the first fetch happens on the first client request in serveRelay.
     */
    public String publishRelay(RelaySource source, boolean prefetch) {
        if (port == 0) ensureRunning();
        if (port == 0) return null;
        RelayEntry re = new RelayEntry();
        re.src = source;
        re.token = newToken("r");

        if (prefetch) {
            try {
                byte[] body = source.fetch();
                if (body == null || body.length == 0) return null;
                cacheData(re, body);
            } catch (IOException e) {
                return null;
            }
        }
        // Stamping lastAccess now makes the new relay the most recent, so the eviction right after
        // keeps it.
        re.lastAccess = System.currentTimeMillis();
        synchronized (this) {
            relays.put(re.token, re);
            evictRelaysLocked();
        }
        String ip = localIp();
        if (ip == null) return null;
        return "http://" + ip + ":" + port + "/" + re.token + "/live.m3u8";
    }

    // Keeps only the most recently accessed relays; caller must hold the lock.
    private void evictRelaysLocked() {
        // With relays last accessed at 100, 300 and 200, sorting newest first gives 300, 200, 100,
        // and only the one at 100 is removed.
        if (relays.size() <= RELAY_MAX_KEEP) return;
        List<RelayEntry> list = new ArrayList<>(relays.values());
        Collections.sort(list, (a, b) -> Long.compare(b.lastAccess, a.lastAccess));
        for (int i = RELAY_MAX_KEEP; i < list.size(); i++) {
            relays.remove(list.get(i).token);
        }
    }

    /**
     * Serves the cached playlist, refetching when nothing is cached or the cache is at least
     * cacheMs old. If the refetch fails, a stale copy is still served. For a PassRelaySource whose
     * URL did not return a playlist, with nothing cached, the client gets a 302 to that URL
     * instead. Otherwise a missing body gives 502.
     */
    private void serveRelay(Socket s, OutputStream out, RelayEntry re, boolean isHead)
            throws IOException {
        long now = System.currentTimeMillis();
        byte[] body = re.data;
        // With cacheMs 4000, a request 3999 ms after caching reuses the data; one at 4000 ms
        // refetches.
        if (body == null || now - re.cacheAt >= re.src.cacheMs()) {
            try {
                byte[] fresh = re.src.fetch();
                // An empty fetch result leaves the previous cache in place.
                if (fresh != null && fresh.length > 0) body = cacheData(re, fresh);
            } catch (IOException e) {
                // isNotPlaylist reflects the last fetch that got a body from the upstream URL; an
                // HTTP error before that point leaves it unchanged.
                if (re.src instanceof PassRelaySource) {
                    PassRelaySource pr = (PassRelaySource) re.src;
                    if (pr.isNotPlaylist() && body == null) {
                        String redirect = pr.getUrl();
                        String loc = "HTTP/1.1 302 Found\r\nLocation: " + redirect + "\r\n"
                                + "Content-Length: 0\r\nConnection: close\r\n\r\n";
                        out.write(loc.getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        s.close();
                        return;
                    }
                }
            }
        }
        // Updated even when the reply will be 502, which keeps an actively requested relay from
        // being evicted.
        re.lastAccess = now;
        if (body == null || body.length == 0) {
            out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush(); s.close(); return;
        }
        out.write((
            "HTTP/1.1 200 OK\r\n"
          + "Content-Type: application/vnd.apple.mpegurl\r\n"
          + "transferMode.dlna.org: Streaming\r\n"
          + "Access-Control-Allow-Origin: *\r\n"
          + "Content-Length: " + body.length + "\r\n"
          + "Connection: close\r\n\r\n"
        ).getBytes(StandardCharsets.ISO_8859_1));
        if (!isHead) out.write(body);
        out.flush();
        s.close();
    }

    /**
     * Rewrites segment lines before storing, so the cache holds local URLs. The stored array is
     * returned so the caller serves exactly what was cached.
     */
    private static byte[] cacheData(RelayEntry re, byte[] body) {
        if (re.src.relaySegments()) {
            body = rewriteSegments(body, re);
        }
        re.data = body;
        re.cacheAt = System.currentTimeMillis();
        return body;
    }

    // Replaces each segment URI with a local proxy URL and remembers the mapping.
    private static byte[] rewriteSegments(byte[] body, RelayEntry re) {
        try {
            String pl = new String(body, StandardCharsets.UTF_8);
            String ip = localIp();
            if (ip == null) return body;
            LocalFileServer srv = LocalFileServer.get();
            // Segment URLs use the singleton's port, since relays are only registered on the
            // singleton.
            if (srv == null || srv.port == 0) return body;
            String base = "http://" + ip + ":" + srv.port + "/" + re.token + "/";
            String[] lines = pl.split("\r?\n");
            StringBuilder sb = new StringBuilder(pl.length() + 256);
            synchronized (re.segMap) {
                // Clearing once past 600 mappings bounds growth. Segments in this playlist are
                // re-added below, but names from earlier refreshes then answer 404.
                if (re.segMap.size() > 600) re.segMap.clear();
                for (String l : lines) {
                    String t = l.trim();
                    // Tag lines pass through unchanged, including any URI="..." attributes, so
                    // only plain URI lines are proxied.
                    if (t.isEmpty() || t.startsWith("#")) {
                        sb.append(l).append('\n');
                        continue;
                    }
                    // t is already absolute because playlistBytes ran absolutize. Hashing the full
                    // URL gives the same local name on every refresh, so repeated listings map to
                    // one entry.
                    String segUrl = segName(t);
                    re.segMap.put(segUrl, t);
                    sb.append(base).append(segUrl).append('\n');
                }
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return body;
        }
    }

    // Stable file name derived from a polynomial hash of the segment URL.
    private static String segName(String absSeg) {
        // Starts from a fixed seed and, for each char, sets h = h * 31 + c, wrapping on long
        // overflow. %016x prints a negative long as its two's-complement bits, so the name is
        // always "s" + 16 hex digits + ".ts".
        long h = 1125899906842597L;
        for (int i = 0; i < absSeg.length(); i++) {
            h = h * 31 + absSeg.charAt(i);
        }
        return String.format(Locale.US, "s%016x.ts", h);
    }

    /**
     * Maps the local segment name back to its upstream URL, requests it with the relay User-Agent
     * and optional Referer, and streams the body back. Only upstream 200 is accepted; any other
     * code or failure is answered with 502 where the output still allows it. Content-Length is
     * forwarded only when the upstream reports it.
     */
    private void serveSegment(Socket s, OutputStream out, RelayEntry re, String segName, boolean isHead) {
        HttpURLConnection c = null;
        try {
            String target;
            synchronized (re.segMap) {
                target = re.segMap.get(segName);
            }
            // Touched even for unknown names, so a player polling segments keeps its relay from
            // being evicted.
            re.lastAccess = System.currentTimeMillis();
            if (target == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                s.close();
                return;
            }
            c = (HttpURLConnection) new URL(target).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            // HEAD 只向上游问头，不取分片正文
            if (isHead) c.setRequestMethod("HEAD");
            c.setRequestProperty("User-Agent", RELAY_UA);
            c.setRequestProperty("Accept", "*/*");
            String ref = re.src.referer();
            if (ref != null && !ref.isEmpty()) c.setRequestProperty("Referer", ref);
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("seg http " + code);
            long len = c.getContentLength();
            StringBuilder h = new StringBuilder(512);
            h.append("HTTP/1.1 200 OK\r\n")
             .append("Content-Type: video/mp2t\r\n")
             .append("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0\r\n")
             .append("transferMode.dlna.org: Streaming\r\n")
             .append("Access-Control-Allow-Origin: *\r\n");
            if (len >= 0) h.append("Content-Length: ").append(len).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = c.getInputStream();
            try {
                byte[] buf = new byte[64 * 1024];
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    out.flush();
                }
            } finally {
                try { in.close(); } catch (IOException ignore) {}
            }
        } catch (Exception e) {
            try {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException ignore) {}
        } finally {
            if (c != null) c.disconnect();
            try { s.close(); } catch (IOException ignore) {}
        }
    }

    /**
     * An empty referer means no Referer header is sent.
     */
    static String httpGetText(String url, int timeoutMs) throws IOException {
        return httpGetText(url, timeoutMs, "");
    }

    /**
     * Returns the body of a 200 response as UTF-8 text; any other status throws. A leading
     * byte-order mark is dropped so the callers' startsWith("#EXTM3U") checks still match. The
     * connection is disconnected in finally on every path.
     */
    static String httpGetText(String url, int timeoutMs, String referer) throws IOException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", RELAY_UA);
            c.setRequestProperty("Accept", "*/*");
            if (referer != null && !referer.isEmpty()) {
                c.setRequestProperty("Referer", referer);
            }
            int code = c.getResponseCode();
            if (code != 200) {
                throw new IOException("http " + code + " for " + url);
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            int total = 0;
            while ((r = in.read(buf)) > 0) {
                bo.write(buf, 0, r);
                total += r;
                // Checked after each chunk: a body of up to 524288 bytes is accepted, and the
                // chunk that crosses that limit throws.
                if (total > 512 * 1024) {
                    in.close();
                    throw new IOException("relay body too large: " + url);
                }
            }
            in.close();
            String text = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static byte[] playlistBytes(String playlist, String baseUrl) throws IOException {
        return playlistBytes(playlist, baseUrl, "");
    }

    /**
     * Replaces a master playlist with its chosen variant, then resolves relative URIs against
     * baseUrl as given, and returns the result as UTF-8 bytes.
     */
    static byte[] playlistBytes(String playlist, String baseUrl, String referer) throws IOException {
        String pl = expandMaster(playlist, baseUrl, 0, referer);
        return absolutize(pl, baseUrl).getBytes(StandardCharsets.UTF_8);
    }

    private static String expandMaster(String pl, String baseUrl, int depth) throws IOException {
        return expandMaster(pl, baseUrl, depth, "");
    }

    // Follows a master playlist to its highest-bandwidth variant, up to two levels deep.
    private static String expandMaster(String pl, String baseUrl, int depth, String referer)
            throws IOException {
        // depth starts at 0, so at most two variant fetches happen (master, then variant, then a
        // nested variant), and the playlist reached at depth 2 is returned as is.
        if (depth >= 2 || !pl.contains("#EXT-X-STREAM-INF")) return pl;
        String[] lines = pl.split("\r?\n");
        long bestBw = -1;
        String bestUri = null;
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].trim();
            if (!l.startsWith("#EXT-X-STREAM-INF")) continue;
            // A STREAM-INF line without BANDWIDTH counts as 0. Because the comparison is strict,
            // the first of equal bandwidths wins: for 800000, 1500000, 1500000 the first 1500000
            // variant is chosen. Its URI is the next line that is not empty or a comment.
            long bw = 0;
            Matcher m = Pattern.compile("BANDWIDTH=(\\d+)").matcher(l);
            if (m.find()) bw = Long.parseLong(m.group(1));
            if (bw <= bestBw) continue;
            for (int j = i + 1; j < lines.length; j++) {
                String uri = lines[j].trim();
                if (uri.isEmpty() || uri.startsWith("#")) continue;
                bestBw = bw;
                bestUri = uri;
                break;
            }
        }
        if (bestUri == null) return pl;
        String absUrl = resolveUrl(baseUrl, bestUri);
        String sub = httpGetText(absUrl, 15000, referer);
        // A variant response that is not a playlist leaves the master text unchanged.
        if (sub == null || !sub.startsWith("#EXTM3U")) return pl;
        return expandMaster(sub, absUrl, depth + 1, referer);
    }

    /**
     * Plain URI lines are resolved against baseUrl, and each URI="..." inside a tag line is
     * resolved too. For example, base .../live/index.m3u8 and line seg1.ts give .../live/seg1.ts.
     * Line endings become \n. On any exception the input is returned untouched.
     */
    static String absolutize(String playlist, String baseUrl) {
        try {
            String[] lines = playlist.split("\r?\n");
            StringBuilder sb = new StringBuilder(playlist.length() + 256);
            for (String l : lines) {
                String t = l.trim();
                if (t.isEmpty() || t.startsWith("#")) {
                    if (t.startsWith("#") && t.contains("URI=\"")) {
                        Matcher m = Pattern.compile("URI=\"([^\"]+)\"").matcher(t);
                        StringBuffer sb2 = new StringBuffer();
                        while (m.find()) {
                            // quoteReplacement stops $ or \ in a resolved URL from being read as
                            // group references by appendReplacement.
                            m.appendReplacement(sb2, "URI=\"" + Matcher.quoteReplacement(
                                    resolveUrl(baseUrl, m.group(1))) + "\"");
                        }
                        m.appendTail(sb2);
                        sb.append(sb2).append('\n');
                    } else {
                        sb.append(l).append('\n');
                    }
                } else {
                    sb.append(resolveUrl(baseUrl, t)).append('\n');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return playlist;
        }
    }

    /**
     * Uses standard URL resolution, so an already absolute ref comes back unchanged. If either URL
     * is malformed, ref is returned as is.
     */
    private static String resolveUrl(String baseUrl, String ref) {
        try {
            return new URL(new URL(baseUrl), ref).toString();
        } catch (Exception e) {
            return ref;
        }
    }


    /**
     * Otherwise takes the first site-local dotted-quad address on an interface that is up and not
     * loopback, in the order the system lists them. The regex excludes IPv6 addresses. Returns
     * null when nothing matches or enumeration fails.
     */
    public static String localIp() {
        // 系统属性 rongtv.lan.ip 指定对外通告的地址；未设时自动找局域网地址
        String set = System.getProperty("rongtv.lan.ip");
        if (set != null && !set.isEmpty()) return set;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && !addr.isSiteLocalAddress()) continue;
                    String s = addr.getHostAddress();
                    if (s != null && s.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) return s;
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    private static class Entry {
        SourceProvider provider;
        String token;
    }

    /**
     * data, cacheAt and lastAccess are written by connection threads and read by others, so they
     * are volatile. segMap is guarded by its own monitor, not the server lock.
     */
    private static class RelayEntry {
        RelaySource src;
        String token;
        volatile byte[] data;
        volatile long cacheAt;
        volatile long lastAccess;
        final Map<String, String> segMap = new HashMap<>();
    }

    /**
     * fetch returns the playlist bytes to serve, with URIs already absolute; cacheMs is how long
     * they are reused. relaySegments turns on the .ts proxy, and referer is sent with segment
     * requests when not empty.
     */
    public static interface RelaySource {
        byte[] fetch() throws IOException;
        int cacheMs();
        default boolean relaySegments() { return false; }
        default String referer() { return ""; }
    }

    /**
     * Relays one playlist URL. The referer is trimmed and a null becomes empty. fetch records in
     * notPlaylist whether the response was a playlist, and serveRelay reads that flag to decide on
     * a 302. Fetched playlists are reused for 4 s.
     */
    public static class PassRelaySource implements RelaySource {
        private final String url;
        private final boolean relaySegs;
        private final String referer;
        private volatile boolean notPlaylist;
        public PassRelaySource(String url) { this(url, false, ""); }
        public PassRelaySource(String url, boolean relaySegs) { this(url, relaySegs, ""); }
        public PassRelaySource(String url, boolean relaySegs, String referer) {
            this.url = url;
            this.relaySegs = relaySegs;
            this.referer = referer == null ? "" : referer.trim();
        }
        public String getUrl() { return url; }
        public boolean isNotPlaylist() { return notPlaylist; }
        public boolean relaySegments() { return relaySegs; }
        public String referer() { return referer; }
        public byte[] fetch() throws IOException {
            String text = httpGetText(url, 15000, referer);
            if (text == null || !text.startsWith("#EXTM3U")) {
                notPlaylist = true;
                throw new IOException("not a m3u8 playlist: " + url);
            }
            notPlaylist = false;
            return playlistBytes(text, url, referer);
        }
        public int cacheMs() { return 4000; }
    }

    /**
     * Wraps a content URI. length() opens an asset descriptor and returns its length, or -1 when
     * it cannot be opened. An empty or null mime falls back to guessMime(filename), and a null
     * filename gives "video.mp4".
     */
    public static SourceProvider fromUri(final Context ctx, final Uri uri,
                                         final String mime, final String filename) {
        return new SourceProvider() {
            public InputStream open() throws IOException {
                return ctx.getContentResolver().openInputStream(uri);
            }
            public long length() {
                try {
                    AssetFileDescriptor fd =
                            ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
                    if (fd != null) { long l = fd.getLength(); fd.close(); return l; }
                } catch (Exception ignore) {}
                return -1;
            }
            public String mime() { return mime == null || mime.isEmpty() ? guessMime(filename) : mime; }
            public String name() { return filename == null ? "video.mp4" : filename; }
        };
    }

    /**
     * Fetches a channel list as JSON and takes the first item whose trimmed "code" equals this
     * code and has a usable httpUrl, falling back to httpBackUrl. It then loads that playlist,
     * expands and absolutizes it, and serves it for 10 s with segments always proxied. No Referer
     * is sent.
     */
    public static class GztvRelaySource implements RelaySource {
        /** 接口主机，可经系统属性 rongtv.gztv.api 改指。 */
        private static final String API_HOST = "https://gzbn.gztv.com:7443";
        private static final String API =
                "/media-cloud-manage-app/liveChannel/queryLiveChannelList?type=1";
        private final String code;
        public GztvRelaySource(String code) { this.code = code == null ? "" : code.trim(); }
        public byte[] fetch() throws IOException {
            String json = httpGetText(System.getProperty("rongtv.gztv.api", API_HOST) + API, 12000);
            String playUrl = null;
            try {
                JSONObject root = new JSONObject(json);
                JSONArray data = root.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject it = data.optJSONObject(i);
                        if (it == null) continue;
                        String c = it.optString("code", "");
                        if (c == null || !code.equals(c.trim())) continue;
                        String http = it.optString("httpUrl", "");
                        // An empty value or the literal text "null" counts as missing.
                        if (http == null || http.isEmpty() || "null".equals(http)) {
                            http = it.optString("httpBackUrl", "");
                        }
                        if (http != null && !http.isEmpty() && !"null".equals(http)) {
                            playUrl = http;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any JSON error becomes an IOException, so serveRelay treats it like a failed
                // fetch.
                throw new IOException("gztv api json parse failed");
            }
            if (playUrl == null) throw new IOException("gztv channel not found: " + code);
            String playlist = httpGetText(playUrl, 12000);
            if (playlist == null || !playlist.startsWith("#EXTM3U")) {
                throw new IOException("gztv playlist not m3u8");
            }
            return playlistBytes(playlist, playUrl);
        }
        public int cacheMs() { return 10000; }
        public boolean relaySegments() { return true; }
    }

    /**
     * Looks up the lowercased text after the last dot in the system MIME table: "clip.MKV" is
     * looked up as "mkv". A missing extension or an unknown one gives video/mp4.
     */
    static String guessMime(String filename) {
        if (filename == null) return "video/mp4";
        int i = filename.lastIndexOf('.');
        if (i < 0) return "video/mp4";
        String ext = filename.substring(i + 1).toLowerCase(Locale.US);
        String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (guess != null) return guess;
        return "video/mp4";
    }
}
