/*
 * 替身：可选语音扩展 cn.lorrinia.rongtv.ext 的服务端（扩展包是另一个应用，在此取不到）。
 * 实现 IRtvAiExt：API 档位由启动它的一方给定；startListen 记下回调并报“收音中”，
 * 交给它的中间结果与最终结果（partial / finish）经回调送出；stopListen、cancel 记录在案并报状态；
 * selfTest 自 API 3 起提供，之前的档位没有这个调用。
 * Robolectric 下经影子 Application 的 bindService 映射交给主程序。
 */
package standin;

import cn.lorrinia.rongtv.extapi.IRtvAiExt;
import cn.lorrinia.rongtv.extapi.IRtvAsrCallback;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiceExtension extends IRtvAiExt.Stub {
    public static final int IDLE = 0, LISTENING = 1, DONE = 2;

    private final int api;
    public volatile boolean ready = true;
    public volatile IRtvAsrCallback listener;
    /** 收到的调用，依次。 */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public VoiceExtension(int api) { this.api = api; }

    @Override public int apiLevel() { return api; }

    @Override public String engineInfo() { return "standin-asr api=" + api + (ready ? " ready" : " loading"); }

    @Override public boolean isReady() { return ready; }

    @Override public boolean startListen(IRtvAsrCallback cb) throws RemoteException {
        calls.add("startListen");
        if (!ready) return false;
        listener = cb;
        cb.onState(LISTENING);
        return true;
    }

    @Override public void stopListen() throws RemoteException { calls.add("stopListen"); end(DONE); }

    @Override public void cancel() throws RemoteException { calls.add("cancel"); end(IDLE); }

    @Override public boolean selfTest(IRtvAsrCallback cb) throws RemoteException {
        if (api < 3) throw new UnsupportedOperationException("selfTest 需要 API 3，当前 " + api);
        calls.add("selfTest");
        cb.onState(LISTENING);
        cb.onFinal("自检", 1f, 0L);
        cb.onState(DONE);
        return true;
    }

    /** 引擎听出一段中间结果。 */
    public void partial(String text) throws RemoteException { listener.onPartial(text); }

    /** 引擎听完一句。 */
    public void finish(String text, float confidence, long elapsedMs) throws RemoteException {
        listener.onFinal(text, confidence, elapsedMs);
        end(DONE);
    }

    /** 引擎出错。 */
    public void error(int code, String msg) throws RemoteException {
        listener.onError(code, msg);
        end(IDLE);
    }

    private void end(int state) throws RemoteException {
        IRtvAsrCallback cb = listener;
        listener = null;
        if (cb != null) cb.onState(state);
    }
}
