package cn.lorrinia.rongtv;

/**
 * <b>本地语音合成缝</b>。
 *
 * <p>形同 {@link RtvLocalAsr}：实现经 {@link #install} 注册 {@link Provider}；
 * 未注册或实现抛异常时各方法返回缺省值。
 */
public final class RtvLocalTts {

    /** 合成回调。
     *  <ul>
     *    <li>{@link #onDone(String)} —— 念完一段。</li>
     *    <li>{@link #onFail(String, String)} —— 念不出。</li>
     *  </ul> */
    public interface Listener {
        void onDone(String text);
        void onFail(String text, String reason);
    }

    /** 实装契约，由外部注册。 */
    public interface Provider {
        void prepare();
        boolean ready();
        boolean speak(String text, float speed, Listener l);
        void stop();
        String info();
    }

    /**
     * available() checks only this field; unlike RtvLocalAsr, the provider itself is not asked.
     * Each method copies it once, so a concurrent install cannot swap it mid-call.
     */
    private static volatile Provider provider;

    private RtvLocalTts() {}

    /** 注册实现。 */
    public static void install(Provider p) { provider = p; }

    /** 是否已注册 Provider。 */
    public static boolean available() { return provider != null; }

    /** 预热。未注册时直接返回。 */
    public static void prepare() {
        Provider p = provider;
        if (p == null) return;
        try { p.prepare(); } catch (Throwable ignored) {}
    }

    /** 后端就绪状态。未注册时 false。 */
    public static boolean ready() {
        Provider p = provider;
        if (p == null) return false;
        try { return p.ready(); } catch (Throwable t) { return false; }
    }

    /**
     * 合成一句。
     * @param text 待合成文本
     * @param speed 语速
     * @param l 完成回调
     * @return true=已接单；false=未注册、未接单或出错
     */
    public static boolean speak(String text, float speed, Listener l) {
        Provider p = provider;
        if (p == null) return false;
        // A thrown exception returns false, the same as a refusal; l is handed to the provider
        // unchanged.
        try { return p.speak(text, speed, l); } catch (Throwable t) { return false; }
    }

    /** 停止当前合成。 */
    public static void stop() {
        Provider p = provider;
        if (p == null) return;
        try { p.stop(); } catch (Throwable ignored) {}
    }

    /** 自述信息（未注册返 "tts/none"）。 */
    public static String info() {
        Provider p = provider;
        if (p == null) return "tts/none";
        // A throwing provider yields "tts/err " plus the exception text.
        try { return p.info(); } catch (Throwable t) { return "tts/err " + t; }
    }
}
