/*
 * Routes local speech-recognition calls to one Provider registered at runtime through install.
 * Each static method reads the volatile impl once into a local and then forwards the call. A
 * missing provider, or any Throwable from it, is turned into a default result, so callers never
 * see the provider's exceptions.
 */
package cn.lorrinia.rongtv;

/**
 * <b>本地语音识别缝</b>。
 * <p>
 * 实现由外部经 {@link #install} 注册 {@link Provider}；未注册或实现抛异常时，
 * 各方法返回缺省值（false / null / 固定串）。
 */
public final class RtvLocalAsr {

    public static final int STATE_IDLE = 0;
    public static final int STATE_LISTENING = 1;
    public static final int STATE_DONE = 2;

    /**
     * Replaced whole by install; null means no backend, so passing null to install unregisters it.
     */
    private static volatile Provider impl;

    /** 收音会话回调。 */
    public interface Sink {
        void onPartial(String text);
        void onFinal(String text, float confidence, long endElapsedMs);
        void onError(int code, String msg);
        void onState(int state);
    }

    /** 实装由外部注册。 */
    public interface Provider {
        boolean available();
        boolean ready();
        void prepare();
        boolean start(Sink sink);
        void stop();
        /**
         * 整段识别。
         * @return 识别文本；不可用返 null。
         */
        String recognize(float[] samples, int sampleRate);
        /** 自述信息。 */
        String info();
    }

    private RtvLocalAsr() {}

    /** 注册实现。 */
    public static void install(Provider p) { impl = p; }

    /** 本地后端是否可用。 */
    public static boolean available() {
        Provider p = impl;
        // && keeps the provider from being called when none is installed.
        try { return p != null && p.available(); } catch (Throwable t) { return false; }
    }

    /** 本地引擎当前是否就绪。 */
    public static boolean ready() {
        Provider p = impl;
        try { return p != null && p.ready(); } catch (Throwable t) { return false; }
    }

    /** 预热引擎。 */
    public static void prepare() {
        Provider p = impl;
        if (p != null) { try { p.prepare(); } catch (Throwable t) {} }
    }

    /** 开收音会话；false = 未注册、未接单或出错。 */
    public static boolean start(Sink sink) {
        Provider p = impl;
        try { return p != null && p.start(sink); } catch (Throwable t) { return false; }
    }

    /** 手动停。 */
    public static void stop() {
        Provider p = impl;
        if (p != null) { try { p.stop(); } catch (Throwable t) {} }
    }

    /** 整段识别。不可用返 null。 */
    public static String recognize(float[] samples, int sampleRate) {
        Provider p = impl;
        // null covers three cases alike: no provider, a provider that returns null, and a provider
        // that throws.
        try { return p != null ? p.recognize(samples, sampleRate) : null; }
        catch (Throwable t) { return null; }
    }

    /** 自述信息（未注册返 "local/none"）。 */
    public static String info() {
        Provider p = impl;
        // Separate markers tell an unregistered backend ("local/none") apart from a failing one
        // ("local/err" plus the exception).
        try { return p != null ? p.info() : "local/none"; } catch (Throwable t) { return "local/err " + t; }
    }
}
