/*
 * 替身：GztvRelaySource 读取的频道列表接口（真实接口在此取不到），只在回环地址上服务。
 * 在 /media-cloud-manage-app/liveChannel/queryLiveChannelList 上回 {"data":[{code, httpUrl, httpBackUrl}, …]}，
 * 条目由测试经 channel() 加入，通常指向 HlsOrigin。
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelApi implements AutoCloseable {
    private final JSONArray data = new JSONArray();
    private final HttpServer server;

    public ChannelApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media-cloud-manage-app/liveChannel/queryLiveChannelList", ex -> {
            byte[] b = ("{\"code\":0,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
    }

    /** 接口主机（给系统属性 rongtv.gztv.api）。 */
    public String host() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public ChannelApi channel(String code, String httpUrl, String httpBackUrl) throws JSONException {
        data.put(new JSONObject().put("code", code).put("httpUrl", httpUrl).put("httpBackUrl", httpBackUrl));
        return this;
    }

    @Override public void close() { server.stop(0); }
}
