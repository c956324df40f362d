package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.activity.Loading;
import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.tools.GridPoint;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Job 2 of issue 12: rounds from MainActivity: place five jewels, keep one, the battle, the next
 * chapter; leaks wear the castle down until the game is over and settled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class RoundTest {
    @Test
    public void placesKeepsFightsAndSettlesAGame() {
        MainActivity main = start();
        assertEquals(0, GameState.chapter);
        assertEquals(0, GameState.thisAction);

        // five jewels beside the road that runs down column 4 from the spawn at (4, 4); one is kept
        for (int row = 5; row < 10; row++) put(main, 3, row);
        assertEquals(1, GameState.thisAction);
        Tower kept = keep(main, 3, 7);
        assertEquals(2, GameState.thisAction);
        for (Tower tower : GameState.towers) if (tower != kept) assertTrue(tower.dead);

        // the wave of chapter 0 sets off one by one along the road, dies to the jewel or gets in
        ArrayList<Monster> wave = new ArrayList<>(GameState.monsters);
        assertEquals(10, wave.size());
        Monster first = wave.get(0);
        play(() -> first.state != 1 || first.posY > 6 * Game.cellHeight);
        assertTrue(onPath(first));
        play(() -> GameState.thisAction == 0);
        int killed = 0, leaked = 0;
        for (Monster monster : wave) {
            if (monster.state == 2) killed++;
            if (monster.state == 3) leaked += monster.reward;
        }
        assertTrue(killed > 0);
        assertEquals(100 - leaked, GameState.castleHp);
        assertEquals(1, GameState.chapter);
        assertEquals(0, GameState.monsters.size());

        // rounds whose new jewel stands far from the road: what passes the first one gets in, until the
        // castle falls
        main.findViewById(R.id.faster).performClick();
        for (int row = 0; GameState.chapter > 0; row++) {
            for (int col = 9; col < 14; col++) put(main, col, row);
            keep(main, 9, row);
            play(() -> GameState.thisAction == 0);
        }
        // the game is settled: the server took its score, and a new game begins
        AppStart.idleUntil(() -> !GameState.scorePending && GameState.castleHp == 100);
        assertTrue(ShadowToast.showedToast("城堡被攻破了，游戏结束"));
        UserManager.refreshRanking(main);
        long score = UserManager.myRank.score;
        assertTrue(score > 0);
        assertEquals(score, UserManager.ranks.get(UserManager.myRank.rank - 1).score);
        AppStart.idleUntil(() -> ShadowToast.showedToast("结算完成，本局得分：" + score));

        // the new game holds nothing of the ended one, and its first wave sets off
        assertNull(main.selected);
        assertTrue(Game.frontEffects.isEmpty() && Game.backEffects.isEmpty());
        AppStart.idleUntil(() -> ((ViewGroup) main.findViewById(R.id.datalayout)).getChildCount() == 0);
        for (int col = 9; col < 14; col++) put(main, col, 0);
        keep(main, 9, 0);
        Monster next = GameState.monsters.get(0);
        play(() -> next.state == 1 && next.pathIndex >= 1);
    }

    private static MainActivity main;

    /** A new game in the one MainActivity of this process. */
    static MainActivity newGame() {
        if (main == null) main = start();
        GameState.newGame();
        idle(300);
        return main;
    }

    /** The game of a player who has seen the tutorial tips. */
    static MainActivity start() {
        return start(AppStart.load());
    }

    /** The game that the given loading screen starts, for a player who has seen the tutorial tips. */
    static MainActivity start(Loading loading) {
        AppStart.tipsSeen();
        MainActivity main = AppStart.startGame(loading);
        idle(300);
        return main;
    }

    /** Runs the main looper for the given ms of the clock. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A short tap on the centre of a map cell, on the game view. */
    static void tap(MainActivity main, int col, int row) {
        AppStart.tap(main, col, row);
        idle(250);
    }

    /** Taps a free cell and the put button it shows; waits until the game took or refused the jewel. */
    static void put(MainActivity main, int col, int row) {
        int before = GameState.towers.size();
        tap(main, col, row);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        AppStart.idleUntil(() -> GameState.towers.size() > before && !GameState.placing);
        idle(250);
    }

    /** Taps the jewel of a cell and keeps it with its panel's keep button. */
    static Tower keep(MainActivity main, int col, int row) {
        AppStart.pause(250); // MainActivity.refreshData drops a refresh within 200 ms of the last one
        tap(main, col, row);
        AppStart.idleUntil(() -> GameState.roundJewels.contains(main.selected)
                && main.findViewById(R.id.choosejewel) != null && main.findViewById(R.id.choosejewel).isShown());
        Tower tower = (Tower) main.selected;
        main.findViewById(R.id.choosejewel).performClick();
        idle(250);
        return tower;
    }

    /** Lets the clock run in frames while MainActivity's game loop plays, until done holds. */
    static void play(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            // the game loop's tick holds this lock: what done reads is not half through a tick
            synchronized (GameState.class) {
                if (done.getAsBoolean()) return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(100);
            AppStart.pause(15);
        }
    }

    /** Whether the monster stands on a cell of the ground path. */
    static boolean onPath(Monster monster) {
        for (GridPoint p : GameState.walkPath) {
            if (p.x == (int) monster.posX / Game.cellWidth && p.y == (int) monster.posY / Game.cellHeight) return true;
        }
        return false;
    }
}
