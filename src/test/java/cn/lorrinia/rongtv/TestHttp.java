/*
 * Sends one HttpURLConnection request for tests and keeps its status, connection and whole body in
 * memory. Asking for the response code in the constructor is what sends the request. The body is
 * read from the error stream when the status is 400 or above.
 */
package cn.lorrinia.rongtv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 测试用的最小 HTTP 客户端：不跟随重定向，错误码也读回正文。 */
final class TestHttp {
    final int status;
    final HttpURLConnection conn;
    final byte[] body;

    private TestHttp(HttpURLConnection c) throws IOException {
        conn = c;
        status = c.getResponseCode();
        // getErrorStream can return null when there is no error body, so the null check leaves
        // body as an empty array.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null) try (InputStream i = in) { i.transferTo(bos); }
        body = bos.toByteArray();
    }

    /** headers 依次为名、值。 */
    static TestHttp call(String method, String url, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // Headers come in name-value pairs; the i + 1 bound skips a trailing name that has no
        // value.
        for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        return new TestHttp(c);
    }

    static TestHttp get(String url, String... headers) throws IOException { return call("GET", url, headers); }

    String text() { return new String(body, StandardCharsets.UTF_8); }

    String header(String name) { return conn.getHeaderField(name); }
}
