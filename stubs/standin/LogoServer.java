/*
 * 替身：台标服务器（真实服务器在此取不到），只在回环地址上服务一个文件夹里的图片。
 * /vlogos/<id>.<ext> 按 id 找到该 id 的文件并以其类型回（扩展名以文件为准）；
 * /api/srcurls/logos/manifest 回 {"ok":true,"items":[{"id":..,"h":..}]}，h 为各文件内容的 SHA-1；
 * failManifest 置位时清单回 500。记录每个请求的路径。
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogoServer implements AutoCloseable {
    public final File dir;
    public volatile boolean failManifest;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LogoServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** 服务器主机（给系统属性 rongtv.vlogo.host）。 */
    public String host() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        byte[] body = null;
        String type = "application/json";
        try {
            if (path.equals("/api/srcurls/logos/manifest") && !failManifest) {
                StringBuilder items = new StringBuilder();
                for (File f : files()) {
                    if (items.length() > 0) items.append(',');
                    items.append("{\"id\":").append(f.getName().split("\\.")[0]).append(",\"h\":\"").append(sha1(f)).append("\"}");
                }
                body = ("{\"ok\":true,\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/vlogos/")) {
                String id = path.substring(8).split("\\.")[0];
                for (File f : files()) {
                    if (!f.getName().startsWith(id + ".")) continue;
                    body = Files.readAllBytes(f.toPath());
                    String ext = f.getName().substring(id.length() + 1);
                    type = "image/" + (ext.equals("jpg") ? "jpeg" : ext.equals("svg") ? "svg+xml" : ext);
                }
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(path.startsWith("/vlogos/") ? 404 : 500, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        ex.close();
    }

    private File[] files() {
        File[] fs = dir.listFiles();
        return fs == null ? new File[0] : fs;
    }

    private static String sha1(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
