package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 18: 退出重开 gives the game up. 取消 leaves it as it was; 确定 exits, and the next start finds
 * no save to load, so it begins a new game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class ExitRestartTest {
    @Test
    public void exitAndRestartLeavesNoSaveForTheNextStart() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = RoundTest.start();
        RoundTest.put(main, 3, 5);
        RoundTest.put(main, 3, 6);
        int towers = GameState.towers.size();
        assertTrue(app.getSharedPreferences("gamedata", 0).getString("jewels", "").contains("\"isstone\":false"));

        // 取消: the dialog closes and the game goes on with its save
        askToExit(main).findViewById(R.id.no).performClick();
        RoundTest.idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(GameState.gameEnd);
        assertEquals(towers, GameState.towers.size());
        assertEquals(0, app.getSharedPreferences("gamedata", 0).getInt("thisChapter", -1));

        // 确定: the process exits, leaving neither the game nor a used reload for the next start
        Dialog dialog = askToExit(main);
        assertEquals(0, AppStart.exitStatus(() -> dialog.findViewById(R.id.yes).performClick()));
        assertTrue(app.getSharedPreferences("gamedata", 0).getAll().isEmpty());
        assertEquals(0, app.getSharedPreferences("settingdata", 0).getInt("lastsavecount", -1));
    }

    /** The save icon's 退出重开, which asks before it exits. */
    private static Dialog askToExit(MainActivity main) {
        main.findViewById(R.id.saveicon).performClick();
        RoundTest.idle(100);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(AppStart.click(popup, "退出重开"));
        RoundTest.idle(100);
        return ShadowDialog.getLatestDialog();
    }
}
