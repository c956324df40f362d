package com.by122006.jeweltd;

import static com.by122006.jeweltd.activity.ComposeTest.popup;
import static com.by122006.jeweltd.activity.ComposeTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8 of issue 12: the phase tips, the help button and the tip switch, for a new player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class TipWindowTest {
    private static MainActivity main;

    private static MainActivity main() {
        if (main == null) main = AppStart.startGame(AppStart.load());
        return main;
    }

    /** The title of the tip on screen, after the tip before it is closed when close is set. */
    private static String tip(boolean close) {
        if (close) popup().dismiss();
        AppStart.idleUntil(() -> popup().isShowing() && popup().getContentView().findViewById(R.id.title) != null);
        return ((TextView) popup().getContentView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void phaseTipsHelpAndTheTipSwitch() {
        MainActivity main = main();
        View root = main.getWindow().getDecorView();
        // a new game's tutorial: each tip closed opens the next
        assertEquals("我叫新手", tip(false));
        assertEquals("迷宫介绍", tip(true));
        assertEquals("放置阶段", tip(true));
        popup().dismiss();
        put(main, 1, 8, 0);
        assertEquals("第一颗宝石", tip(false));
        popup().dismiss();

        // help shows a tip seen before only while the tip switch is on; a tip shown turns it off
        PopupWindow before = popup();
        AppStart.click(root, "帮助");
        assertSame(before, popup());
        main.findViewById(R.id.activetip).performClick();
        assertTrue(TipWindow.allowReshow);
        AppStart.click(root, "帮助");
        assertEquals("我叫新手", tip(false));
        assertFalse(TipWindow.allowReshow);

        // the tips seen are kept for the next start
        for (String id : new String[]{"0", "1", "2", "3"})
            assertTrue(main.getSharedPreferences("tips", 0).getBoolean(id, false));
    }

    @Test
    public void withTheSwitchOnAButtonShowsItsTipInsteadOfActing() {
        MainActivity main = main();
        View root = main.getWindow().getDecorView();
        AppStart.click(root, "配方"); // the first press shows the recipes' tip
        popup().dismiss();
        main.findViewById(R.id.activetip).performClick();
        AppStart.click(root, "配方");
        assertEquals("配方", tip(false));
        popup().dismiss();
        AppStart.click(root, "配方");
        assertNotNull(popup().getContentView().findViewById(R.id.data));
    }
}
