/*
 * Provides a speech-launcher entry point whose install call does nothing.
 */
package cn.lorrinia.rongtv;

import android.content.Context;

/**
 * 语音启动器入口（本构建中为空实现）。
 */
public final class RtvAsrBoot {
    private RtvAsrBoot() {}

    public static void install(Context ctx) {
    }
}
