/*
 * Tracks a binding to an external AI extension service through one static ServiceConnection and
 * forwards speech-listening calls to it. The connection callbacks set or clear the shared volatile
 * ext reference. ext is kept only when the remote reports an API level of at least API_MIN, and
 * any callback parked in pendingCb is started right after connecting. The forwarding methods read
 * ext and swallow any Throwable, answering false or doing nothing. The install, bind and status
 * methods return fixed values without touching the connection.
 */
package cn.lorrinia.rongtv;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.lorrinia.rongtv.extapi.IRtvAiExt;
import cn.lorrinia.rongtv.extapi.IRtvAsrCallback;

/**
 * cn.lorrinia.rongtv.ext 扩展绑定器；进程内单例、单 ServiceConnection，异常一律静默。
 */
public final class RtvExtBridge {
    private static final String TAG = "RtvExt";
    public static final String EXT_ACTION = "cn.lorrinia.rongtv.ext.AI_EXT";
    public static final String EXT_PKG = "cn.lorrinia.rongtv.ext";
    public static final String EXT_VOICE_PAGE = "cn.lorrinia.rongtv.ext.ExtVoiceActivity";
    public static final String META_API = "cn.lorrinia.rongtv.ext.API";
    public static final int API_MIN = 1;

    public static final boolean EXT_ON = false;

    public static final int STATUS_OFF = 0;   // 开关关闭
    public static final int STATUS_NONE = 1;  // 未安装 cn.lorrinia.rongtv.ext
    public static final int STATUS_OLD = 2;   // 扩展apiLevel过低
    public static final int STATUS_OK = 3;    // 就绪，可绑定

    /** 错误码。 */
    public static final int ERR_NOT_READY = 1, ERR_BIND = 2, ERR_DIED = 3, ERR_REMOTE = 4;

    /** 听写状态码。 */
    public static final int STATE_IDLE = 0, STATE_LISTENING = 1, STATE_DONE = 2;

    private static volatile IRtvAiExt ext;
    private static volatile boolean binding;
    private static volatile boolean inited;
    /** 连接建立后暂存回调的 startListen 被接受时执行。 */
    public static volatile Runnable onListenAccepted;

    /** 扩展尚未绑上前暂存回调；连接建立后立即用它 startListen。 */
    private static volatile IRtvAsrCallback pendingCb;
    /** 连接时探得的扩展 API 级。 */
    private static volatile int apiCache;
    private static volatile boolean apiProbed;

    /**
     * This is the sole connection object. Its callbacks are the only code here that assigns ext,
     * binding, apiCache, apiProbed and pendingCb.
     */
    private static final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The in-progress flag is cleared first, so it resets even when the checks below
            // return early or throw.
            binding = false;
            try {
                IRtvAiExt remote = IRtvAiExt.Stub.asInterface(binder);
                if (remote == null) {
                    ext = null;
                    Log.w(TAG, "asInterface 返回 null");
                    return;
                }
                // The API level is probed before ext is published, so an older extension is never
                // exposed to the forwarding methods. For example, api 0 leaves ext null while
                // apiProbed becomes true.
                int api = remote.apiLevel();
                apiCache = api;
                apiProbed = true;
                if (api < API_MIN) {
                    ext = null;
                    Log.w(TAG, "扩展契约过旧 api=" + api + " < 1");
                    return;
                }
                ext = remote;
                Log.i(TAG, "已绑定扩展 api=" + api + " engine=" + remote.engineInfo()
                        + " ready=" + remote.isReady());
                // The parked callback is taken and cleared before startListen, so it is handed
                // over at most once. onListenAccepted runs only if startListen returns true and a
                // runnable is set.
                IRtvAsrCallback cb = pendingCb;
                pendingCb = null;
                if (cb != null && remote.startListen(cb) && onListenAccepted != null) {
                    onListenAccepted.run();
                }
            } catch (Throwable t) {
                // Any failure, including a throwing remote call, leaves ext null, so later calls
                // treat the extension as unbound.
                ext = null;
                Log.w(TAG, "onServiceConnected 异常: " + t);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only ext is cleared here and binding keeps its value; this class never rebinds on
            // its own.
            ext = null;
            Log.w(TAG, "扩展进程断开（不会被系统自动重连）");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Unlike a disconnect, this also resets binding, since the binding itself is gone.
            ext = null;
            binding = false;
            Log.w(TAG, "扩展绑定失效（包被替换/卸载）");
        }
    };

    private RtvExtBridge() {}

    /**
     * Always reports API level 0, whatever the context.
     */
    public static int installedApi(Context context) { return 0; }

    public static boolean bind(Context context, IRtvAsrCallback cb) { return false; }

    public static void unbind(Context context) {}

    public static void init(Context context) {}

    /**
     * Always returns STATUS_OFF, so callers see the extension as switched off.
     */
    public static int statusOf(Context context) { return STATUS_OFF; }

    public static boolean isBound() { return ext != null; }

    /**
     * A remote exception counts as not ready instead of propagating.
     */
    public static boolean extReady() {
        try { return ext != null && ext.isReady(); } catch (Throwable t) { return false; }
    }

    /**
     * Returns false when unbound, when the remote declines, or when the call throws.
     */
    public static boolean extStartListen(IRtvAsrCallback cb) {
        try {
            return ext != null && ext.startListen(cb);
        } catch (Throwable t) { return false; }
    }

    public static void extStopListen() {
        try { if (ext != null) ext.stopListen(); } catch (Throwable ignore) {}
    }
}
