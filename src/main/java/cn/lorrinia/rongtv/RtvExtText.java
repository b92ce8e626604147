package cn.lorrinia.rongtv;

/**
 * <b>语音扩展引导文案集中地</b>。引导相关文案全在此，改 wording 只动这一处。
 * {size} / {name} 是占位符，经 {@link #fmt} 替换。
 */
public final class RtvExtText {

    private RtvExtText() {}

    // --- 引导弹窗 ---
    public static final String PROMPT_TITLE = "安装语音扩展";
    /**
     * Contains a {size} placeholder; pass this text through fmt before showing it.
     */
    public static final String PROMPT_BODY =
            "装好后可以直接说话换台，语音只在本机识别，不上传录音。"
            + "扩展约 {size}，仅需下载一次。";

    // --- 弹窗按钮 ---
    public static final String BTN_DOWNLOAD = "下载并安装";
    public static final String BTN_LATER = "以后再说";
    public static final String BTN_NEVER = "今后不再提示";

    // --- 下载中 ---
    public static final String DOWNLOADING = "正在下载扩展，请保持网络畅通…";
    // --- 设置项标签 ---
    public static final String SETTINGS_ITEM = "语音扩展";
    // --- 安装失败 ---
    public static final String INSTALL_FAIL = "扩展没有装上，可以再试一次";
    // --- 语音不可用 ---
    public static final String FALLBACK = "语音暂不可用，可以先打字提问";

    /**
     * 辅助格式化：把 {@code {size}} / {@code {name}} 占位替成实值；null 值对应占位不替换，tpl 为 null 返空串。
     */
    public static String fmt(String tpl, String size, String name) {
        if (tpl == null) return "";
        String r = tpl;
        // String.replace swaps every occurrence, e.g. fmt("{size}/{size}", "5 MB", null) gives "5
        // MB/5 MB". An unmatched placeholder stays as literal text.
        if (size != null) r = r.replace("{size}", size);
        if (name != null) r = r.replace("{name}", name);
        return r;
    }
}
