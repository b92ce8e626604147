/*
 * Holds an in-memory snapshot of the speech chain's runtime state. It uses package-visible static
 * volatile fields with no setters, plus a ten-slot ring of timestamped events. ev writes into the
 * ring under the class lock. snapshot reads every field, and the ring under that same lock, into a
 * multi-line text report, with clip shortening long strings. Nothing is persisted, so all values
 * start over with each process.
 */
package cn.lorrinia.rongtv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 语音链运行态快照（纯内存）。
 * 仅字段赋值 + 10 槽环形事件数组。
 */
final class RtvAsrDiag {

    /* 系统语音引擎侧 */
    static volatile String channel = "-";
    static volatile boolean sysAvailable;
    static volatile boolean permGranted;
    static volatile int startCalls;
    static volatile int emptyStreak;
    static volatile int netStrikes;
    static volatile long lastStartAt;
    static volatile int resultCount;
    static volatile String lastResult = "-";
    static volatile String lastErr = "-";

    /* 服务端兜底侧 */
    static volatile boolean srvRunning;
    static volatile String srvOrigin = "-";
    static volatile int srvRmsMax;
    static volatile int srvSegs;
    static volatile int srvUploads;
    static volatile int srvUploadOk;
    static volatile String srvLastErr = "-";

    /* 端侧优先侧 */
    static volatile int localFirstCalls;
    static volatile int localFirstHit;
    static volatile String lastLocalText = "-";

    /* 事件环形日志（时间 + 说明） */
    private static final int MAX_EVENTS = 10;
    /**
     * evHead is the next slot to write; once the ring has wrapped, it also points at the oldest
     * entry.
     */
    private static final String[] events = new String[MAX_EVENTS];
    private static int evHead;

    /**
     * The time is formatted outside the lock with a new SimpleDateFormat on each call, because
     * that class is not thread-safe. Only the slot write and head advance are locked. At evHead 9
     * it writes slot 9 and wraps to 0, so the eleventh event overwrites the first.
     */
    static void ev(String msg) {
        String t = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        synchronized (RtvAsrDiag.class) {
            events[evHead] = t + " " + msg;
            evHead = (evHead + 1) % MAX_EVENTS;
        }
    }

    /**
     * Null becomes "-". A 30-character string keeps its first 24 characters and gains an ellipsis.
     */
    static String clip(String s) {
        if (s == null) return "-";
        return s.length() > 24 ? s.substring(0, 24) + "…" : s;
    }

    /** 组装快照文本（只读展示用）。 */
    static String snapshot() {
        StringBuilder sb = new StringBuilder();
        sb.append("── 语音链诊断（v1.15.84） ──\n");
        sb.append("通道: ").append(channel)
          .append("  权限: ").append(permGranted ? "已授" : "未授")
          .append("  系统识别可用: ").append(sysAvailable ? "是" : "否").append('\n');
        sb.append("开启次数: ").append(startCalls)
          .append("  空转连击: ").append(emptyStreak)
          .append("  网络连击: ").append(netStrikes).append('\n');
        sb.append("识别结果: ").append(resultCount).append(" 条  最近: ").append(clip(lastResult)).append('\n');
        sb.append("最近错误: ").append(clip(lastErr)).append('\n');
        sb.append("── 服务端兜底 ──\n");
        sb.append("运行: ").append(srvRunning ? "是" : "否")
          .append("  目标: ").append(clip(srvOrigin)).append('\n');
        // Uploads are shown as successes over attempts, such as "3/5".
        sb.append("帧能量峰值: ").append(srvRmsMax)
          .append("  语音段: ").append(srvSegs)
          .append("  上传: ").append(srvUploadOk).append('/').append(srvUploads).append('\n');
        sb.append("兜底错误: ").append(clip(srvLastErr)).append('\n');
        sb.append("── 端侧优先（网页录音→本机先认）──\n");
        sb.append("调用: ").append(localFirstCalls)
          .append("  出字: ").append(localFirstHit)
          .append("  最近: ").append(clip(lastLocalText)).append('\n');
        sb.append("── 事件（最近 10 条） ──\n");
        // Starting at evHead lists events oldest first. Null slots are skipped, so before the ring
        // fills only written entries appear.
        synchronized (RtvAsrDiag.class) {
            for (int i = 0; i < MAX_EVENTS; i++) {
                String e = events[(evHead + i) % MAX_EVENTS];
                if (e != null) sb.append(e).append('\n');
            }
        }
        return sb.toString();
    }
}
