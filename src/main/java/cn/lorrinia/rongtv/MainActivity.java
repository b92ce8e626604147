/*
 * Launch screen with two centered buttons. Each button opens EmbedFullActivity in one of its two
 * modes. The screen also starts the daily logo sync and installs the voice and TTS hooks.
 */
package cn.lorrinia.rongtv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 启动页（lite）：两个入口打开频道页的两种模式，并跑启动时的台标日同步与语音/TTS 装配入口。
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(Color.parseColor("#0a0d12"));
        col.addView(entry("全屏页播放", null));
        col.addView(entry("播放区嵌入", "embed"));
        setContentView(col);

        // 启动时：台标每日增量同步 + 语音/TTS 装配
        VlogoStore.get(this).syncAsync();
        RtvAsrBoot.install(this);
        RtvTtsBoot.install(this);
    }

    // mode 为 null 时不带 extra（全屏页模式）
    private Button entry(String txt, String mode) {
        Button b = new Button(this);
        b.setText(txt);
        b.setAllCaps(false);
        // The listener captures mode, so the page mode reaches EmbedFullActivity only as the
        // intent extra. The first button leaves the extra absent, and MainActivityTest reads that
        // back as null.
        b.setOnClickListener(v -> {
            Intent i = new Intent(this, EmbedFullActivity.class);
            if (mode != null) i.putExtra("mode", mode);
            startActivity(i);
        });
        return b;
    }
}
