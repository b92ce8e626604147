/*
 * Detects the optional voice extension package and holds one AIDL binding to its service, with all
 * state kept in static fields shared by every caller. installedApi reads the extension's declared
 * API level from its manifest without binding. connect starts bindService, and the
 * ServiceConnection later stores the remote interface in ext and reports the outcome through
 * Listener.onBound. The voice and self-test methods only forward to ext, so they need a completed
 * connect first; they return false or a default when ext is null or the remote call throws. Remote
 * ASR callbacks arrive through cbProxy and are reposted to the main thread for whichever Listener
 * the latest connect registered.
 */
package cn.lorrinia.rongtv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.lorrinia.rongtv.extapi.IRtvAiExt;
import cn.lorrinia.rongtv.extapi.IRtvAsrCallback;

/**
 * 语音扩展的探测与绑定。
 * <p>
 * 语音能力放在可选扩展包 cn.lorrinia.rongtv.ext 里。本类负责主程序侧：
 * <ol>
 *   <li><b>探测</b>：查扩展是否已装、它在 manifest 里声明的 {@code cn.lorrinia.rongtv.ext.API} 版本。</li>
 *   <li><b>绑定</b>：经 AIDL（{@link IRtvAiExt}）握住扩展进程。
 *       绑定用显式 {@code setPackage}：扩展没装就解析不到、绑不上。</li>
 * </ol>
 * 包被更新 / 卸载会触发 {@code onBindingDied}，此时丢弃引用并解绑，下次 {@link #connect} 重新绑定。
 * <p>
 * 所有回调主线程派发。
 */
public final class RtvExtProbe {

    /** 绑定回调：bound=true 表示已握住扩展进程；info 为扩展 engineInfo（失败时空串）。 */
    public interface Listener {
        void onBound(boolean bound, String info);
        void onPartial(String text);
        /**
         * timestamp receives the elapsedMs value the extension passes to cbProxy.onFinal.
         */
        void onFinal(String text, float confidence, long timestamp);
        /**
         * Code 9 is also posted locally by selfTest when the remote call throws; other codes come
         * from the extension.
         */
        void onError(int code, String message);
        void onState(int state);
    }

    /** 扩展包名 —— 显式 setPackage 用，解析不到即未安装。 */
    public static final String EXT_PKG = "cn.lorrinia.rongtv.ext";
    /** 扩展绑定 action。 */
    public static final String EXT_ACTION = "cn.lorrinia.rongtv.ext.AI_EXT";
    /** 版本探测 meta-data key —— 扩展 manifest 里声明的 API 档位（整数）。 */
    public static final String META_API = "cn.lorrinia.rongtv.ext.API";
    /** 扩展收音页全类名（显式拉起用）。 */
    public static final String VOICE_ACT = "cn.lorrinia.rongtv.ext.ExtVoiceActivity";

    /** 扩展支持自检 selfTest 所需的最低 API 档位。 */
    public static final int API_SELFTEST = 3;

    private static final String TAG = "RtvExtProbe";
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The bound remote interface. It is non-null only after onServiceConnected passes the apiLevel
     * check, and it is cleared on disconnect, process loss or binding death. Readers copy it to a
     * local first, so a concurrent clear cannot null it between the check and the call.
     */
    private static volatile IRtvAiExt ext;
    /**
     * True while a bindService request is registered but no usable interface is held. It keeps
     * connect from registering conn a second time and tells disconnect there is something to
     * unbind.
     */
    private static volatile boolean binding;
    /**
     * Replaced on every connect; posted callbacks read it when they run, not when they were
     * posted.
     */
    private static volatile Listener listener;
    /**
     * Application context saved by connect, so unbindService in disconnect and onBindingDied uses
     * the same context the binding was made with, and no Activity is retained.
     */
    private static volatile Context appCtx;

    private RtvExtProbe() {}

    /**
     * 探测扩展 manifest 声明的 API 版本。
     * @return 版本号 &gt;0 = 已装已声明；-1 = 已装但没声明有效版本；
     *         0 = 查询失败（如包未安装）。
     */
    public static int installedApi(Context ctx) {
        // Stays 0 if any lookup throws; getApplicationInfo throws NameNotFoundException for an
        // uninstalled package, so a missing extension returns 0.
        int v = 0;
        try {
            // 先用 ApplicationInfo 取 meta-data，取不到再查 PackageInfo
            PackageManager pm = ctx.getPackageManager();
            Bundle md = null;
            ApplicationInfo ai = pm.getApplicationInfo(EXT_PKG, PackageManager.GET_META_DATA);
            if (ai != null) md = ai.metaData;
            if (md == null) {
                PackageInfo pi = pm.getPackageInfo(EXT_PKG, PackageManager.GET_META_DATA);
                if (pi != null && pi.applicationInfo != null) md = pi.applicationInfo.metaData;
            }
            if (md != null) {
                // A missing key yields 0 here, which the next check turns into -1.
                v = md.getInt(META_API, 0);
            }
            // Example: an installed extension declaring API 3 returns 3; one with no meta-data
            // bundle, no key, or a value of 0 or less returns -1.
            if (v <= 0) {
                v = -1;
            }
        } catch (Throwable ignored) {
        }
        return v;
    }

    /** 扩展进程是否持有有效绑定。 */
    public static boolean isBound() { return ext != null; }

    /**
     * 绑定扩展进程。结果经 {@link Listener#onBound} 回调（主线程）。
     * <ul>
     *   <li>重复调用：已绑直接回调 true；绑定中不重入。</li>
     *   <li>扩展没装：{@code bindService} 返回 false → 回调 false。</li>
     * </ul>
     */
    public static void connect(Context ctx, Listener l) {
        appCtx = ctx.getApplicationContext();
        // The listener is swapped even on the early-return paths, so a repeated connect redirects
        // later callbacks to the new listener.
        listener = l;
        if (ext != null) { // 已绑（同进程内复用）
            // Posted rather than called directly, so onBound always runs on the main thread and
            // after connect has returned.
            main.post(() -> notifyBound(true));
            return;
        }
        // A bind is already pending; its result will reach the listener just set.
        if (binding) return;
        binding = true;
        try {
            Intent it = new Intent(EXT_ACTION).setPackage(EXT_PKG); // 显式：只认扩展包
            boolean ok = appCtx.bindService(it, conn, Context.BIND_AUTO_CREATE);
            // false means nothing matched the action in the extension package, normally because it
            // is not installed; binding is cleared so a later connect can try again.
            if (!ok) {
                binding = false;
                main.post(() -> notifyBound(false));
            }
        } catch (Throwable e) {
            binding = false;
            Log.w(TAG, "bind 异常 " + e);
            main.post(() -> notifyBound(false));
        }
    }

    /** 断开绑定。无绑定时无害。 */
    public static void disconnect() {
        Context c = appCtx;
        if (c != null) {
            try {
                // Unbinds only when a bind was registered, since unbindService on a connection the
                // system does not know throws IllegalArgumentException.
                if (ext != null || binding) c.unbindService(conn);
            } catch (Throwable ignored) {}
        }
        // Cleared even if unbinding failed, so isBound reports false and the next connect binds
        // afresh.
        ext = null;
        binding = false;
    }

    // ---------- AIDL 转发 ----------

    /** 扩展引擎是否已就绪。 */
    public static boolean isReady() {
        IRtvAiExt e = ext;
        if (e == null) return false;
        try { return e.isReady(); } catch (Throwable ignored) { return false; }
    }

    public static String engineInfo() {
        IRtvAiExt e = ext;
        // Never throws: returns a fixed placeholder when unbound and the exception text when the
        // remote call fails.
        if (e == null) return "未绑定";
        try { return e.engineInfo(); } catch (Throwable ex) { return "读取失败: " + ex; }
    }

    /**
     * 开始收一句：订 AIDL 回调 + 拉起扩展收音页。
     * @return true = 扩展已接单且收音页已拉起；false = 扩展未绑/未就绪/拉起失败
     */
    public static boolean startVoice(Activity act) {
        IRtvAiExt e = ext;
        if (e == null || act == null) return false;
        try {
            // The callback proxy is registered before the page is opened, so a refusal because the
            // engine is not ready never shows the extension's page.
            if (!e.startListen(cbProxy)) {
                Log.i(TAG, "扩展拒绝：引擎未就绪");
                return false;
            }
        } catch (Throwable ex) {
            Log.w(TAG, "startListen 异常 " + ex);
            return false;
        }
        try {
            Intent it = new Intent();
            it.setClassName(EXT_PKG, VOICE_ACT);
            // NEW_TASK puts the extension page in its own task; the other two flags keep it out of
            // recents and skip the transition animation.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            act.startActivity(it);
            return true;
        } catch (Throwable ex) {
            Log.w(TAG, "拉起语音页失败 " + ex);
            // 扩展已接单：取消这次收音，免得会话悬着
            try { e.cancel(); } catch (Throwable ignored) {}
            return false;
        }
    }

    /** 结束收音。 */
    public static void stopVoice() {
        IRtvAiExt e = ext;
        if (e == null) return;
        try { e.stopListen(); } catch (Throwable ignored) {}
    }

    /** 取消收音。 */
    public static void cancelVoice() {
        IRtvAiExt e = ext;
        if (e == null) return;
        try { e.cancel(); } catch (Throwable ignored) {}
    }

    /** 扩展 API ≥3（支持自检）。 */
    public static boolean supportsSelfTest() {
        IRtvAiExt e = ext;
        if (e == null) return false;
        // Example: an extension reporting 2 gives false, and 3 or higher gives true; any remote
        // failure also gives false.
        try { return e.apiLevel() >= API_SELFTEST; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * 自检：结果经 {@link Listener} 回调返回。
     * @return true=已接单开跑；false=未绑或调用失败（调用失败时另经 onError(9, …) 回调）
     */
    public static boolean selfTest() {
        IRtvAiExt e = ext;
        if (e == null) return false;
        try {
            // The remote return value is passed through unchanged; the test's results then arrive
            // on cbProxy.
            return e.selfTest(cbProxy);
        } catch (Throwable ex) {
            Log.w(TAG, "selfTest 调用失败 " + ex);
            final String msg = "selfTest 调用失败：" + ex;
            // The error is posted to the main thread like the remote callbacks, so the listener
            // receives it on the same thread either way.
            main.post(() -> { final Listener l = listener;
                if (l != null) l.onError(9, msg); });
            return false;
        }
    }

    // ---------- 内部 ----------

    private static void notifyBound(boolean bound) {
        final Listener l = listener;
        // When bound, engineInfo makes a remote call here on the main thread; the unbound case
        // sends an empty string instead.
        if (l != null) l.onBound(bound, bound ? engineInfo() : "");
    }

    // AIDL 回调代理：binder 线程 → 主线程投递给 Listener
    private static final IRtvAsrCallback cbProxy = new IRtvAsrCallback.Stub() {
        // Binder threads call these methods, and each body only reposts, so listener code never
        // runs on a binder thread.
        @Override public void onPartial(final String text) {
            main.post(() -> { final Listener l = listener; if (l != null) l.onPartial(text); });
        }
        @Override public void onFinal(final String text, final float confidence, final long elapsedMs) {
            main.post(() -> { final Listener l = listener; if (l != null) l.onFinal(text, confidence, elapsedMs); });
        }
        @Override public void onError(final int code, final String message) {
            main.post(() -> { final Listener l = listener; if (l != null) l.onError(code, message); });
        }
        @Override public void onState(final int state) {
            main.post(() -> { final Listener l = listener; if (l != null) l.onState(state); });
        }
    };

    private static final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Cleared first so every outcome below, whether success or rejection, ends the pending
            // state.
            binding = false;
            try {
                IRtvAiExt remote = IRtvAiExt.Stub.asInterface(service);
                if (remote == null) {
                    ext = null;
                    main.post(() -> notifyBound(false));
                    return;
                }
                // 版本护栏：扩展报 apiLevel ≥1 才认，否则视为不可用
                int api = remote.apiLevel();
                // Example: apiLevel 0 is rejected (ext stays null and onBound(false) is posted); 1
                // or more is accepted.
                if (api < 1) {
                    ext = null;
                    main.post(() -> notifyBound(false));
                    return;
                }
                ext = remote;
                main.post(() -> notifyBound(true));
            } catch (Throwable e) {
                ext = null;
                Log.w(TAG, "onServiceConnected 异常 " + e);
                main.post(() -> notifyBound(false));
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // 扩展进程断开：丢引用；绑定仍登记着，扩展重启后系统会再调 onServiceConnected，
            // 其间视同绑定中（connect 不再叠绑，disconnect 照常解绑）
            ext = null;
            binding = true;
            Log.w(TAG, "扩展进程断开");
        }
        @Override public void onBindingDied(ComponentName name) {
            // 包被替换/卸载 → 老引用作废，下次 connect 重新绑定
            ext = null;
            // Reset so the next connect calls bindService again instead of returning early; the
            // dead connection is unbound first.
            binding = false;
            // appCtx is set here because connect stores it before calling bindService.
            try { appCtx.unbindService(this); } catch (Throwable ignored) {}
            Log.w(TAG, "扩展绑定失效（包被替换或卸载）");
        }
    };
}
