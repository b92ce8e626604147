package cn.lorrinia.rongtv.extapi;

/** 扩展 → 主程序的听写回调（单向）。 */
oneway interface IRtvAsrCallback {
    void onPartial(String text);
    void onFinal(String text, float confidence, long elapsedMs);
    void onError(int code, String message);
    void onState(int state);
}
