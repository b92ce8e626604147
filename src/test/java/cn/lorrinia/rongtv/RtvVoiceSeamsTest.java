/*
 * Tests the static provider seams for local speech recognition and speech synthesis, the ASR
 * diagnostics snapshot, and the extension text formatter, all without Android. Each seam is probed
 * three ways: with no provider, with a recording provider, and with a provider whose every method
 * throws. The results show that calls are forwarded and that failures turn into defaults.
 * Installed providers are static state, so tearDown clears both after every test.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class RtvVoiceSeamsTest {
    @After
    public void tearDown() {
        RtvLocalAsr.install(null);
        RtvLocalTts.install(null);
    }

    @Test
    public void localAsrRoutesToItsProviderAndFallsBackToDefaults() {
        assertFalse(RtvLocalAsr.available());
        assertFalse(RtvLocalAsr.start(null));
        assertNull(RtvLocalAsr.recognize(new float[1], 16000));
        assertEquals("local/none", RtvLocalAsr.info());

        List<String> calls = new ArrayList<>();
        RtvLocalAsr.install(new RtvLocalAsr.Provider() {
            public boolean available() { return true; }
            public boolean ready() { return true; }
            // prepare and stop are recorded in calls so the test can see that both were forwarded,
            // in that order.
            public void prepare() { calls.add("prepare"); }
            // Reports STATE_LISTENING through the sink it was handed, which proves the sink given
            // to RtvLocalAsr.start reaches the provider.
            public boolean start(RtvLocalAsr.Sink sink) { sink.onState(RtvLocalAsr.STATE_LISTENING); return true; }
            public void stop() { calls.add("stop"); }
            public String recognize(float[] samples, int rate) { return samples.length + "@" + rate; }
            public String info() { return "local/test"; }
        });
        RtvLocalAsr.prepare();
        RtvLocalAsr.stop();
        assertTrue(RtvLocalAsr.available() && RtvLocalAsr.ready());
        int[] state = {-1};
        assertTrue(RtvLocalAsr.start(new RtvLocalAsr.Sink() {
            public void onPartial(String t) {}
            public void onFinal(String t, float c, long e) {}
            public void onError(int c, String m) {}
            public void onState(int s) { state[0] = s; }
        }));
        assertEquals(RtvLocalAsr.STATE_LISTENING, state[0]);
        // The provider echoes length@rate, so three samples at 16000 Hz come back as 3@16000.
        assertEquals("3@16000", RtvLocalAsr.recognize(new float[3], 16000));
        assertEquals(List.of("prepare", "stop"), calls);

        // Every method throws: prepare and stop must absorb the exception, the boolean calls must
        // yield false, recognize must yield null, and info must give local/err followed by the
        // exception's toString.
        RtvLocalAsr.install(new RtvLocalAsr.Provider() {
            public boolean available() { throw new IllegalStateException("坏"); }
            public boolean ready() { throw new IllegalStateException("坏"); }
            public void prepare() { throw new IllegalStateException("坏"); }
            public boolean start(RtvLocalAsr.Sink sink) { throw new IllegalStateException("坏"); }
            public void stop() { throw new IllegalStateException("坏"); }
            public String recognize(float[] samples, int rate) { throw new IllegalStateException("坏"); }
            public String info() { throw new IllegalStateException("坏"); }
        });
        RtvLocalAsr.prepare();
        RtvLocalAsr.stop();
        // || stops only at a true value, so all three calls run here and each must return false.
        assertFalse(RtvLocalAsr.available() || RtvLocalAsr.ready() || RtvLocalAsr.start(null));
        assertNull(RtvLocalAsr.recognize(new float[1], 8000));
        assertEquals("local/err java.lang.IllegalStateException: 坏", RtvLocalAsr.info());
    }

    @Test
    public void localTtsRoutesToItsProviderAndFallsBackToDefaults() {
        // With no TTS provider, available, ready and speak all report false, and the null listener
        // is never touched.
        assertFalse(RtvLocalTts.available() || RtvLocalTts.ready() || RtvLocalTts.speak("你好", 1f, null));
        assertEquals("tts/none", RtvLocalTts.info());

        List<String> said = new ArrayList<>();
        RtvLocalTts.install(new RtvLocalTts.Provider() {
            public void prepare() { said.add("prepare"); }
            public boolean ready() { return true; }
            // speak calls onDone at once with text×speed, so said ends up as prepare, 你好×1.5,
            // stop, in call order.
            public boolean speak(String text, float speed, RtvLocalTts.Listener l) { l.onDone(text + "×" + speed); return true; }
            public void stop() { said.add("stop"); }
            public String info() { return "tts/test"; }
        });
        RtvLocalTts.prepare();
        assertTrue(RtvLocalTts.available() && RtvLocalTts.ready());
        assertTrue(RtvLocalTts.speak("你好", 1.5f, new RtvLocalTts.Listener() {
            public void onDone(String t) { said.add(t); }
            public void onFail(String t, String r) {}
        }));
        RtvLocalTts.stop();
        assertEquals(List.of("prepare", "你好×1.5", "stop"), said);
        assertEquals("tts/test", RtvLocalTts.info());

        RtvLocalTts.install(new RtvLocalTts.Provider() {
            public void prepare() { throw new IllegalStateException("坏"); }
            public boolean ready() { throw new IllegalStateException("坏"); }
            public boolean speak(String t, float s, RtvLocalTts.Listener l) { throw new IllegalStateException("坏"); }
            public void stop() { throw new IllegalStateException("坏"); }
            public String info() { throw new IllegalStateException("坏"); }
        });
        RtvLocalTts.prepare();
        RtvLocalTts.stop();
        // Unlike the ASR seam, available stays true once a TTS provider is installed, even one
        // that throws, while ready and speak fall back to false.
        assertTrue(RtvLocalTts.available());
        assertFalse(RtvLocalTts.ready() || RtvLocalTts.speak("x", 1f, null));
        assertEquals("tts/err java.lang.IllegalStateException: 坏", RtvLocalTts.info());
    }

    @Test
    public void diagSnapshotShowsCountersAndTheLastTenEventsOldestFirst() {
        // The counters are public static fields set directly, so their values stay in place for
        // any later test in the same JVM.
        RtvAsrDiag.startCalls = 4;
        // This is 26 characters long, and the snapshot's 最近 line must keep the first 24 and add an
        // ellipsis.
        RtvAsrDiag.lastResult = "一二三四五六七八九十一二三四五六七八九十一二三四五六";
        RtvAsrDiag.srvUploads = 5;
        RtvAsrDiag.srvUploadOk = 3;
        // Twelve events are logged so that keeping the last ten drops 事件1 and 事件2.
        for (int i = 1; i <= 12; i++) RtvAsrDiag.ev("事件" + i);
        String snap = RtvAsrDiag.snapshot();
        assertTrue(snap.contains("开启次数: 4"));
        assertTrue(snap.contains("最近: 一二三四五六七八九十一二三四五六七八九十一二三四…\n"));
        assertTrue(snap.contains("上传: 3/5"));
        // Taken from the 事件 section header onward; splitting on newlines gives the header plus ten
        // event lines, hence length minus one equals ten.
        String events = snap.substring(snap.indexOf("── 事件"));
        // Matching with the trailing newline keeps 事件1 from also matching 事件10, 事件11 and 事件12.
        assertFalse(events.contains("事件1\n") || events.contains("事件2\n"));
        assertEquals(10, events.split("\n").length - 1);
        assertTrue(events.indexOf("事件3\n") < events.indexOf("事件12\n"));
    }

    @Test
    public void extTextFillsItsPlaceholders() {
        assertEquals("装好后可以直接说话换台，语音只在本机识别，不上传录音。扩展约 12 MB，仅需下载一次。",
                RtvExtText.fmt(RtvExtText.PROMPT_BODY, "12 MB", null));
        // Every {size} is replaced, while {name} stays literal when its argument is null; a null
        // template gives the empty string.
        assertEquals("5/5 {name}", RtvExtText.fmt("{size}/{size} {name}", "5", null));
        assertEquals("A", RtvExtText.fmt("{name}", null, "A"));
        assertEquals("", RtvExtText.fmt(null, "1", "2"));
    }
}
