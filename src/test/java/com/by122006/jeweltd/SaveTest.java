package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.Loading;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Job 6 of issue 12: a saved battle reloaded at the start with its count, resumed, started over
 * from the save popup (a save used), and the game settled from it with its score submitted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class SaveTest {
    @Test
    public void aSavedBattleReloadsResumesStartsOverAndSettles() {
        // the auto save of an earlier run, in the battle of chapter 1: one jewel (id 5) kept at (11, 7)
        Context app = RuntimeEnvironment.getApplication();
        int x = 11 * Game.cellWidth + Game.cellWidth / 2, y = 7 * Game.cellHeight + Game.cellHeight / 2;
        app.getSharedPreferences("gamedata", 0).edit().putInt("thisaction", 2).putInt("thisChapter", 1)
                .putInt("hp", 80).putInt("golden", 120)
                .putString("jewels", "{\"alljewels\":[{\"id\":5,\"x\":" + x + ",\"y\":" + y + ",\"level\":0,\"isstone\":false}]}")
                .commit();

        // loading it counts a reload of the battle
        Loading loading = AppStart.load();
        assertTrue(ShadowToast.showedToast("已读取存档。战斗阶段剩余重读次数 9"));
        assertEquals(1, app.getSharedPreferences("settingdata", 0).getInt("lastsavecount", -1));
        MainActivity main = RoundTest.start(loading);
        TextView saves = main.findViewById(R.id.savenum);
        assertEquals("9/10", saves.getText().toString());

        // the battle goes on: chapter 1's wave against the saved jewel
        assertEquals(2, GameState.thisAction);
        assertEquals(1, GameState.chapter);
        assertEquals(80, GameState.castleHp);
        assertEquals(10, GameState.monsters.size());
        for (Monster monster : GameState.monsters) assertEquals("骷髅兵", monster.name);
        Tower jewel = GameState.towers.get(0);
        assertEquals(5, jewel.median);
        assertEquals(x, jewel.posX);
        assertFalse(jewel.dead);
        RoundTest.play(() -> GameState.spawnedCount() >= 2);

        // "重开本关" uses a save: the wave starts over
        ArrayList<Monster> wave = new ArrayList<>(GameState.monsters);
        main.findViewById(R.id.saveicon).performClick();
        RoundTest.idle(100);
        assertTrue(AppStart.click(popup(), "重开本关"));
        assertEquals("8/10", saves.getText().toString());
        assertEquals(2, app.getSharedPreferences("settingdata", 0).getInt("lastsavecount", -1));
        assertEquals(2, GameState.thisAction);
        assertEquals(10, GameState.monsters.size());
        for (Monster monster : wave) assertFalse(GameState.monsters.contains(monster));

        // "结算分数" settles the game: its score goes to the server and a new game begins
        main.findViewById(R.id.saveicon).performClick();
        RoundTest.idle(100);
        assertTrue(AppStart.click(popup(), "结算分数"));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        AppStart.idleUntil(() -> !GameState.scorePending && GameState.chapter == 0 && saves.getText().toString().equals("10/10"));
        assertEquals(0, GameState.thisAction);
        assertEquals(0, app.getSharedPreferences("gamedata", 0).getInt("thisChapter", -1));
        UserManager.refreshRanking(main);
        // no monster was hit, so the score is the gold score: 120 gold x chapter 2 x difficulty 2 / 10
        assertEquals(48, UserManager.myRank.score);
        assertEquals(1, UserManager.myRank.chapter);
        assertTrue(ShadowToast.showedToast("结算完成，本局得分：48"));
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
