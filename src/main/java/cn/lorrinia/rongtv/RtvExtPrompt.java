/*
 * Decides whether the install prompt for the voice extension may be shown. The decision uses three
 * values kept in a private SharedPreferences file: the count of "later" presses, the time of the
 * last press, and a never flag. onLater, onNever and reset write those values, and shouldShow
 * reads them and passes them with the current time to decide.
 */
package cn.lorrinia.rongtv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 语音扩展引导的冷静期判定：
 * 「以后再说」累计 3 次 / 点「今后不再提示」(never) / 冷静期 1 天内，均不弹。
 * <p>
 * {@link #decide} 是纯函数（参数进、布尔出）。
 */
public final class RtvExtPrompt {

    private static final String SP = "rtv_ext_prompt";
    private static final String K_CNT  = "laterCnt";
    private static final String K_LAST = "laterAt";
    private static final String K_NEVER = "never";

    /** 冷静期 1 天。 */
    public static final long COOL_MS = 86_400_000L;
    /** 「以后再说」累计上限（达此数不再弹）。 */
    public static final int MAX_LATER = 3;

    private RtvExtPrompt() {}

    /** 纯函数：这一刻是否该弹。 */
    public static boolean decide(long nowMs, long lastLaterMs, int laterCnt, boolean neverFlag) {
        // Example with laterCnt=1 and lastLaterMs=1000: nowMs=1000+3_600_000 falls inside the
        // 86_400_000 ms window, so the result is false; nowMs=1000+86_400_000 gives true.
        // lastLaterMs=0 (no "later" press yet) skips the window check.
        if (neverFlag) return false;                            // 用户选了「今后不再提示」
        if (laterCnt >= MAX_LATER) return false;                // 「以后再说」累计达上限
        // 冷静期内不再弹
        if (lastLaterMs > 0 && nowMs - lastLaterMs < COOL_MS) return false;
        if (nowMs < lastLaterMs) return false;   // 时间倒退（如改了系统钟），不弹
        return true;
    }

    /** 这一刻是否该弹：以存下的状态交 {@link #decide} 判定。 */
    public static boolean shouldShow(Context app) {
        SharedPreferences sp = sp(app);
        // Missing keys default to 0, 0 and false, which decide treats as a fresh user, so the
        // prompt shows.
        return decide(System.currentTimeMillis(), sp.getLong(K_LAST, 0), sp.getInt(K_CNT, 0), sp.getBoolean(K_NEVER, false));
    }

    /** 「以后再说」：累计 +1，记下此刻。 */
    public static void onLater(Context app) {
        SharedPreferences sp = sp(app);
        // The new count and time are written in one edit; apply stores them asynchronously.
        sp.edit().putInt(K_CNT, sp.getInt(K_CNT, 0) + 1).putLong(K_LAST, System.currentTimeMillis()).apply();
    }

    /** 「今后不再提示」。 */
    public static void onNever(Context app) {
        sp(app).edit().putBoolean(K_NEVER, true).apply();
    }

    /** 清空三项状态。 */
    public static void reset(Context app) {
        sp(app).edit().remove(K_CNT).remove(K_LAST).remove(K_NEVER).apply();
    }

    private static SharedPreferences sp(Context app) {
        return app.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 诊断用：当前状态字符串。 */
    public static String stateOf(Context app) {
        // Never throws: a null context or a read error gives a short marker string instead.
        if (app == null) return "null";
        try {
            SharedPreferences sp = app.getSharedPreferences(SP, Context.MODE_PRIVATE);
            return "cnt=" + sp.getInt(K_CNT, 0)
                    + " last=" + sp.getLong(K_LAST, 0)
                    + " never=" + sp.getBoolean(K_NEVER, false);
        } catch (Throwable t) { return "err"; }
    }
}
