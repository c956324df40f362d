package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.Tower;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 3 of issue 12: fusion, advanced fusion, recipes and the random downgrade, in the keep phase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class ComposeTest {
    private static MainActivity main;

    /**
     * The game of one process (the launcher loads once per process), started for a player who has
     * seen the tutorial tips; each call begins a new game and places the given jewels, each bought
     * as the next jewel, on the cells (1, 8), (2, 8), (3, 8), (1, 9), … beside the path.
     */
    public static MainActivity round(int... ids) {
        AppStart.tipsSeen();
        if (main == null) main = AppStart.startGame(AppStart.load());
        GameState.newGame();
        for (int i = 0; i < ids.length; i++) put(main, 1 + i % 3, 8 + i / 3, ids[i]);
        return main;
    }

    /** Taps a free cell and the put button that it shows, then waits for the jewel. */
    public static void put(MainActivity main, int col, int row, int id) {
        int placed = GameState.roundJewels.size();
        GameState.nextJewel = id;
        AppStart.tap(main, col, row);
        popup().getContentView().performClick();
        AppStart.idleUntil(() -> GameState.roundJewels.size() > placed);
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps a cell and returns the data panel that shows what the tap selected. */
    public static View select(MainActivity main, int col, int row) {
        AppStart.pause(250); // refreshData drops a refresh within 200 ms of the last one
        AppStart.tap(main, col, row);
        LinearLayout data = main.findViewById(R.id.datalayout);
        AppStart.idleUntil(() -> main.selected != null && main.lastShown == main.selected && data.getChildCount() == 1);
        return data.getChildAt(0);
    }

    /** The activity that main started last; main may come from an earlier test of the class. */
    public static Intent started(MainActivity main) {
        Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
        return ReflectionHelpers.callInstanceMethod(shadowOf(instrumentation), "getNextStartedActivity");
    }

    public static Tower selected() {
        return (Tower) main.selected;
    }

    /** The recipe row of the selected jewel's panel whose result shows the given short name. */
    static View recipeRow(View panel, String result) {
        ViewGroup rows = panel.findViewById(R.id.evo);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View to = rows.getChildAt(i).findViewById(R.id.evo_to);
            if (((TextView) ((ViewGroup) to).getChildAt(1)).getText().toString().equals(result)) return (View) to.getParent();
        }
        throw new AssertionError("no recipe row for " + result);
    }

    @Test
    public void fusesTheJewelsOfTheRound() {
        // two of a kind: fusion gives the next quality, and the battle starts
        round(0, 0, 1, 2, 3);
        select(main, 1, 8).findViewById(R.id.upgrade).performClick();
        assertEquals(10, selected().median);
        assertEquals(2, GameState.thisAction);
        assertEquals(1, GameState.towers.stream().filter(t -> !t.dead).count());

        // four of a kind: advanced fusion gives two qualities more
        round(0, 0, 0, 0, 1);
        select(main, 1, 8).findViewById(R.id.upgradelarger).performClick();
        assertEquals(20, selected().median);

        // a recipe row of the selected jewel composes the round's ingredients at once
        round(10, 11, 12, 0, 1);
        recipeRow(select(main, 1, 8), "三元").performClick();
        assertEquals(95, selected().median);
        assertEquals(2, GameState.thisAction);

        // the recipes popup lists the recipes whose result the player has unlocked
        AppStart.click(main.getWindow().getDecorView(), "配方");
        ViewGroup list = popup().getContentView().findViewById(R.id.data);
        assertEquals(1, list.getChildCount());
        assertEquals("三元", ((TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.evo_to)).getChildAt(1)).getText().toString());

        // the random downgrade: 200 gold for a lower quality of the same colour
        round(22, 0, 1, 2, 3);
        GameState.gold = 200;
        select(main, 1, 8).findViewById(R.id.dawngrade).performClick();
        assertTrue(selected().median < 20 && selected().median % 10 == 2);
        assertEquals(0, GameState.gold);
        assertEquals(2, GameState.thisAction);
    }

    @Test
    public void composeNeedsTheIngredientsOfTheRoundAndAnUnlockedResult() {
        // one jewel of a kind: no fusion, though the board's starting stones are there
        round(0, 11, 10, 1, 2);
        View panel = select(main, 1, 8);
        assertEquals(View.GONE, panel.findViewById(R.id.upgrade).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.upgradelarger).getVisibility());
        // a recipe that misses an ingredient (12) is dimmed and composes nothing
        View row = recipeRow(select(main, 2, 8), "三元");
        assertEquals(0.3f, row.getAlpha(), 0.01f);
        row.performClick();
        assertEquals(11, selected().median);
        assertEquals(1, GameState.thisAction);

        // three of a kind whose result is still locked: the row opens the codex instead
        round(40, 40, 40, 0, 1);
        recipeRow(select(main, 1, 8), "碧玺6").performClick();
        Intent codex = started(main);
        assertEquals(SettingActivity.class.getName(), codex.getComponent().getClassName());
        assertEquals(0, codex.getIntExtra("thisfirsttabindex", -1));
        assertEquals(3, codex.getIntExtra("thissecondtabindex", -1));
        assertEquals(40, selected().median);
        assertEquals(1, GameState.thisAction);
    }

    @Test
    public void randomDowngrade() {
        // refused while gold is short
        round(12, 0, 1, 2, 3);
        View panel = select(main, 1, 8);
        panel.findViewById(R.id.dawngrade).performClick();
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
        assertEquals(12, selected().median);
        assertEquals(1, GameState.thisAction);
        // a flawed jewel (the lowest quality offered) always drops to the shattered one
        GameState.gold = 200;
        panel = select(main, 1, 8);
        panel.findViewById(R.id.dawngrade).performClick();
        assertEquals(2, selected().median);
        assertEquals("碎裂蓝宝石", selected().name);
    }
}
