/*
 * Saves a game with known gold and chapter, loads it back and expects no cheat toast. It then
 * rewrites the saved golden value directly in the gamedata preferences and expects the next load
 * to show the cheat toast, because the save no longer matches what saveGame wrote.
 */
package com.by122006.jeweltd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameSaverChecksumTest {
    static final String CHEAT = "检测到作弊：存档异常";

    @Test
    public void loadAcceptsItsOwnSaveAndReportsAChangedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameState.gold = 120;
        GameState.chapter = 3;
        GameSaver.saveGame(app);
        GameSaver.loadGame(app);
        // Running the main looper lets any toast that the load posts be shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(CHEAT));

        app.getSharedPreferences("gamedata", 0).edit().putInt("golden", 99999).commit();
        GameSaver.loadGame(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(CHEAT));
    }
}
