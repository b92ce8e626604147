package cn.lorrinia.rongtv;

import android.content.Context;

/**
 * 本地 TTS 装配入口。尚无实装，{@link #install} 不做任何事。
 */
public final class RtvTtsBoot {
    private RtvTtsBoot() {}

    /**
     * Does nothing; ctx is never read, so any value is accepted.
     */
    public static void install(Context ctx) {
    }
}
