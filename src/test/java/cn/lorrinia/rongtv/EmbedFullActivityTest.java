/*
 * Drives EmbedFullActivity end to end under Robolectric, with ChannelPage shadowing the WebView
 * and HlsOrigin serving playlists, and asserts on the on-screen experiment log. Coverage includes
 * full-page mode with its tap strategies and embed mode with isolation and the float bar. It also
 * covers fallback to direct stream playback, failure and return to MainActivity, and the back-key
 * sequence. Each test sets ChannelPage switches before start(), then advances the main looper in
 * 50 ms steps until the expected log lines appear.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.ChannelPage;
import standin.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChannelPage.class)
public class EmbedFullActivityTest {
    private HlsOrigin origin;
    private ActivityController<EmbedFullActivity> ctl;
    private EmbedFullActivity act;

    @Before
    public void setUp() throws Exception {
        // Clears the player's cached decoder lookups so one test's codec state does not carry into
        // the next.
        MediaCodecUtil.clearDecoderInfoCache();
        // ChannelPage keeps static switches and the current page. reset restores the defaults
        // before a test changes them.
        ChannelPage.reset();
        origin = new HlsOrigin();
        // The page exposes this origin playlist as its stream, so captured signed URLs point at
        // the local origin.
        ChannelPage.streamUrl = origin.url("live/master.m3u8");
    }

    @After
    public void tearDown() {
        // ctl is null when a test fails before start(). Otherwise the activity is wound down so
        // its player and timers stop.
        if (ctl != null) ctl.pause().stop().destroy();
        origin.close();
    }

    /**
     * setup() runs create, start and resume. A null mode sends no extra, like MainActivity's first
     * button.
     */
    private void start(String mode) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EmbedFullActivity.class);
        if (mode != null) i.putExtra("mode", mode);
        ctl = Robolectric.buildActivity(EmbedFullActivity.class, i).setup();
        act = ctl.get();
    }

    // ---------- 读屏 ----------
    private FrameLayout root() { return (FrameLayout) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0); }
    /**
     * Screen layout as indexed in these tests: root child 0 is the stage holding the WebView and
     * child 2 is the overlay. Child 1 becomes visible for direct playback, and child 3 is the
     * float bar in embed mode.
     */
    private FrameLayout stage() { return (FrameLayout) root().getChildAt(0); }
    private WebView web() { return (WebView) stage().getChildAt(0); }
    private View overlay() { return root().getChildAt(2); }
    private View report() {
        // Scans root children from the last one down and returns the first whose text starts with
        // the log heading.
        for (int i = root().getChildCount() - 1; ; i--) if (texts(root().getChildAt(i)).startsWith("实验日志")) return root().getChildAt(i);
    }

    /**
     * Collects every TextView's text in the subtree depth-first, one line each. Views that are
     * neither TextViews nor groups add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private String log() { return texts(report()); }

    /**
     * Depth-first search for the first TextView, buttons included, whose text equals text exactly.
     * Returns null when there is none.
     */
    private View button(View in, String text) {
        if (in instanceof TextView && text.contentEquals(((TextView) in).getText())) return in;
        if (in instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) in).getChildCount(); i++) {
            View b = button(((ViewGroup) in).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** 推进主线程时钟（并让 ExoPlayer 的线程跑），直到日志出现 part。 */
    private void waitLog(String part, long maxMs) throws InterruptedException {
        // maxMs counts simulated looper time, not wall time. The final assert prints the whole log
        // when the line never appeared.
        for (long t = 0; t < maxMs && !log().contains(part); t += 50) step();
        assertTrue("日志里没有：" + part + "\n" + log(), log().contains(part));
    }

    private void step() throws InterruptedException {
        // Runs main-thread work due within 50 ms. The short real sleep lets player and network
        // threads post their results before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(2);
    }

    /**
     * For example, 10100 ms is 202 steps of 50 ms.
     */
    private void idle(long ms) throws InterruptedException { for (long t = 0; t < ms; t += 50) step(); }

    private void goLiveByButton() throws InterruptedException {
        start(null);
        // The overlay-removed log line marks the moment the page counts as live.
        waitLog("遮挡已撤", 20000);
    }

    /**
     * Only a back key-down is dispatched. The tests use it to step through leaving fullscreen,
     * showing the report and finishing.
     */
    private void back() { act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first clip item, so it throws if nothing was copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    // ---------- 1. 全屏页模式 ----------
    @Test
    public void pageModeConfirmsPlaybackGoesFullscreenRevealsAndHealthChecks() throws Exception {
        start(null);
        // The WebView starts fully transparent behind the connecting overlay.
        assertEquals(0f, web().getAlpha(), 0f);
        assertTrue(texts(overlay()).contains("正在接通 广东卫视"));
        waitLog("★确认起播", 10000);
        waitLog("遮挡已撤", 10000);
        String log = log();
        // The default page has a visible fullscreen button, so strategy 0 confirms on its own.
        assertTrue(log.contains("策略0") && log.contains("全屏确认（策略0）"));
        assertTrue(log.contains("原生全屏视图确认（两连过）"));
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(1f, web().getAlpha(), 0f);
        idle(10100);
        // About ten more seconds must produce exactly two health-check lines. split with limit -1
        // counts occurrences as pieces minus one.
        assertEquals(2, log().split("\\[健康\\] ct=", -1).length - 1);
        assertFalse(log().contains("[兜底]"));
    }

    @Test
    public void tapStrategiesRunInOrderUntilThePageReportsFullscreen() throws Exception {
        // No button, no double-tap and no native fullscreen view, so strategies 0 and 1 fail and
        // strategy 2 must confirm through the DIV check.
        ChannelPage.hasFsButton = false;
        ChannelPage.dblTapFullscreen = false;
        ChannelPage.nativeFullscreenView = false;
        start(null);
        waitLog("遮挡已撤", 30000);
        String log = log();
        int s0 = log.indexOf("策略0"), s1 = log.indexOf("策略1"), s2 = log.indexOf("策略2");
        // The index order proves the strategies were tried in sequence.
        assertTrue(s0 >= 0 && s0 < s1 && s1 < s2);
        assertTrue(log.contains("未找到可见全屏按钮"));
        assertTrue(log.contains("全屏确认（策略2）"));
        assertTrue(log.contains("DIV 全屏硬确认通过（两连过）"));
    }

    @Test
    public void stallWhileLiveFallsBackToTheCapturedStream() throws Exception {
        goLiveByButton();
        // Freezing page playback while live must bring the overlay back and switch to the captured
        // stream.
        ChannelPage.current.stall();
        waitLog("页面播放停滞", 20000);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        waitLog("直连 READY → 撤遮挡", 20000);
        assertEquals(View.GONE, overlay().getVisibility());
        // The direct connection reuses the first captured signed URL and sends the channel site as
        // Referer, with an app suffix on the User-Agent.
        HlsOrigin.Req r = origin.requestsTo("master.m3u8?sign=1").get(0);
        assertEquals("https://www.gdtv.cn/", r.referer);
        assertTrue(r.userAgent.endsWith(" RongTVApp/1.16.1.237"));
    }

    @Test
    public void leavingFullscreenWhileLiveCoversThePageAndFallsBack() throws Exception {
        goLiveByButton();
        ChannelPage.current.exitFullscreen();
        // Leaving fullscreen is handled synchronously: the log, overlay and alpha change without
        // any looper step.
        assertTrue(log().contains("全屏被退出"));
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(0f, web().getAlpha(), 0f);
        waitLog("直连 READY", 20000);
    }

    // ---------- 2. 播放区嵌入 ----------
    @Test
    public void embedModeIsolatesRevealsAndDrivesTheFloatBar() throws Exception {
        start("embed");
        waitLog("悬浮条已挂载", 20000);
        // The reveal must follow within one second of the float bar mounting.
        waitLog("遮挡已撤", 1000);
        // Isolation gate 2 found the video covering the full stage.
        assertTrue(log().contains("[隔离门2] 覆盖=100%x100%"));
        assertEquals(View.GONE, overlay().getVisibility());
        View bar = root().getChildAt(3);
        float d = act.getResources().getDisplayMetrics().density;
        button(bar, "窗口/全屏").performClick();
        // Window mode sizes the stage to 428x242 dp, converted by density and truncated. Toggling
        // again restores MATCH_PARENT (-1) height.
        assertEquals((int) (428 * d), stage().getLayoutParams().width);
        assertEquals((int) (242 * d), stage().getLayoutParams().height);
        button(bar, "窗口/全屏").performClick();
        assertEquals(-1, stage().getLayoutParams().height);
        button(bar, "复制日志").performClick();
        assertTrue(clip().contains("播放区隔离两连过"));
        // Exit hides the bar and shows the report.
        button(bar, "退出").performClick();
        assertEquals(View.VISIBLE, report().getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void embedModeResumesAPausedVideoBeforeRevealing() throws Exception {
        start("embed");
        waitLog("样式已注入", 20000);
        // A pause after the styles are injected makes the check send play() and verify again
        // before mounting the bar.
        ChannelPage.current.pause();
        waitLog("悬浮条已挂载", 10000);
        assertTrue(log().contains("下发 play() 后复验"));
        assertFalse(ChannelPage.current.paused);
    }

    @Test
    public void embedModeFallsBackWhenThePageKeepsTheVideoPaused() throws Exception {
        // With play() rejected, three rounds see the video still paused, so the bar never mounts
        // and direct playback takes over.
        ChannelPage.rejectsPlay = true;
        start("embed");
        waitLog("样式已注入", 20000);
        ChannelPage.current.pause();
        waitLog("3 轮视频仍暂停", 10000);
        assertFalse(log().contains("悬浮条已挂载"));
        waitLog("直连 READY", 20000);
    }

    @Test
    public void embedModeFallsBackWhenIsolationNeverCovers() throws Exception {
        // Isolation never covers, so the CSS is reinjected up to the third round and then the
        // screen falls back.
        ChannelPage.isolationCovers = false;
        start("embed");
        waitLog("3 轮校验未过", 20000);
        assertTrue(log().contains("重注入 CSS（第 3 轮）"));
        waitLog("直连 READY", 20000);
    }

    // ---------- 3. 直连兜底 ----------
    @Test
    public void startTimeoutPlaysCaptureWithRefererAndUserAgent() throws Exception {
        // The page player never starts, so the start timeout fires and the cached signature plays
        // directly. Child 1, the direct player view, then becomes visible.
        ChannelPage.playerStarts = false;
        start(null);
        waitLog("起播超时", 60000);
        waitLog("用缓存签名", 1000);
        waitLog("直连 READY → 撤遮挡", 20000);
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(View.VISIBLE, root().getChildAt(1).getVisibility());
    }

    @Test
    public void staleCaptureReloadsThePageAndAPlayerErrorRetriesThePreviousCaptureOnceThenFails() throws Exception {
        start(null);
        waitLog("[捕获 m3u8#1]", 5000);
        // Backdates the last-capture time by 100 s through reflection, so the capture counts as
        // stale when the page reports an error.
        java.lang.reflect.Field at = EmbedFullActivity.class.getDeclaredField("latestM3u8At");
        at.setAccessible(true);
        at.setLong(act, System.currentTimeMillis() - 100_000);
        // Every signed master request now fails, so the new signature fails too. The screen
        // retries the previous signature once and then gives up.
        origin.fail("live/master.m3u8?sign=");
        ChannelPage.current.errorCode = 3;
        waitLog("页面播放器报错 e=3", 10000);
        waitLog("已陈旧", 1000);
        waitLog("★拿到新签名（等 2s）: " + origin.url("live/master.m3u8?sign=2"), 10000);
        waitLog("换上一条签名重试: " + origin.url("live/master.m3u8?sign=1"), 20000);
        waitLog("[失败] 信号直连失败", 20000);
        // Exactly one retry with the previous signature.
        assertEquals(1, log().split("换上一条签名重试", -1).length - 1);
        // Two loads: the first one plus the reload caused by the stale capture.
        assertEquals(2, ChannelPage.current.loads);
        assertFalse(origin.requestsTo("sign=1").isEmpty());
    }

    @Test
    public void failedGatePlayerErrorAndFailReturnToMainAfterTenSeconds() throws Exception {
        ChannelPage.nativeFullscreenView = false;
        // Every live/ request fails, so direct playback cannot rescue the screen after the hard
        // check fails.
        origin.fail("live/");
        start(null);
        waitLog("全屏确认", 20000);
        // Exiting fullscreen right after confirmation makes the hard confirmation fail.
        ChannelPage.current.exitFullscreen();
        waitLog("硬确认未过", 5000);
        waitLog("[失败] 信号直连失败", 20000);
        assertTrue(texts(overlay()).contains("该频道暂时无法接通"));
        // The return to MainActivity is timed: nothing after 9 s, but it has started and the
        // activity is finishing by 10.1 s.
        idle(9000);
        assertNull(shadowOf(act).getNextStartedActivity());
        idle(1100);
        Intent back = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void mainFrameErrorWithNoCaptureEndsInFail() throws Exception {
        // The main document fails and nothing was captured, so the page is reloaded once (two
        // loads) before the screen fails.
        ChannelPage.mainFrameFails = true;
        start(null);
        waitLog("主文档加载失败", 2000);
        waitLog("签名缺失", 1000);
        waitLog("[失败] 拿不到可用信号地址", 30000);
        assertEquals(2, ChannelPage.current.loads);
        assertTrue(texts(overlay()).contains("该频道暂时无法接通"));
    }

    // ---------- 4. 返回键与日志页 ----------
    @Test
    public void backClosesFullscreenThenShowsTheReportThenFinishes() throws Exception {
        goLiveByButton();
        // Child count with the fullscreen view attached. The first back removes that view without
        // finishing.
        int withCustom = root().getChildCount();
        back();
        assertEquals(withCustom - 1, root().getChildCount());
        assertFalse(act.isFinishing());
        // The second back stops playback, hides the stage, shows the report and shows a toast.
        back();
        assertEquals(View.VISIBLE, report().getVisibility());
        assertEquals(View.GONE, stage().getVisibility());
        assertEquals("已停止播放", ShadowToast.getTextOfLatestToast());
        button(report(), "复制日志").performClick();
        assertTrue(clip().contains("[揭示] 遮挡已撤"));
        // The third back finishes. The report's return button still starts MainActivity.
        back();
        assertTrue(act.isFinishing());
        button(report(), "返回融TV").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
