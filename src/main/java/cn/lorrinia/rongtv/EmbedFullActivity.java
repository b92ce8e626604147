/*
 * Plays one live channel by loading its web page in a WebView held at alpha 0 and polling the
 * page's media element through injected scripts until its playback time advances. It then either
 * pushes the page player into fullscreen with synthetic touches and script, or, when the "mode"
 * extra is "embed", restyles the page so its video fills the viewport. The page is revealed only
 * after repeated coverage checks, then health-checked every 5 s. One state field gates every
 * delayed callback so stale steps exit. Any failure switches to ExoPlayer on the newest captured
 * .m3u8 URL; back shows a copyable log.
 */
package cn.lorrinia.rongtv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler posts, evaluateJavascript callbacks and view changes all run on the main looper, so
 * state and the counters are used from one thread. The exception is shouldInterceptRequest, which
 * runs on a WebView background thread and writes the capture fields and the log.
 */
public class EmbedFullActivity extends Activity {

    /**
     * Loaded once in onResume and again by ensureFreshUrl whenever the cached stream URL is too
     * old, so both page loads feed the same .m3u8 capture.
     */
    private static final String PAGE_URL = "https://m.gdtv.cn/tvChannelDetail/43";
    /**
     * Sent as the Referer header on every HTTP request ExoPlayer makes during the direct-stream
     * fallback.
     */
    private static final String REFERER = "https://www.gdtv.cn/";
    /**
     * Shown in the first log line, the overlay status and the embed-mode bar.
     */
    private static final String CH_NAME = "广东卫视（荔枝电视43）";

    /**
     * Counted from the moment freshenKick runs, which is normally 800 ms after the last
     * onPageFinished, or at most 4 s after it.
     */
    private static final long POLL_FIRST_MS = 2500L;   // 起播轮询：首次（页面就绪后）
    private static final long POLL_GAP_MS = 1500L;     // 起播轮询：间隔
    /**
     * Measured against pollStartAt, which is set right after loadUrl, so page loading also uses up
     * this budget. For example, a 6 s load plus the 2.5 s first delay leaves about 36 s, roughly
     * 24 polls at 1.5 s apart, and fewer when readState itself is slow.
     */
    private static final long PLAY_TIMEOUT_MS = 45000L;// 起播最长等待 45s
    private static final long TAP_CHECK_MS = 2500L;
    private static final long REVEAL_GUARD_MS = 1500L; // 全屏确认后到首道揭示门的等待
    /**
     * ensureFreshUrl adds 2000 per tick and gives up once the total reaches this, so the wait ends
     * on the 13th tick, about 26 s after the reload.
     */
    private static final long EXO_WAIT_MS = 25000L;    // 兜底等一条新鲜签名的最长时间
    /**
     * Compared with wall-clock age from System.currentTimeMillis. For example, a URL captured 40 s
     * ago is reused directly, while one captured 120 s ago triggers a page reload.
     */
    private static final long FRESH_MS = 90000L;       // 签名“新鲜度”判定窗（<90s 直接可用）
    /**
     * healthTick reschedules itself at this interval only while state stays ST_LIVE.
     */
    private static final long HEALTH_GAP_MS = 5000L;   // 健康巡检间隔
    /**
     * The first health reading only records liveCt. With 5 s gaps and a limit of 2, the earliest
     * stall fallback therefore comes on the third reading, about 15 s after the reveal.
     */
    private static final int STALL_MAX = 2;            // 连续几次无进展判停滞（~10s）

    // ========== 状态机 ==========
    // LOAD 加载 -> POLL 轮询起播 -> TAP 全屏化(多策略+确认) -> LIVE 全屏播放(解掩+静默健康巡检)
    // 任何失败 -> EXO 原生直播兜底（不揭示台站页）；用户显式停止 -> REPORT 实验日志页
    private static final int ST_LOAD = 0, ST_POLL = 1, ST_TAP = 2, ST_LIVE = 3, ST_EXO = 4, ST_FAIL = 5, ST_REPORT = 6;
    /**
     * Names line up with the ST_ constants by position, 0 to 6. fallbackExo never leaves ST_EXO,
     * ST_FAIL or ST_REPORT. fail can still move ST_EXO to ST_FAIL.
     */
    private static final String[] ST_NAME = {"加载", "轮询起播", "全屏化", "全屏播放", "直连兜底", "失败", "回报"};
    /**
     * Every scheduled step re-checks this before acting. That check is what cancels an in-flight
     * strategy once another path has switched state.
     */
    private int state = ST_LOAD;

    // ========== UI ==========
    private FrameLayout root, stage, overlay, report;
    /**
     * Created in onResume rather than onCreate and nulled in onDestroy; readState, the fallback
     * and teardown check it for null before use.
     */
    private WebView webView;
    /**
     * Sits under the overlay, so it only becomes visible once the overlay is hidden on ExoPlayer
     * READY.
     */
    private PlayerView playerView;
    /**
     * Replaced on every startExo call after releaseExo discards the previous instance; it is null
     * whenever no fallback player exists.
     */
    private ExoPlayer exoPlayer;
    /**
     * The two status lines live in the overlay; logTv lives in the report screen.
     */
    private TextView tvStatus, tvSub, logTv;

    /**
     * Main-looper handler for every delay in the flow; stopAll clears all its pending callbacks at
     * once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps every log line for the life of the activity. Each log call rewrites the whole text
     * into logTv, and copyLog puts the same text on the clipboard.
     */
    private final StringBuffer logSb = new StringBuffer();

    /**
     * started makes onResume set up the WebView only once, even across pause and resume. kicked
     * makes the poll loop start only once, even though onPageFinished fires again when
     * ensureFreshUrl reloads the page.
     */
    private boolean started = false, kicked = false;
    /**
     * Index of the next strategy to run. runTapStep increments it before the strategy executes, so
     * checkFullscreenOrNext reads the current one as tapStep - 1.
     */
    private int tapStep = 0;
    /**
     * Allows only one retry with an older captured URL for the whole activity; it is never reset.
     */
    private boolean exoTriedSecondary = false;
    /**
     * Volatile because it is written by shouldInterceptRequest on WebView's request thread and
     * read from main-thread callbacks. It always holds the newest .m3u8 request, repeats included.
     */
    private volatile String latestM3u8 = null;
    /**
     * 0 means nothing has been captured yet, which ensureFreshUrl treats as infinitely old.
     */
    private volatile long latestM3u8At = 0L;           // 最近签名抓取时刻（供 ensureFreshUrl 判新鲜）
    /**
     * Distinct captured URLs in first-seen order; the ExoPlayer retry takes the second-to-last
     * entry.
     */
    private final List<String> m3u8s = Collections.synchronizedList(new ArrayList<>());
    /**
     * Uptime (excluding deep sleep) at the first loadUrl; it is not reset when the page is
     * reloaded.
     */
    private long pollStartAt = 0L;
    /**
     * -1 means no reading yet. lastCt is the highest playback time seen while polling; liveCt is
     * the previous health reading.
     */
    private double lastCt = -1.0, liveCt = -1.0;
    /**
     * Consecutive health readings without progress; any advancing reading resets it to 0.
     */
    private int stallCount = 0;
    // 承载页原生全屏视图（onShowCustomView 拿到并自行挂回满屏）
    private boolean customViewShowing = false;
    /**
     * The page's native fullscreen view and its callback, kept until dismissCustomView or
     * onHideCustomView removes the view from root.
     */
    private View customView = null;
    private WebChromeClient.CustomViewCallback customCb = null;
    // 嵌入模式：true=播放区隔离嵌入，false=全屏页模式
    private boolean embedMode = false;
    /**
     * Created once in embed mode after a successful reveal; non-null means it is already attached.
     */
    private LinearLayout floatBar = null;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null intent, or any mode value other than exactly "embed", selects the fullscreen-page
        // path.
        embedMode = "embed".equals(getIntent() == null ? null : getIntent().getStringExtra("mode"));
        // Keeps the display awake while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Children stack in add order: stage (holding the WebView) at the bottom, then playerView,
        // overlay and report. The native fullscreen view is added later on top, and the embed bar
        // is inserted just under report.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // ExoPlayer 视图（初始隐藏，兜底时显示）
        playerView = new PlayerView(this);
        // Hidden until fallbackExo; even then the overlay above it stays up until READY.
        playerView.setVisibility(View.GONE);
        root.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // 遮罩（起播/兜底前）
        overlay = buildOverlay();
        // Stacked above both the WebView and the player, so neither can be seen until a reveal
        // step hides it.
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // 实验日志页（停播后）
        report = buildReport();
        // Added last so it covers everything while shown; only the back key or the embed bar's
        // exit button shows it.
        report.setVisibility(View.GONE);
        root.addView(report, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);

        // Requires buildOverlay to have run, since setStatus writes to tvStatus and tvSub.
        setStatus("正在接通 " + CH_NAME + "…", "融TV · 官方源接入中");
        log("=== 全屏页实验 v1.13.16：" + CH_NAME + (embedMode ? "（播放区嵌入模式）" : "（全屏页模式）") + " ===");
        log(embedMode ? "主路径=CSS 播放区隔离嵌入；兜底=签名 m3u8 直拉"
                      : "主路径=虚拟点控全屏页；兜底=签名 m3u8 直拉");
    }

    private FrameLayout buildOverlay() {
        // Builds a dark full-screen layer with a centred column of four lines: title, blank
        // spacer, status line, and a smaller sub line. setStatus updates the last two.
        FrameLayout f = new FrameLayout(this);
        f.setBackgroundColor(Color.parseColor("#0a0d12"));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setLayoutParams(new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        TextView logo = new TextView(this);
        logo.setText("融TV");
        logo.setTextSize(30);
        logo.setTextColor(Color.parseColor("#e8eef7"));
        logo.setGravity(Gravity.CENTER);
        col.addView(logo);
        TextView sp = new TextView(this);
        sp.setText(" ");
        sp.setTextSize(10);
        col.addView(sp);
        tvStatus = new TextView(this);
        tvStatus.setTextSize(16);
        tvStatus.setTextColor(Color.parseColor("#7fe3a1"));
        tvStatus.setGravity(Gravity.CENTER);
        col.addView(tvStatus);
        tvSub = new TextView(this);
        tvSub.setTextSize(12);
        tvSub.setTextColor(Color.parseColor("#8a93a5"));
        tvSub.setGravity(Gravity.CENTER);
        col.addView(tvSub);
        f.addView(col);
        return f;
    }

    private FrameLayout buildReport() {
        // Builds a header, then a scrolling monospace log that takes all remaining height (zero
        // height with weight 1). Below it sits a 46 dp row whose copy and back buttons split the
        // width equally.
        FrameLayout f = new FrameLayout(this);
        f.setBackgroundColor(Color.parseColor("#0b0e13"));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(10), dp(10), dp(10), dp(10));
        TextView h = new TextView(this);
        h.setText("实验日志（可复制回报）");
        h.setTextSize(14);
        h.setTextColor(Color.parseColor("#7fe3a1"));
        col.addView(h);
        // LogScrollView adds nothing to ScrollView; it only holds logTv so long logs can
        // scroll.
        ScrollView sv = new LogScrollView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        lp.topMargin = dp(6);
        sv.setLayoutParams(lp);
        logTv = new TextView(this);
        logTv.setTextSize(10);
        logTv.setTypeface(Typeface.MONOSPACE);
        logTv.setTextColor(Color.parseColor("#cfd6e4"));
        sv.addView(logTv);
        col.addView(sv);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
        rp.topMargin = dp(8);
        row.setLayoutParams(rp);
        row.addView(mkBtn("复制日志", 1f, v -> copyLog()));
        row.addView(mkBtn("返回融TV", 1f, v -> gotoRongtv()));
        col.addView(row);
        f.addView(col);
        return f;
    }

    private Button mkBtn(String txt, float weight, View.OnClickListener l) {
        // Width 0 plus the given weight shares a horizontal row. Callers passing weight 0 replace
        // the layout params with wrap-content afterwards.
        Button b = new Button(this);
        b.setText(txt);
        b.setTextSize(13);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, weight);
        lp.setMargins(dp(2), 0, dp(2), 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    private int dp(int v) {
        // Converts dp to pixels with the current density and truncates. For example, 10 dp at
        // density 2.75 gives 27.5, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void setStatus(String main, String sub) {
        // Posted to the UI thread so callers on any thread work. A null sub leaves the second line
        // unchanged, which revealNow uses to clear only the main line.
        runOnUiThread(() -> {
            tvStatus.setText(main);
            if (sub != null) tvSub.setText(sub);
        });
    }

    private void log(String s) {
        // Timestamp is whole seconds since boot from elapsedRealtime, which includes deep sleep.
        String line = "[" + (SystemClock.elapsedRealtime() / 1000) + "s] " + s;
        Log.i("EmbedFull", line);
        logSb.append(line + '\n');
        // logSb is appended on the calling thread but the TextView update is posted. The null
        // check covers calls made before buildReport assigns logTv.
        runOnUiThread(() -> {
            if (logTv != null) logTv.setText(logSb.toString());
        });
    }

    private void copyLog() {
        // Any exception from the clipboard service becomes a toast instead of propagating.
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("rongtv-embed-full", logSb.toString()));
            Toast.makeText(this, "日志已复制", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "复制失败:" + t, Toast.LENGTH_SHORT).show();
        }
    }

    private void gotoRongtv() {
        // CLEAR_TOP reuses an existing MainActivity entry and removes activities above it; a
        // launch failure is only logged.
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Throwable t) {
            log("[返回] MainActivity 启动失败 " + t);
        }
        // Finishes this activity whether or not the launch succeeded.
        finish();
    }

    /**
     * Runs the startup once; later resumes only call super, so a backgrounded page is neither
     * reloaded nor restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (started) return;
        started = true;
        prepareWeb();
        log("[加载] " + PAGE_URL + "（承载页后台预开，全程不可见）");
        webView.loadUrl(PAGE_URL);
        // Set right after loadUrl, so PLAY_TIMEOUT_MS covers page loading as well as the wait for
        // playback.
        pollStartAt = SystemClock.uptimeMillis();
        // 首次 onPageFinished 后进入轮询起播（见 WebViewClient.onPageFinished）
    }

    /**
     * Builds the WebView inside stage and enables script, DOM storage and gesture-free media. It
     * then installs the two clients that drive the flow: the chrome client catches native
     * fullscreen, and the view client starts polling and records every .m3u8 request.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void prepareWeb() {
        webView = new WebView(this);
        // alpha 0：隐藏承载页，揭示前不可见
        webView.setAlpha(0f);
        // Alpha 0 rather than GONE keeps the WebView laid out with a real size, which synthTap
        // needs because it skips zero-sized targets.
        stage.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start media without a real tap; the polling phase depends on this before
        // any synthetic touch is sent.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode allows some http content inside the https page.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        try {
            // UA 追加 RongTVApp/<版本号>
            String ua = WebSettings.getDefaultUserAgent(this) + " RongTVApp/"
                    + getString(R.string.app_version).replaceFirst("^v", "");
            // The suffix is the app_version string with one leading "v" removed. If anything here
            // throws, the default user agent stays.
            s.setUserAgentString(ua);
            // Logs only the last 40 characters, where the suffix appears.
            log("[UA] …" + ua.substring(Math.max(0, ua.length() - 40)));
        } catch (Throwable ignored) {}

        // 承载页原生全屏接管：onShowCustomView 拿到站台视频视图 → 自己挂回 root 满屏
        webView.setWebChromeClient(new WebChromeClient() {
            // Accepts one native fullscreen view at a time; a second request is refused at once
            // through its own callback. The view is appended to root last, above overlay and
            // report, so it shows immediately. checkFullscreenOrNext and revealGate read
            // customViewShowing to confirm fullscreen.
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                if (customView != null) { try { cb.onCustomViewHidden(); } catch (Throwable ignored) {} return; }
                customViewShowing = true;
                customCb = cb;
                customView = view;
                root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                log("[全屏] onShowCustomView → 官方页全屏视图已挂载");
            }

            @Override
            public void onHideCustomView() {
                // Captured before clearing, because only an exit during ST_LIVE triggers recovery.
                // An exit during the tap phase just makes the next check fail.
                boolean wasLive = (state == ST_LIVE);
                customViewShowing = false;
                if (customView != null) {
                    root.removeView(customView);
                    customView = null;
                }
                log("[全屏] onHideCustomView");
                if (wasLive) reCoverAndFallback("全屏被退出");
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Fires for the first load and for every reload by ensureFreshUrl. Removing and
            // reposting freshenKick means only the last finish within 800 ms starts polling, and
            // freshenKick's own checks block any repeat once polling has begun or the flow has
            // moved on.
            @Override
            public void onPageFinished(WebView view, String url) {
                log("[页面] onPageFinished " + brief(url));
                handler.removeCallbacks(freshenKick);
                handler.postDelayed(freshenKick, 800);
                // 兜底：若 4s 后仍未启动轮询，强制启动
                handler.postDelayed(() -> {
                    // Runs freshenKick if it still has not run 4 s after this finish, under the
                    // same state conditions.
                    if (!kicked && (state == ST_LOAD || state == ST_POLL)) {
                        log("[引导] 首次就绪超时，强制启动轮询");
                        freshenKick.run();
                    }
                }, 4000);
            }

            // Moves LOAD to POLL once. The state check also stops a page reload during fallback
            // from restarting the poll loop.
            private final Runnable freshenKick = () -> {
                if (kicked || (state != ST_LOAD && state != ST_POLL)) return;
                kicked = true;
                state = ST_POLL;
                log("[引导] 页面就绪，开始轮询起播（最长 " + (PLAY_TIMEOUT_MS / 1000) + "s）");
                handler.postDelayed(() -> pollTick(), POLL_FIRST_MS);
            };

            // Called on a WebView background thread for every request. Any URL containing ".m3u8",
            // query string included, becomes latestM3u8 with its capture time, and new ones are
            // appended to m3u8s. It always returns null, so WebView loads every request normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                try {
                    String u = req.getUrl().toString();
                    if (u.contains(".m3u8")) {
                        latestM3u8 = u;
                        latestM3u8At = System.currentTimeMillis();
                        synchronized (m3u8s) {
                            if (!m3u8s.contains(u)) {
                                m3u8s.add(u);
                                log("[捕获 m3u8#" + m3u8s.size() + "] " + brief(u));
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                return null;
            }

            // Only a main-document error triggers fallback. Failed sub-resources are ignored here
            // and surface later through polling or the health check.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (req.isForMainFrame()) {
                    log("[错误] 主文档加载失败 code=" + err.getErrorCode() + " → 直接转直连兜底");
                    // Deferred with post, then the page is hidden again before fallbackExo, which
                    // does nothing if the flow has already reached an end state.
                    webView.post(() -> { webView.setAlpha(0f); fallbackExo("WebView 主文档错误"); });
                }
            }
        });
    }

    // ========== 轮询起播 ==========
    private void pollTick() {
        // Reads the media state once per tick and falls back on any media error code. It proceeds
        // once playback time passes the best previous reading by more than 0.15 s with readyState
        // at least 2, and otherwise reschedules until the timeout. Example: lastCt 3.2 and ct 3.3
        // fails (3.3 is not above 3.35), so lastCt becomes 3.3; a next ct of 4.8 passes. The first
        // reading only sets the base. A null state reads as ok false with zeros.
        if (state != ST_POLL) return;
        readState(s -> {
            // Re-checked because the state may have changed during the asynchronous script call.
            if (state != ST_POLL) return;
            boolean ok = s != null && s.contains("\"ok\":true");
            double ct = pickDouble(P_CT, s);
            int rs = (int) pickDouble(P_RS, s);
            int e = (int) pickDouble(P_E, s);
            log("[轮询] ok=" + ok + " rs=" + rs + " ct=" + ct + " err=" + e);
            // e is the HTML media error code, 0 when none, so any non-zero value abandons the page
            // player immediately.
            if (e != 0) { fallbackExo("页面播放器报错 e=" + e); return; }
            if (ok && rs >= 2 && lastCt >= 0 && ct > lastCt + 0.15) {
                // ct 在增长 = 起播
                log("[轮询] ★确认起播 ct=" + ct + " → " + (embedMode ? "播放区隔离嵌入" : "进入全屏化"));
                if (embedMode) isolateVideo();
                else tryTap();
            } else {
                // Keeping the maximum means a reading that goes backwards cannot lower the base
                // that later progress is measured from.
                lastCt = Math.max(lastCt, ct);
                long elapsed = SystemClock.uptimeMillis() - pollStartAt;
                if (elapsed >= PLAY_TIMEOUT_MS) {
                    log("[轮询] ✖起播超时 " + (elapsed / 1000) + "s → 转直连兜底");
                    fallbackExo("页面迟迟未起播");
                    return;
                }
                handler.postDelayed(this::pollTick, POLL_GAP_MS);
            }
        });
    }

    // ========== 全屏化：JS 定位网站全屏按钮 → MotionEvent 原生精确单击 ==========
    // 策略：0 JS 定位全屏按钮→单击 → 1 视频区中心双击 → 2 单击+JS requestFullscreen → 3 视频区中心双击重试 → 失败兜底
    private void tryTap() {
        // Entering ST_TAP ends polling, because pollTick exits for any other state.
        state = ST_TAP;
        tapStep = 0;
        setStatus("正在进入全屏…", "融TV · 官方源接入中");
        runTapStep();
    }

    private void runTapStep() {
        // Strategy order is fixed: 0 button tap, 1 double tap at video centre, 2 tap then script
        // fullscreen, 3 another double tap; index 4 means all failed. Each step is followed 150 ms
        // later by checkFullscreenOrNext, which either confirms fullscreen or calls this again.
        if (state != ST_TAP) return;
        final int strategy = tapStep;
        if (strategy >= 4) {
            log("[全屏化] ✖四步策略全部未成 → 转直连兜底（不揭示台站页面）");
            fallbackExo("全屏化失败");
            return;
        }
        // Incremented before the strategy runs, so a re-entry from the check loop always advances.
        tapStep++;
        switch (strategy) {
            case 0:
                log("[全屏化] 策略0：JS 定位全屏按钮 → 原生精确单击");
                tapFullscreenButton();
                break;
            case 1:
                log("[全屏化] 策略1：视频区中心合成双击");
                dblTapVideoCenter();
                break;
            case 2:
                log("[全屏化] 策略2：单击激活 + 瞬态窗口内 JS requestFullscreen");
                tapThenJsFullscreen();
                break;
            default:
                log("[全屏化] 策略3：视频区中心双击重试");
                dblTapVideoCenter();
                break;
        }
        handler.postDelayed(this::checkFullscreenOrNext, 150);
    }

    // 策略0：JS 定位网站全屏按钮（视口归一化坐标）→ 原生精确单击
    private void tapFullscreenButton() {
        // done ensures that only whichever comes first, the script result or the 6 s timeout, is
        // handled. The timeout only logs; moving to the next strategy is left to
        // checkFullscreenOrNext, which runs on its own schedule.
        final boolean[] done = {false};
        final Runnable timeout = () -> {
            if (!done[0]) { done[0] = true; log("[策略0] 按钮定位超时"); }
        };
        try {
            handler.postDelayed(timeout, 6000);
            // 逆序找可见的全屏按钮
            webView.evaluateJavascript(JS_BTN, s -> {
                if (done[0]) return;
                done[0] = true;
                handler.removeCallbacks(timeout);
                // evaluateJavascript returns the script's string JSON-encoded, wrapped in quotes
                // with inner quotes escaped. Unescaping and stripping the outer quotes restores
                // the raw JSON text the regexes expect.
                String j = s == null ? "{}" : s.replace("\\\"", "\"").replaceAll("^\"|\"$", "");
                double fx = pickDouble(P_FX, j), fy = pickDouble(P_FY, j);
                // An empty result yields fx = fy = 0 and is rejected, as are hits within 1% of an
                // edge. For example, a button centred at x 920 in a 1000-wide viewport gives fx
                // 0.92 and is tapped at 92% of the target's width.
                if (fx > 0.01 && fx < 0.99 && fy > 0.01 && fy < 0.99) {
                    log("[策略0] 按钮命中 fx=" + fx + " fy=" + fy + " → 单击");
                    synthTap((float) fx, (float) fy, false);
                } else {
                    log("[策略0] 未找到可见全屏按钮");
                }
            });
        } catch (Throwable t) {
            if (!done[0]) { done[0] = true; handler.removeCallbacks(timeout); log("[策略0] JS 异常 " + t); }
        }
    }

    // 策略1/3：视频 rect 中心归一化坐标（取不到时用画面中心）→ 原生合成双击
    private void dblTapVideoCenter() {
        // Uses the video rect from JS_STATE, clamping coordinates into 5% to 95% so the tap lands
        // inside the view. For example, rl 900, rw 400, iw 1000 gives (900+200)/1000 = 1.1,
        // clamped to 0.95. Without a video or viewport size it taps the centre.
        readState(s -> {
            if (state != ST_TAP) return;
            double iw = pickDouble(P_IW, s), ih = pickDouble(P_IH, s);
            double rl = pickDouble(P_RL, s), rt = pickDouble(P_RT, s);
            double rw = pickDouble(P_RW, s), rh = pickDouble(P_RH, s);
            float fx, fy;
            if (iw > 0 && ih > 0 && rw > 0 && rh > 0) {
                fx = (float) Math.max(0.05, Math.min(0.95, (rl + rw / 2) / iw));
                fy = (float) Math.max(0.05, Math.min(0.95, (rt + rh / 2) / ih));
            } else {
                fx = 0.5f; fy = 0.5f;
            }
            log("[策略] 视频区中心 fx=" + fx + " fy=" + fy + " 双击");
            synthTap(fx, fy, true);
        });
    }

    // 策略2：原生单击（激活根交互）→ 微延后在用户激活窗口内 JS requestFullscreen
    private void tapThenJsFullscreen() {
        // A centre tap goes first, and the fullscreen script runs 400 ms later so it follows
        // shortly after that tap; the state check skips it if fullscreen was already confirmed.
        synthTap(0.5f, 0.5f, false);
        handler.postDelayed(() -> {
            if (state != ST_TAP) return;
            try {
                webView.evaluateJavascript(JS_FS, s -> log("[策略2] JS 全屏返回 " + s));
            } catch (Throwable t) {
                log("[策略2] JS 异常 " + t);
            }
        }, 400);
    }

    /**
     * Checks for fullscreen up to 5 times, 400 ms apart, starting 400 ms after being scheduled, so
     * each strategy gets about 2 s plus script latency. It counts as fullscreen if the native view
     * is attached or the document reports a fullscreen element; the first hit goes live, and the
     * fifth miss runs the next strategy.
     */
    private void checkFullscreenOrNext() {
        if (state != ST_TAP) return;
        // tapStep was already advanced, so the strategy just tried is tapStep - 1, floored at 0.
        final int strategy = Math.max(0, tapStep - 1);
        final int[] n = {0};
        // A one-element array lets the lambda reschedule itself.
        final Runnable[] check = new Runnable[1];
        check[0] = () -> {
            if (state != ST_TAP) return;
            n[0]++;
            readState(s -> {
                if (state != ST_TAP) return;
                boolean fs = customViewShowing || (s != null && s.contains("\"fs\":true"));
                if (fs) {
                    goLive("全屏确认（策略" + strategy + "）");
                } else if (n[0] >= 5) {
                    log("[全屏化] 本步未成（2s 内 5 查）→ 下一步");
                    runTapStep();
                } else {
                    handler.postDelayed(check[0], 400);
                }
            });
        };
        handler.postDelayed(check[0], 400);
    }

    private void goLive(String why) {
        // Setting ST_LIVE first makes any pending tap-phase callbacks exit.
        state = ST_LIVE;
        liveCt = -1;
        stallCount = 0;
        // 揭示前先经两道硬确认
        log("[揭示] " + why + " → 同步控制：遮挡保持，硬确认检测两次通过后才揭示");
        // Two gate rounds follow: the first 1.5 s after fullscreen is confirmed, the second 800 ms
        // later.
        handler.postDelayed(() -> revealGate(1), 1500);
    }

    // 多闸套：查 fullscreenElement 覆盖率+含video，≥95% 且有 video 算过。
    private void revealGate(int round) {
        // A gate passes without script when the native fullscreen view is attached with a non-zero
        // size. Otherwise JS_GATE must report a fullscreen element covering at least 95% of the
        // viewport in both directions and containing a video. One failure goes to fallback with
        // the overlay still up; there is no retry.
        if (state != ST_LIVE) return;
        if (customViewShowing && customView != null && customView.getWidth() > 0 && customView.getHeight() > 0) {
            log("[揭示门" + round + "] 原生全屏视图在位且几何正常");
            nextGateOrReveal(round, "原生全屏视图确认");
            return;
        }
        try {
            webView.evaluateJavascript(JS_GATE, s -> {
                if (state != ST_LIVE) return;
                String j = s == null ? "{}" : s.replace("\\\"", "\"").replaceAll("^\"|\"$", "");
                boolean fs = j.contains("\"fs\":true");
                // covW and covH are whole percentages; for example, a 1920-wide element in a
                // 1920-wide viewport gives 100.
                int covW = (int) pickDouble(P_COVW, j), covH = (int) pickDouble(P_COVH, j);
                boolean hasV = j.contains("\"hasV\":true");
                boolean good = fs && covW >= 95 && covH >= 95 && hasV;
                log("[揭示门" + round + "] fs=" + fs + " 覆盖=" + covW + "%x" + covH + "% 含video=" + hasV + " → " + (good ? "PASS" : "FAIL"));
                if (good) {
                    nextGateOrReveal(round, "DIV 全屏硬确认通过");
                } else {
                    log("[揭示] ✖硬确认未过（pass=" + round + "）→ 遮挡保持，转直连兜底");
                    fallbackExo("全屏化硬确认未通过");
                }
            });
        } catch (Throwable t) {
            log("[揭示门" + round + "] JS 异常 " + t + " → 遮挡保持，转兜底");
            fallbackExo("揭示门 JS 异常");
        }
    }

    private void nextGateOrReveal(int round, String why) {
        // Round 1 schedules round 2, and round 2 passing reveals, so a reveal needs two
        // consecutive passes.
        if (round < 2) {
            handler.postDelayed(() -> revealGate(round + 1), 800);
        } else {
            revealNow(why + "（两连过）");
        }
    }

    // ========== 播放区隔离嵌入：CSS 把 video 提到 body 并铺满视口，其余元素隐藏 ==========
    private void isolateVideo() {
        // Reuses ST_TAP so pollTick stops and verifyIso's state checks apply; the page player is
        // not put into fullscreen in this mode.
        state = ST_TAP;
        setStatus("正在提取播放区…", "融TV · 播放区嵌入");
        log("[隔离] 注入 CSS 播放区隔离样式");
        try {
            webView.evaluateJavascript(JS_ISOLATE, s -> {
                if (state != ST_TAP) return;
                // The script returns ISO_OK only after moving and restyling the video; ISO_ERR or
                // a null result means fallback.
                if (s == null || !s.contains("ISO_OK")) {
                    log("[隔离] ✖注入失败 " + s + " → 转直连兜底");
                    fallbackExo("播放区隔离注入失败");
                    return;
                }
                log("[隔离] 样式已注入 → 校验 video 覆盖");
                handler.postDelayed(() -> verifyIso(1), 700);
            });
        } catch (Throwable t) {
            log("[隔离] JS 异常 " + t + " → 转直连兜底");
            fallbackExo("隔离 JS 异常");
        }
    }

    /**
     * Runs one verification round per call. Coverage is the video rect's size as a percentage of
     * the viewport, and 95% is needed in both directions.
     */
    private void verifyIso(int round) {
        if (state != ST_TAP) return;
        readState(s -> {
            if (state != ST_TAP) return;
            double iw = pickDouble(P_IW, s), ih = pickDouble(P_IH, s);
            double rw = pickDouble(P_RW, s), rh = pickDouble(P_RH, s);
            double ct = pickDouble(P_CT, s);
            int rs = (int) pickDouble(P_RS, s), e = (int) pickDouble(P_E, s);
            boolean p = s != null && s.contains("\"p\":true");
            // A zero viewport gives 0% instead of dividing by zero; for example, rw 980 in iw 1000
            // is 98%.
            double covW = iw > 0 ? rw / iw * 100 : 0;
            double covH = ih > 0 ? rh / ih * 100 : 0;
            boolean pass = covW >= 95 && covH >= 95;
            log("[隔离门" + round + "] 覆盖=" + Math.round(covW) + "%x" + Math.round(covH) + "% ct=" + ct + " rs=" + rs + " err=" + e + " paused=" + p
                    + " → " + (pass && e == 0 ? "PASS" : "FAIL"));
            if (e != 0) { fallbackExo("页面播放器报错 e=" + e); return; }
            // A covered but paused video is not a pass: play() is sent, and the next round checks
            // again 900 ms later. Still paused at round 3, it ends in fallback.
            if (pass && p) {
                if (round >= 3) {
                    log("[隔离] ✖3 轮视频仍暂停 → 转直连兜底");
                    fallbackExo("播放区隔离后视频暂停");
                    return;
                }
                log("[隔离门" + round + "] 视频被暂停（疑似重挂影响）→ 下发 play() 后复验");
                try { webView.evaluateJavascript(JS_RESUME, null); } catch (Throwable ignored) {}
                handler.postDelayed(() -> verifyIso(round + 1), 900);
                return;
            }
            // Two passing rounds in a row reveal the page and add the control bar; for example,
            // rounds 1 and 2 both at 100% reveal about 1.5 s after injection.
            if (pass) {
                if (round < 2) {
                    handler.postDelayed(() -> verifyIso(round + 1), 800);
                } else {
                    revealNow("播放区隔离两连过");
                    addFloatBar();
                }
            } else if (round >= 3) {
                // Coverage failures re-inject the style on rounds 1 and 2; from round 3 on they
                // end in fallback.
                log("[隔离] ✖3 轮校验未过 → 转直连兜底");
                fallbackExo("播放区隔离校验未过");
            } else {
                log("[隔离] 覆盖不足 → 重注入 CSS（第 " + (round + 1) + " 轮）");
                try { webView.evaluateJavascript(JS_ISOLATE, null); } catch (Throwable ignored) {}
                handler.postDelayed(() -> verifyIso(round + 1), 900);
            }
        });
    }

    private void addFloatBar() {
        // Builds the embed-mode bar once: a title, a window/fullscreen toggle, and copy-log and
        // exit buttons.
        if (floatBar != null) return;
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xe6101828);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(4), dp(8), dp(4));
        TextView t = new TextView(this);
        t.setText("融TV · 播放区嵌入（" + CH_NAME + "）");
        t.setTextColor(Color.WHITE);
        t.setTextSize(13);
        bar.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // Toggles stage between full size and a centred 428x242 dp window. A MATCH_PARENT layout
        // height means it is currently full size.
        Button toggle = mkBtn("窗口/全屏", 0, v -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stage.getLayoutParams();
            if (lp.height == MATCH_PARENT) {
                lp.width = dp(428); lp.height = dp(242); lp.gravity = Gravity.CENTER;
                log("[容器] 手动切窗口模式 428x242");
            } else {
                lp.width = MATCH_PARENT; lp.height = MATCH_PARENT; lp.gravity = Gravity.NO_GRAVITY;
                log("[容器] 手动切全屏模式");
            }
            stage.setLayoutParams(lp);
        });
        toggle.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bar.addView(toggle);
        Button cp = mkBtn("复制日志", 0, v -> copyLog());
        cp.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bar.addView(cp);
        // Same teardown as the back key's stop path, also hiding this bar.
        Button close = mkBtn("退出", 0, v -> {
            stopAll();
            state = ST_REPORT;
            overlay.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);
            stage.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            report.setVisibility(View.VISIBLE);
        });
        close.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bar.addView(close);
        floatBar = bar;
        // Inserted at report's index, so it sits above the stage and overlay but below the report
        // screen.
        root.addView(bar, root.indexOfChild(report), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        log("[UI] 嵌入模式悬浮条已挂载（自有 UI）");
    }

    // 两步揭示：先点亮承载页，300ms 后再撤遮挡
    private void revealNow(String why) {
        // Also sets ST_LIVE and resets the health counters, because the embed path arrives here
        // without goLive.
        state = ST_LIVE;
        liveCt = -1;
        stallCount = 0;
        log("[揭示] " + why + " → 两步揭示：先点亮（遮挡仍盖着），刷新后再撤遮挡");
        // The WebView is made visible while the overlay still covers it. The overlay goes 300 ms
        // later, and the first health check runs 5 s after that.
        webView.setAlpha(1f);
        try { webView.invalidate(); } catch (Throwable ignored) {}
        handler.postDelayed(() -> {
            if (state != ST_LIVE) return;
            overlay.setVisibility(View.GONE);
            setStatus("", null);
            log("[揭示] 遮挡已撤（点亮后 300ms，全屏新帧已就位）");
            handler.postDelayed(this::healthTick, HEALTH_GAP_MS);
        }, 300);
    }

    // ========== 健康巡检（静默，失败才动）==========
    private void healthTick() {
        // Runs silently every 5 s while live. A media error, or two consecutive readings that
        // moved less than 0.3 s, triggers fallback. In page mode, losing fullscreen with no native
        // view attached re-covers the page first; in embed mode, coverage below 90% re-injects the
        // isolation style and keeps going.
        if (state != ST_LIVE) return;
        readState(s -> {
            if (state != ST_LIVE) return;
            double ct = pickDouble(P_CT, s);
            int e = (int) pickDouble(P_E, s);
            // liveCt is -1 on the first reading, which is never counted as stuck. For example,
            // liveCt 120.0 and ct 120.2 differ by 0.2, so that reading is stuck.
            boolean stuck = (liveCt >= 0 && Math.abs(ct - liveCt) < 0.3);
            log("[健康] ct=" + ct + (stuck ? "（停滞 " + (stallCount + 1) + "/" + STALL_MAX + "）" : ""));
            if (e != 0) { fallbackExo("页面播放器报错 e=" + e); return; }
            if (embedMode) {
                double iw = pickDouble(P_IW, s), ih = pickDouble(P_IH, s);
                double rw = pickDouble(P_RW, s), rh = pickDouble(P_RH, s);
                double covW = iw > 0 ? rw / iw * 100 : 0, covH = ih > 0 ? rh / ih * 100 : 0;
                log("[健康·嵌] 覆盖=" + Math.round(covW) + "%x" + Math.round(covH) + "% ct=" + ct);
                // 覆盖不足 90% 时重注入隔离样式
                boolean cov = covW >= 90 && covH >= 90;
                // Re-injection does not touch stallCount or stop this tick; the next reading shows
                // whether coverage recovered.
                if (!cov) {
                    log("[健康] 隔离覆盖不足（" + Math.round(covW) + "%x" + Math.round(covH) + "%）→ 重注入 CSS");
                    try { webView.evaluateJavascript(JS_ISOLATE, null); } catch (Throwable ignored) {}
                }
            } else {
                // A null state reads as not fullscreen, so a timed-out script here also counts as
                // a fullscreen exit unless the native view is attached.
                boolean fsActive = s != null && s.contains("\"fs\":true");
                if (!fsActive && customView == null) {
                    log("[健康] ✖全屏已退出（fs=false）→ 重新遮挡，转直连兜底");
                    reCoverAndFallback("全屏已退出");
                    return;
                }
            }
            if (stuck) {
                stallCount++;
                if (stallCount >= STALL_MAX) { fallbackExo("页面播放停滞"); return; }
            } else {
                stallCount = 0;
            }
            // Stored after all checks, so the next reading compares against this one.
            liveCt = ct;
            handler.postDelayed(this::healthTick, HEALTH_GAP_MS);
        });
    }

    private void reCoverAndFallback(String why) {
        // Hides the page and restores the overlay before fallback, so the page is not left showing
        // while ExoPlayer prepares.
        try { if (webView != null) webView.setAlpha(0f); } catch (Throwable ignored) {}
        overlay.setVisibility(View.VISIBLE);
        fallbackExo(why);
    }

    @Override
    public void onBackPressed() {
        log("[退出] 返回键 → 重新遮挡并结束（不留台站页面）");
        try {
            if (webView != null) webView.setAlpha(0f);
            overlay.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}
        super.onBackPressed();
    }

    // ========== 兜底：ExoPlayer 直连签名 m3u8 ==========
    private void fallbackExo(String reason) {
        // Calls in ST_EXO, ST_FAIL or ST_REPORT are ignored, so several failing checks collapse
        // into one fallback.
        if (state == ST_EXO || state == ST_FAIL || state == ST_REPORT) return;
        state = ST_EXO;
        log("[兜底] " + reason + " → 拉黑承载页，准备 ExoPlayer 直连");
        // Detaches native fullscreen and hides and pauses the WebView, keeping it for a possible
        // reload. The player is then shown under the overlay until READY.
        dismissCustomView();
        if (webView != null) { webView.setAlpha(0f); webView.onPause(); }
        overlay.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.VISIBLE);
        setStatus("正在恢复信号…", "融TV · 官方源接入中");
        // The state check drops a URL that arrives after fail or the back key has taken over.
        ensureFreshUrl(url -> {
            if (state != ST_EXO) return;
            startExo(url);
        });
    }

    /**
     * Callback for ensureFreshUrl; every path there invokes it at most once.
     */
    private interface UrlCb { void ok(String url); }

    // 取可用 m3u8：优先用抓到<FRESH_MS 的，否则重载承载页等新签名
    private void ensureFreshUrl(UrlCb cb) {
        // Uses latestM3u8 directly when it is under 90 s old. Otherwise it reloads the page and
        // checks every 2 s for a capture that is newer than the reload and differs from the old
        // URL. After about 26 s it uses whatever URL exists, or fails if none was ever captured.
        long now = System.currentTimeMillis();
        // Never captured means infinitely old, so the reload path is taken.
        long age = latestM3u8At == 0 ? Long.MAX_VALUE : (now - latestM3u8At);
        if (latestM3u8 != null && age < FRESH_MS) {
            log("[兜底] 用缓存签名（龄 " + (age / 1000) + "s）: " + brief(latestM3u8));
            cb.ok(latestM3u8);
            return;
        }
        log("[兜底] 签名" + (latestM3u8 == null ? "缺失" : ("已陈旧 " + (age / 1000) + "s")) + " → 重载承载页取新签名");
        final String old = latestM3u8;
        final int oldN = m3u8s.size();
        final long startedAt = System.currentTimeMillis();
        if (webView != null) {
            // Undoes the onPause from fallbackExo so the reloaded page can run. freshenKick
            // ignores the resulting onPageFinished because the state is now ST_EXO.
            webView.onResume();
            webView.loadUrl(PAGE_URL);
        }
        final int[] waited = {0};
        final Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (state != ST_EXO) return;
            waited[0] += 2000;
            // Requires both a capture after the reload and a different URL, so repeat requests of
            // the old URL during the reload do not count.
            boolean got = latestM3u8 != null && latestM3u8At >= startedAt
                    && (old == null || !latestM3u8.equals(old));
            if (got) {
                log("[兜底] ★拿到新签名（等 " + (waited[0] / 1000) + "s）: " + brief(latestM3u8));
                cb.ok(latestM3u8);
                return;
            }
            if (waited[0] >= EXO_WAIT_MS) {
                if (latestM3u8 != null) {
                    log("[兜底] 新签名未到，用旧签名尝试: " + brief(latestM3u8));
                    cb.ok(latestM3u8);
                } else {
                    fail("拿不到可用信号地址");
                }
                return;
            }
            handler.postDelayed(poll[0], 2000);
        };
        handler.postDelayed(poll[0], 2000);
    }

    /**
     * Builds a fresh player on each call and releases the previous one first, so the secondary
     * retry replaces the failed player.
     */
    private void startExo(final String m3u8) {
        log("[直连] ExoPlayer 起播 " + brief(m3u8));
        try {
            releaseExo();
            String ua = "";
            try {
                // Same user agent as the WebView; if building it fails, an empty string is passed.
                ua = WebSettings.getDefaultUserAgent(this) + " RongTVApp/" + getString(R.string.app_version).replaceFirst("^v", "");
            } catch (Throwable ignored) {}
            DefaultHttpDataSource.Factory dsf = new DefaultHttpDataSource.Factory();
            dsf.setUserAgent(ua);
            // The Referer accompanies every request the data source makes, and redirects between
            // http and https are followed.
            dsf.setDefaultRequestProperties(Collections.singletonMap("Referer", REFERER));
            dsf.setAllowCrossProtocolRedirects(true);

            MediaItem item = MediaItem.fromUri(m3u8);
            HlsMediaSource src = new HlsMediaSource.Factory(dsf).createMediaSource(item);

            exoPlayer = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(exoPlayer);
            exoPlayer.setMediaSource(src);
            // READY hides the overlay only while still in ST_EXO. An error retries once with the
            // previous captured URL, then fails.
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int st) {
                    log("[直连] state=" + (st == Player.STATE_BUFFERING ? "BUFFERING"
                            : st == Player.STATE_READY ? "READY" : st == Player.STATE_ENDED ? "ENDED" : "IDLE"));
                    if (st == Player.STATE_READY && state == ST_EXO) {
                        // 信号就绪：撤遮挡露出播放器
                        log("[揭示] 直连 READY → 撤遮挡");
                        overlay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    log("[直连] ✖ " + error.getMessage());
                    if (state != ST_EXO) return;
                    // Example: with m3u8s [A, B, C] the retry uses B. Only one retry is allowed
                    // per activity, and fewer than two captures goes straight to fail.
                    if (!exoTriedSecondary && m3u8s.size() >= 2) {
                        exoTriedSecondary = true;
                        String alt = m3u8s.get(m3u8s.size() - 2);
                        log("[直连] 换上一条签名重试: " + brief(alt));
                        startExo(alt);
                    } else {
                        fail("信号直连失败");
                    }
                }
            });
            // Playback starts automatically once prepare has buffered enough.
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare();
        } catch (Throwable t) {
            log("[直连] ✖ 异常 " + t);
            fail("信号直连异常");
        }
    }

    private void fail(String reason) {
        // Entered from any state except itself and ST_REPORT. It releases the player, re-covers
        // everything, and returns to MainActivity after 10 s unless the back key has since moved
        // to ST_REPORT.
        if (state == ST_FAIL || state == ST_REPORT) return;
        state = ST_FAIL;
        log("[失败] " + reason);
        releaseExo();
        dismissCustomView();
        if (webView != null) webView.setAlpha(0f);
        playerView.setVisibility(View.GONE);
        overlay.setVisibility(View.VISIBLE);
        setStatus("该频道暂时无法接通", "融TV · 10 秒后自动返回");
        handler.postDelayed(() -> { if (state == ST_FAIL) gotoRongtv(); }, 10000);
    }

    private void dismissCustomView() {
        // Tells the WebView through the saved callback that its fullscreen view is closed, then
        // detaches the view. The two halves run independently, so the view is removed even when
        // the flag was already cleared.
        if (customViewShowing) {
            try { if (customCb != null) customCb.onCustomViewHidden(); } catch (Throwable ignored) {}
            customViewShowing = false;
        }
        if (customView != null) {
            root.removeView(customView);
            customView = null;
        }
    }

    private void releaseExo() {
        // Errors from stop or release are ignored; the fields are cleared regardless so a new
        // player can be created.
        try {
            if (exoPlayer != null) { exoPlayer.stop(); exoPlayer.release(); }
        } catch (Throwable ignored) {}
        exoPlayer = null;
        playerView.setPlayer(null);
    }

    private void stopAll() {
        // Cancels every pending step, timeout and poll on the handler. Script callbacks already in
        // flight may still arrive, and their state checks decide whether they act.
        handler.removeCallbacksAndMessages(null);
        releaseExo();
        dismissCustomView();
        try {
            if (webView != null) { webView.onPause(); webView.setAlpha(0f); }
        } catch (Throwable ignored) {}
    }

    // ========== JS 桥（evaluateJavascript 异步回调）==========
    private interface JsCb { void on(String result); }

    /**
     * Returns the number in group 1 of the first match, or 0 when the text is null, has no match
     * or fails to parse; for example, "ct":12.5 gives 12.5. Because 0 also means missing, callers
     * cannot tell a missing key from a real 0.
     */
    private double pickDouble(Pattern p, String s) {
        if (s == null) return 0;
        Matcher m = p.matcher(s);
        if (m.find()) return parseSafe(m.group(1));
        return 0;
    }
    /**
     * A malformed match such as "1.2.3" parses to 0 instead of throwing.
     */
    private double parseSafe(String v) { try { return Double.parseDouble(v); } catch (Throwable t) { return 0; } }

    private void readState(JsCb cb) {
        // Delivers exactly one result per call: the unescaped JSON, or null when there is no
        // WebView, the script call throws, or 8 s pass without an answer. The done flag drops a
        // late script result after the timeout.
        if (webView == null) { cb.on(null); return; }
        // 超时兜底避免永等
        final boolean[] done = {false};
        final Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            log("[状态] JS 回调超时(8s)");
            cb.on(null);
        };
        try {
            handler.postDelayed(timeout, 8000);
            webView.evaluateJavascript(JS_STATE, s -> {
                if (done[0]) return;
                done[0] = true;
                handler.removeCallbacks(timeout);
                // Unescapes the JSON-encoded string result the same way the strategy and gate
                // callbacks do.
                cb.on(s == null ? null : s.replace("\\\"", "\"").replaceAll("^\"|\"$", ""));
            });
        } catch (Throwable t) {
            if (done[0]) return;
            done[0] = true;
            handler.removeCallbacks(timeout);
            log("[状态] JS 异常 " + t);
            cb.on(null);
        }
    }

    // 触控合成：按下/抬起
    private void synthTap(float fx, float fy, boolean doubleTap) {
        // Dispatches synthetic touch events straight to the view, scaling fx and fy by its size;
        // for example, 0.5, 0.5 on a 1920x1080 view hits 960, 540. A single tap is down at t0 and
        // up at t0+70 ms, and a double tap adds down at +170 and up at +240. All events are sent
        // at once, carrying these timestamps.
        try {
            // 原生全屏时触摸作用在全屏视图上，否则作用在承载页
            View target = customViewShowing ? customView : webView;
            // Targets the native fullscreen view while shown, otherwise the WebView. A zero size
            // means nothing is laid out, so the tap is skipped.
            if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0) { log("[触摸] ★跳过：目标宽高为 0"); return; }
            float x = fx * target.getWidth(), y = fy * target.getHeight();
            long t0 = SystemClock.uptimeMillis();
            sendEv(target, t0, MotionEvent.ACTION_DOWN, x, y);
            sendEv(target, t0 + 70, MotionEvent.ACTION_UP, x, y);
            if (doubleTap) {
                sendEv(target, t0 + 170, MotionEvent.ACTION_DOWN, x, y);
                sendEv(target, t0 + 240, MotionEvent.ACTION_UP, x, y);
            }
        } catch (Throwable t) {
            log("[触摸] 异常 " + t);
        }
    }
    private void sendEv(View v, long t, int action, float x, float y) {
        // The event is recycled right after dispatch.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private String brief(String u) {
        if (u == null) return "(null)";
        // Caps logged URLs at 110 characters plus an ellipsis.
        if (u.length() > 110) return u.substring(0, 110) + "…";
        return u;
    }

    // ========== 遥控 ==========
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the native fullscreen view and finishes from the report screen.
        // Otherwise it stops all playback and shows the report. Every BACK case returns true,
        // consuming the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customViewShowing) { dismissCustomView(); return true; } // 先退全屏
            if (state == ST_REPORT) { finish(); return true; }
            stopAll();
            state = ST_REPORT;
            overlay.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);
            stage.setVisibility(View.GONE);
            report.setVisibility(View.VISIBLE);
            Toast.makeText(this, "已停止播放", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // stopAll runs first so no scheduled step runs against the destroyed WebView, which is
        // detached from stage before destroy.
        stopAll();
        try { if (webView != null) { stage.removeView(webView); webView.destroy(); } } catch (Throwable ignored) {}
        webView = null;
        super.onDestroy();
    }

    // ScrollView 轻量包装
    private static class LogScrollView extends ScrollView {
        /**
         * A plain ScrollView subclass with no added behaviour.
         */
        LogScrollView(Context c) { super(c); }
    }

    // ========== JS 常量与解析正则 ==========
    private static final Pattern P_CT = Pattern.compile("\"ct\":(-?[0-9.]+)");
    /**
     * Each pattern reads one key from the flattened JSON text. iw, ih, covW and covH accept no
     * minus sign, and rs and e accept whole numbers only.
     */
    private static final Pattern P_FX = Pattern.compile("\"fx\":(-?[0-9.]+)");
    private static final Pattern P_FY = Pattern.compile("\"fy\":(-?[0-9.]+)");
    private static final Pattern P_IW = Pattern.compile("\"iw\":([0-9.]+)");
    private static final Pattern P_IH = Pattern.compile("\"ih\":([0-9.]+)");
    private static final Pattern P_RL = Pattern.compile("\"rl\":(-?[0-9.]+)");
    private static final Pattern P_RT = Pattern.compile("\"rt\":(-?[0-9.]+)");
    private static final Pattern P_RW = Pattern.compile("\"rw\":(-?[0-9.]+)");
    private static final Pattern P_RH = Pattern.compile("\"rh\":(-?[0-9.]+)");
    private static final Pattern P_COVW = Pattern.compile("\"covW\":([0-9.]+)");
    private static final Pattern P_COVH = Pattern.compile("\"covH\":([0-9.]+)");
    private static final Pattern P_RS = Pattern.compile("\"rs\":([0-9]+)");
    private static final Pattern P_E = Pattern.compile("\"e\":([0-9]+)");
    private static final Pattern P_OK = Pattern.compile("\"ok\":(true|false)");

    /**
     * Reports on the first video element, or the first audio element when there is no video:
     * readyState, currentTime rounded to 0.01 s, size, paused, error code, whether any element is
     * fullscreen, viewport size and the rounded element rect. With no media, or on any script
     * error, ok is false.
     */
    private static final String JS_STATE =
        "(function(){try{" +
        "var vs=document.querySelectorAll('video'),as=document.querySelectorAll('audio');" +
        "var v=vs.length?vs[0]:(as.length?as[0]:null);" +
        "if(!v){return JSON.stringify({ok:false,v:vs.length,a:as.length,iw:(window.innerWidth||0),ih:(window.innerHeight||0)});}" +
        "var r=v.getBoundingClientRect();" +
        "return JSON.stringify({ok:true,rs:v.readyState,ct:Math.round(v.currentTime*100)/100,vw:v.videoWidth,vh:v.videoHeight,p:v.paused,e:v.error?v.error.code:0,fs:!!(document.fullscreenElement||document.webkitFullscreenElement),iw:(window.innerWidth||0),ih:(window.innerHeight||0),rl:Math.round(r.left),rt:Math.round(r.top),rw:Math.round(r.width),rh:Math.round(r.height),src:(v.currentSrc||'').slice(0,90)});" +
        "}catch(err){return JSON.stringify({ok:false,err:String(err).slice(0,80)});}})()";

    /**
     * Requests fullscreen on the first video with the standard API or its webkit variants; the
     * returned word is only logged.
     */
    private static final String JS_FS =
        "(function(){try{var v=document.querySelector('video');if(!v)return 'novideo';" +
        "if(v.requestFullscreen)v.requestFullscreen();" +
        "else if(v.webkitRequestFullscreen)v.webkitRequestFullscreen();" +
        "else if(v.webkitEnterFullscreen)v.webkitEnterFullscreen();else return 'noapi';return 'ok';" +
        "}catch(e){return String(e).slice(0,60);}})()";

    // 定位全屏按钮：JS 只算视口归一化坐标，点击交给原生单击
    private static final String JS_BTN =
        "(function(){try{var els=document.querySelectorAll('[class*=\"ullscreen\"],[id*=\"ullscreen\"]');" +
        "var ih=window.innerHeight||1,iw=window.innerWidth||1;" +
        "for(var i=els.length-1;i>=0;i--){var r=els[i].getBoundingClientRect();" +
        "if(r.width>4&&r.height>4&&r.bottom>0&&r.right>0&&r.top<ih&&r.left<iw){" +
        "return JSON.stringify({fx:(r.left+r.width/2)/iw,fy:(r.top+r.height/2)/ih});}}" +
        "return JSON.stringify({});}catch(e){return JSON.stringify({});}})()";
    // 揭示门：查 fullscreenElement 覆盖率+含video
    private static final String JS_GATE =
        "(function(){try{var fe=document.fullscreenElement||document.webkitFullscreenElement;" +
        "var iw=window.innerWidth||1,ih=window.innerHeight||1;" +
        "if(!fe)return JSON.stringify({fs:false});" +
        "var r=fe.getBoundingClientRect();var v=(fe.tagName==='VIDEO')?fe:(fe.querySelector?fe.querySelector('video'):null);" +
        "return JSON.stringify({fs:true,tag:fe.tagName,covW:Math.round(r.width/iw*100),covH:Math.round(r.height/ih*100),hasV:!!v});" +
        "}catch(e){return JSON.stringify({fs:false,err:String(e).slice(0,60)});}})()";
    // 播放区隔离：video 提到 body，其余元素隐藏，video 撑满视口
    private static final String JS_ISOLATE =
        "(function(){try{var v=document.querySelector('video');if(!v)return 'ISO_ERR novideo';" +
        "if(v.parentNode!==document.body){document.body.appendChild(v);}" +
        "var st=v.style;st.setProperty('position','fixed','important');st.setProperty('left','0','important');" +
        "st.setProperty('top','0','important');st.setProperty('width','100vw','important');" +
        "st.setProperty('height','100vh','important');st.setProperty('max-width','none','important');" +
        "st.setProperty('max-height','none','important');st.setProperty('z-index','2147483647','important');" +
        "st.setProperty('object-fit','contain','important');st.setProperty('background','#000','important');" +
        "st.setProperty('margin','0','important');st.setProperty('padding','0','important');" +
        "st.setProperty('visibility','visible','important');st.setProperty('opacity','1','important');" +
        "st.setProperty('display','block','important');st.setProperty('transform','none','important');" +
        "st.setProperty('filter','none','important');" +
        "var kids=document.body.children;for(var i=0;i<kids.length;i++){var el=kids[i];" +
        "if(el!==v){el.style.setProperty('visibility','hidden','important');}}" +
        "window.scrollTo(0,0);document.documentElement.style.setProperty('overflow','hidden','important');" +
        "document.body.style.setProperty('overflow','hidden','important');document.body.style.setProperty('background','#000','important');" +
        "if(v.paused){v.play();}return 'ISO_OK';}catch(e){return 'ISO_ERR ' + String(e).slice(0,60);}})()";
    /**
     * Resumes the first video if it is paused. The result is not read, because verifyIso passes
     * null as the callback.
     */
    private static final String JS_RESUME =
        "(function(){try{var v=document.querySelector('video');if(!v)return 'R_NO';" +
        "if(v.paused){v.play();return 'R_PLAY';}return 'R_OK';}catch(e){return 'R_ERR';}})()";
}
