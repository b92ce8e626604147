package cn.lorrinia.rongtv.extapi;

import cn.lorrinia.rongtv.extapi.IRtvAsrCallback;

/** 语音扩展 cn.lorrinia.rongtv.ext 对主程序开放的契约。 */
interface IRtvAiExt {
    int apiLevel();
    String engineInfo();
    boolean isReady();
    boolean startListen(IRtvAsrCallback cb);
    void stopListen();
    void cancel();
    boolean selfTest(IRtvAsrCallback cb);
}
