/*
 * 替身：频道承载页及其网页播放器（真实页面在此取不到）。作为 Robolectric 的 WebView 影子：
 * loadUrl 时“加载”页面（主文档失败，或请求一条带新签名的 m3u8 并 onPageFinished），
 * 注入的脚本（状态、全屏按钮、揭示门、隔离、续播、requestFullscreen）按下面这台播放器的当前状态作答；
 * 状态随 Activity 的操作而动：点中全屏按钮、双击画面或脚本请求全屏即进入全屏（可设为同时交出原生全屏视图），
 * 隔离让 video 铺满视口，播放时间按 Robolectric 时钟前进。
 */
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;

@Implements(WebView.class)
public class ChannelPage extends ShadowWebView {
    // ---- 页面的设定（测试在建 Activity 前设好，reset() 复原）----
    /** 播放器请求的 m3u8；null 表示页面不发 m3u8 请求。每次加载附上新签名 ?sign=N。 */
    public static String streamUrl;
    public static boolean mainFrameFails, playerStarts, hasFsButton, dblTapFullscreen, nativeFullscreenView, isolationCovers;
    /** 页面拒绝脚本的 play()：暂停后不再续播。 */
    public static boolean rejectsPlay;
    /** 当前（最近创建的）页面。 */
    public static ChannelPage current;

    public static void reset() {
        streamUrl = null;
        mainFrameFails = rejectsPlay = false;
        playerStarts = hasFsButton = dblTapFullscreen = nativeFullscreenView = isolationCovers = true;
        current = null;
    }

    static { reset(); }

    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    public int loads, errorCode;
    public boolean paused;
    private int signs;
    private boolean playing, fullscreen, isolated, stalled;
    private double ctBase;
    private long ctFrom;
    private long lastUpAt = -1000;

    // ---------- 页面加载 ----------
    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        current = this;
        loads++;
        // A real WebView fetches and renders the URL. Here nothing is loaded: after 300 ms on the
        // main looper only the WebViewClient callbacks fire, with error code -2
        // (WebViewClient.ERROR_HOST_LOOKUP) when the main frame fails.
        main.postDelayed(() -> {
            if (mainFrameFails) {
                getWebViewClient().onReceivedError(view, request(url, true), new WebResourceError() {
                    @Override public int getErrorCode() { return -2; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
                return;
            }
            // The request is passed to shouldInterceptRequest, but any response it returns is
            // ignored, whereas a real WebView would serve that response.
            if (streamUrl != null) getWebViewClient().shouldInterceptRequest(view, request(streamUrl + "?sign=" + (++signs), false));
            getWebViewClient().onPageFinished(view, url);
            if (playerStarts && !playing) play();
        }, 300);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // ---------- 播放器 ----------
    private double currentTime() {
        return playing && !paused && !stalled ? ctBase + (SystemClock.uptimeMillis() - ctFrom) / 1000.0 : ctBase;
    }

    private void play() { ctBase = currentTime(); ctFrom = SystemClock.uptimeMillis(); playing = true; paused = false; }

    public void pause() { ctBase = currentTime(); paused = true; }

    /** 画面卡住：时间不再前进。 */
    public void stall() { ctBase = currentTime(); stalled = true; }

    private void enterFullscreen() {
        if (fullscreen) return;
        fullscreen = true;
        if (nativeFullscreenView) {
            getWebChromeClient().onShowCustomView(new FrameLayout(view.getContext()), () -> fullscreen = false);
        }
    }

    /** 页面自己退出全屏（用户或站点所为）；Activity 收回原生全屏视图时只经回调置 fullscreen=false。 */
    public void exitFullscreen() {
        if (!fullscreen) return;
        fullscreen = false;
        if (nativeFullscreenView) getWebChromeClient().onHideCustomView();
    }

    private int iw() { return Math.max(1, view.getWidth()); }
    private int ih() { return Math.max(1, view.getHeight()); }

    // 视频矩形：内嵌时在页顶 16:9；全屏或隔离后铺满视口
    private int[] videoRect() {
        if (fullscreen || (isolated && isolationCovers)) return new int[]{0, 0, iw(), ih()};
        return new int[]{0, 0, iw(), iw() * 9 / 16};
    }

    private int[] buttonRect() {
        int[] v = videoRect();
        return new int[]{v[2] - 40, v[3] - 40, 32, 32};
    }

    private static boolean inside(int[] r, float x, float y) {
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    // 页面的视口即 WebView 布局所得的大小（否则 WebView 把 setFrame 交给不存在的内核，宽高恒为 0）
    @Implementation
    protected boolean setFrame(int l, int t, int r, int b) {
        return Shadow.directlyOn(view, View.class, "setFrame", ClassParameter.from(int.class, l),
                ClassParameter.from(int.class, t), ClassParameter.from(int.class, r), ClassParameter.from(int.class, b));
    }

    // ---------- 触摸 ----------
    @Implementation(methodName = "onTouchEvent")
    protected boolean pageTouch(MotionEvent ev) {
        // Only ACTION_UP is acted on, and every event is reported as consumed; a real WebView
        // would pass the touches to the page.
        if (ev.getAction() != MotionEvent.ACTION_UP) return true;
        float x = ev.getX(), y = ev.getY();
        boolean dbl = ev.getEventTime() - lastUpAt < 300;
        lastUpAt = ev.getEventTime();
        if (hasFsButton && inside(buttonRect(), x, y)) enterFullscreen();
        else if (dbl && dblTapFullscreen && inside(videoRect(), x, y)) enterFullscreen();
        return true;
    }

    // ---------- 脚本 ----------
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> cb) {
        // Unlike a real WebView, no script runs: answer picks the reply by substring match, an
        // unmatched script yields the string null, and the callback is posted to the main looper.
        super.evaluateJavascript(script, cb);
        String r = answer(script);
        if (cb != null) main.post(() -> cb.onReceiveValue(r == null ? "null" : quote(r)));
    }

    private String answer(String js) {
        if (js.contains("ISO_OK")) {
            isolated = true;
            if (paused && !rejectsPlay) play();
            return "ISO_OK";
        }
        if (js.contains("R_PLAY")) {
            if (!paused) return "R_OK";
            if (!rejectsPlay) play();
            return "R_PLAY";
        }
        if (js.contains("noapi")) {
            enterFullscreen();
            return "ok";
        }
        if (js.contains("covW")) {
            if (!fullscreen) return "{\"fs\":false}";
            return "{\"fs\":true,\"tag\":\"VIDEO\",\"covW\":100,\"covH\":100,\"hasV\":true}";
        }
        if (js.contains("[class*=")) {
            if (!hasFsButton) return "{}";
            int[] b = buttonRect();
            return "{\"fx\":" + (b[0] + b[2] / 2.0) / iw() + ",\"fy\":" + (b[1] + b[3] / 2.0) / ih() + "}";
        }
        if (js.contains("readyState")) {
            int[] v = videoRect();
            return "{\"ok\":true,\"rs\":" + (playing ? 4 : 0) + ",\"ct\":" + Math.round(currentTime() * 100) / 100.0
                    + ",\"p\":" + (paused || !playing) + ",\"e\":" + errorCode + ",\"fs\":" + fullscreen
                    + ",\"iw\":" + iw() + ",\"ih\":" + ih() + ",\"rl\":" + v[0] + ",\"rt\":" + v[1]
                    + ",\"rw\":" + v[2] + ",\"rh\":" + v[3] + "}";
        }
        return null;
    }

    // evaluateJavascript 把字符串结果按 JSON 字符串交回
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
