/*
 * Checks the extension prompt's stored state in the rtv_ext_prompt preferences. A fresh app shows
 * the prompt, and a later-choice hides it for COOL_MS. A later time set in the future, as when the
 * clock is set back, keeps it hidden. Three later-choices hide it even after the cool-down. reset
 * clears the count, and onNever then hides it for good.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtvExtPromptTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the stored later time directly so the test can age or advance the cool-down without
     * waiting; commit makes the write synchronous.
     */
    private void laterAt(long at) {
        app.getSharedPreferences("rtv_ext_prompt", 0).edit().putLong("laterAt", at).commit();
    }

    @Test
    public void coolDownAfterLaterNeverAndReset() {
        assertTrue(RtvExtPrompt.shouldShow(app));
        assertEquals("cnt=0 last=0 never=false", RtvExtPrompt.stateOf(app));

        RtvExtPrompt.onLater(app);
        assertFalse(RtvExtPrompt.shouldShow(app));
        assertTrue(RtvExtPrompt.stateOf(app).startsWith("cnt=1 last="));
        long now = System.currentTimeMillis();
        // Backdating by COOL_MS plus one second puts the last later-choice just past the
        // cool-down.
        laterAt(now - RtvExtPrompt.COOL_MS - 1000);
        assertTrue(RtvExtPrompt.shouldShow(app));
        laterAt(now + 3_600_000L);
        assertFalse("时钟拨回", RtvExtPrompt.shouldShow(app));

        RtvExtPrompt.onLater(app);
        RtvExtPrompt.onLater(app);
        laterAt(now - RtvExtPrompt.COOL_MS - 1000);
        assertFalse("三次以后再说", RtvExtPrompt.shouldShow(app));

        RtvExtPrompt.reset(app);
        assertEquals("cnt=0 last=0 never=false", RtvExtPrompt.stateOf(app));
        RtvExtPrompt.onNever(app);
        assertFalse(RtvExtPrompt.shouldShow(app));
        assertEquals("cnt=0 last=0 never=true", RtvExtPrompt.stateOf(app));
        assertEquals("null", RtvExtPrompt.stateOf(null));
    }
}
