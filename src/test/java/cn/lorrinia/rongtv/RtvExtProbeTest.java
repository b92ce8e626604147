/*
 * Tests RtvExtProbe, which binds a voice extension service and forwards its callbacks, against a
 * VoiceExtension bound through Robolectric's service shadow. Coverage includes reading the
 * declared API level from package metadata, a voice session with callbacks on the main thread, and
 * self-test from level 3. It also covers refusing level 0 or unbindable extensions, and binding
 * again after a dead binding. tearDown disconnects the static probe between tests.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VoiceExtension;

@RunWith(RobolectricTestRunner.class)
public class RtvExtProbeTest {
    private Application app;
    private final List<String> heard = new ArrayList<>();
    private final RtvExtProbe.Listener listener = new RtvExtProbe.Listener() {
        // Records each callback as text, prefixed when it arrives off the main thread, so the
        // expected lists prove main-thread delivery.
        private void on(String s) { heard.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "非主线程 ") + s); }
        @Override public void onBound(boolean bound, String info) { on("bound " + bound + " " + info); }
        @Override public void onPartial(String text) { on("partial " + text); }
        @Override public void onFinal(String text, float confidence, long timestamp) { on("final " + text + " " + confidence + " " + timestamp); }
        @Override public void onError(int code, String message) { on("error " + code + " " + message); }
        @Override public void onState(int state) { on("state " + state); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // 照 Android 的实际：unbindService 不回调 onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() { RtvExtProbe.disconnect(); }

    /**
     * Registers ext as the service answering the probe's package-scoped bind intent, declaring the
     * given API level.
     */
    private VoiceExtension install(int api) {
        VoiceExtension ext = new VoiceExtension(api);
        Intent it = new Intent(RtvExtProbe.EXT_ACTION).setPackage(RtvExtProbe.EXT_PKG);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it,
                new ComponentName(RtvExtProbe.EXT_PKG, RtvExtProbe.EXT_PKG + ".AiExtService"), ext);
        return ext;
    }

    private void connect() {
        RtvExtProbe.connect(app, listener);
        // Binding results are posted to the main looper, so idling runs them before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PackageInfo pkg(Bundle meta) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = RtvExtProbe.EXT_PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = RtvExtProbe.EXT_PKG;
        pi.applicationInfo.metaData = meta;
        return pi;
    }

    @Test
    public void installedApiReadsTheDeclaredLevel() {
        // 0 when the package is missing, the declared level once installed, and -1 when installed
        // without metadata.
        assertEquals(0, RtvExtProbe.installedApi(app));
        Bundle meta = new Bundle();
        meta.putInt(RtvExtProbe.META_API, 3);
        shadowOf(app.getPackageManager()).installPackage(pkg(meta));
        assertEquals(3, RtvExtProbe.installedApi(app));
        shadowOf(app.getPackageManager()).installPackage(pkg(null));
        assertEquals(-1, RtvExtProbe.installedApi(app));
    }

    @Test
    public void voiceSessionRunsThroughTheExtensionAndReportsOnTheMainThread() throws Exception {
        VoiceExtension ext = install(2);
        connect();
        assertEquals(List.of("bound true standin-asr api=2 ready"), heard);
        assertTrue(RtvExtProbe.isReady());

        Activity act = Robolectric.setupActivity(Activity.class);
        // startVoice tells the extension to listen and opens its voice activity with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(RtvExtProbe.startVoice(act));
        assertEquals(List.of("startListen"), ext.calls);
        Intent page = shadowOf(act).getNextStartedActivity();
        assertEquals(new ComponentName(RtvExtProbe.EXT_PKG, RtvExtProbe.VOICE_ACT), page.getComponent());
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Engine callbacks come from a background thread. After idling, they appear unprefixed,
        // framed by state 1 and state 2.
        Thread engine = new Thread(() -> {
            try {
                ext.partial("打开");
                ext.finish("打开广东卫视", 0.9f, 1234L);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bound true standin-asr api=2 ready", "state 1", "partial 打开", "final 打开广东卫视 0.9 1234", "state 2"), heard);

        assertTrue(RtvExtProbe.startVoice(act));
        assertNotNull(shadowOf(act).getNextStartedActivity());
        ext.error(7, "无声");
        RtvExtProbe.stopVoice();
        RtvExtProbe.cancelVoice();
        shadowOf(Looper.getMainLooper()).idle();
        // Stop and cancel reach the extension, and the extension's error reaches the listener.
        assertEquals(List.of("startListen", "startListen", "stopListen", "cancel"), ext.calls);
        assertTrue(heard.contains("error 7 无声"));

        // Level 2 has no self-test, and calling it anyway reports error 9 to the listener.
        assertFalse(RtvExtProbe.supportsSelfTest());
        assertFalse(RtvExtProbe.selfTest());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.get(heard.size() - 1), heard.get(heard.size() - 1).startsWith("error 9 selfTest 调用失败"));

        // Once the extension reports not ready, startVoice refuses and opens nothing.
        ext.ready = false;
        assertFalse(RtvExtProbe.startVoice(act));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void selfTestFromLevelThree() {
        VoiceExtension ext = install(3);
        connect();
        assertTrue(RtvExtProbe.supportsSelfTest());
        // At level 3 the self-test runs and reports a final result with confidence 1.0.
        assertTrue(RtvExtProbe.selfTest());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("selfTest"), ext.calls);
        assertTrue(heard.contains("final 自检 1.0 0"));
    }

    @Test
    public void refusesTooOldOrMissingExtensions() {
        // Level 0 is rejected with onBound(false) and empty info, and the probe stays unbound.
        install(0);
        connect();
        assertEquals(List.of("bound false "), heard);
        assertFalse(RtvExtProbe.isBound());

        heard.clear();
        // An action that cannot be bound gives the same result, and startVoice fails.
        shadowOf(app).declareActionUnbindable(RtvExtProbe.EXT_ACTION);
        connect();
        assertEquals(List.of("bound false "), heard);
        assertFalse(RtvExtProbe.startVoice(Robolectric.setupActivity(Activity.class)));
    }

    @Test
    public void aDeadBindingIsDroppedAndTheNextConnectBindsAgain() {
        install(1);
        connect();
        assertTrue(RtvExtProbe.isBound());
        List<ServiceConnection> conns = shadowOf(app).getBoundServiceConnections();
        // Simulates the binding dying. The probe must drop it so the next connect binds again.
        conns.get(conns.size() - 1).onBindingDied(new ComponentName(RtvExtProbe.EXT_PKG, "x"));
        assertFalse(RtvExtProbe.isBound());
        heard.clear();
        connect();
        assertEquals(List.of("bound true standin-asr api=1 ready"), heard);
    }
}
