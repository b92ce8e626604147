/*
 * Opens MainActivity, clicks both entry buttons and launches each resulting EmbedFullActivity. It
 * checks the mode extra, the first page load, the transparent WebView and the connecting status.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ChannelPage;

/** 启动：MainActivity 打开，两个入口各自打开频道页（README 的启动命令即跑此类）。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChannelPage.class)
public class MainActivityTest {
    @Test
    public void entriesOpenTheChannelScreenInBothModes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The button column is the content root's first child, and button k maps to modes[k].
        ViewGroup col = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        String[] modes = {null, "embed"};
        for (int k = 0; k < 2; k++) {
            ((Button) col.getChildAt(k)).performClick();
            Intent it = shadowOf(main).getNextStartedActivity();
            assertEquals(EmbedFullActivity.class.getName(), it.getComponent().getClassName());
            // The first button sends no extra, so getStringExtra returns null.
            assertEquals(modes[k], it.getStringExtra("mode"));

            // The intent captured from the click is reused to build the channel screen.
            EmbedFullActivity screen = Robolectric.buildActivity(EmbedFullActivity.class, it).setup().get();
            FrameLayout root = (FrameLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            WebView web = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
            assertEquals("https://m.gdtv.cn/tvChannelDetail/43", shadowOf(web).getLastLoadedUrl());
            assertEquals(0f, web.getAlpha(), 0f);
            // Overlay child 0 is a column whose third child holds the status line.
            ViewGroup overlayCol = (ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
            String status = ((TextView) overlayCol.getChildAt(2)).getText().toString();
            assertTrue(status, status.startsWith("正在接通 "));
            // Prints each mode's status line to the test output.
            System.out.println("[启动] 频道页（" + (modes[k] == null ? "全屏页" : modes[k]) + "）：" + status);
        }
    }
}
