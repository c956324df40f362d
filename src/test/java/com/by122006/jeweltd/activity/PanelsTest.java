/*
 * Robolectric tests of the game screen's panels and their commands, built on ComposeTest's
 * helpers, which share one MainActivity per process. inspectsAndCommands works through one round
 * in order: the jewel panel, keeping the jewel to start the battle, its battle commands, a group,
 * a monster, the enemy popup and a castle repair. battle sets up that round already fighting for
 * the two other tests. GameState is static, so each check sets the gold it needs.
 */
package com.by122006.jeweltd.activity;

import static com.by122006.jeweltd.activity.AppStart.pause;
import static com.by122006.jeweltd.activity.ComposeTest.popup;
import static com.by122006.jeweltd.activity.ComposeTest.round;
import static com.by122006.jeweltd.activity.ComposeTest.select;
import static com.by122006.jeweltd.activity.ComposeTest.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.view.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 4 of issue 12: the jewel, monster, castle and group panels and the commands they give. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
public class PanelsTest {
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A round of a multi-shot jewel (kept) and four others, in battle with its wave out. */
    private static MainActivity battle() {
        // Jewel 3, the multi-shot one, is placed first and so lands on cell (1, 8), the cell
        // selected below.
        MainActivity main = round(3, 0, 1, 2, 4);
        select(main, 1, 8).findViewById(R.id.choosejewel).performClick();
        // thisAction 2 is the battle phase, and a spawnedCount above zero means a monster of the
        // wave is out.
        AppStart.idleUntil(() -> GameState.thisAction == 2 && GameState.spawnedCount() > 0);
        return main;
    }

    @Test
    public void inspectsAndCommands() {
        MainActivity main = round(3, 0, 1, 2, 4);
        View root = main.getWindow().getDecorView();
        // the jewel panel, and a skill's info on a tap
        View panel = select(main, 1, 8);
        Tower jewel = selected();
        assertEquals("碎裂黄玉(黄玉1)", text(panel, R.id.name));
        View skill = ((ViewGroup) panel.findViewById(R.id.skill)).getChildAt(0);
        assertEquals("多重箭(3)", text(skill, R.id.name));
        skill.performClick();
        // Tapping the skill row opens a popup whose first child holds the effect line.
        assertEquals("效果：额外选定 2 个目标", ((TextView) ((ViewGroup) popup().getContentView()).getChildAt(0)).getText().toString());

        // kept, it fights: hold fire, target priority, inspire for gold
        panel.findViewById(R.id.choosejewel).performClick();
        // The inspire button becoming visible shows that the panel has refreshed for battle.
        AppStart.idleUntil(() -> panel.findViewById(R.id.skill_inspire).getVisibility() == View.VISIBLE);
        panel.findViewById(R.id.hold).performClick();
        assertTrue(jewel.被缴械);
        ((ViewGroup) panel.findViewById(R.id.attai_stylelayout)).getChildAt(2).performClick();
        // The tap on the third attack style entry sets priority 1.
        assertEquals(1, jewel.priority);
        // The label reads 鼓舞 $ followed by the cost, so stripping the prefix leaves the number; a
        // label of 鼓舞 $120 gives 120.
        int cost = Integer.parseInt(text(panel, R.id.skill_inspire_text).replace("鼓舞 $", ""));
        assertTrue(cost > 0);
        // With 1000 gold the inspire is affordable, and it takes exactly the cost shown.
        GameState.gold = 1000;
        panel.findViewById(R.id.skill_inspire).performClick();
        assertTrue(jewel.inspired);
        assertEquals(1000 - cost, GameState.gold);

        // a group: added, the jewel put in it from its panel, then selected
        pause(250);
        AppStart.click(root, "+编队");
        // Adding a group shows it in the jewel panel's group row, and tapping that entry puts the
        // jewel in the group.
        AppStart.idleUntil(() -> ((ViewGroup) panel.findViewById(R.id.group)).getChildCount() == 1);
        ((ViewGroup) panel.findViewById(R.id.group)).getChildAt(0).performClick();
        pause(250);
        ((ViewGroup) main.findViewById(R.id.grouplayout)).getChildAt(0).performClick();
        // Tapping the group in the group bar selects it, so the object shown is then the first
        // entry of Game.selectionHistory.
        AppStart.idleUntil(() -> main.lastShown == Game.selectionHistory.get(0));
        View group = ((ViewGroup) main.findViewById(R.id.datalayout)).getChildAt(0);
        assertEquals("编队一", text(group, R.id.name));
        assertEquals(1, ((ViewGroup) group.findViewById(R.id.jewels)).getChildCount());

        // the monster panel, and focus fire on it
        Monster monster = GameState.monsters.get(0);
        // Waits until the monster is in state 1 with a positive x, then turns its pixel position
        // into a cell. A posX of 250 with a cellWidth of 100 gives column 2.
        AppStart.idleUntil(() -> monster.state == 1 && monster.posX > 0);
        View monsterPanel = select(main, (int) monster.posX / Game.cellWidth, (int) monster.posY / Game.cellHeight);
        assertTrue(text(monsterPanel, R.id.name).startsWith("小鬼"));
        // The hp field shows the monster's hp cast to int.
        assertEquals((int) monster.hp + "", text(monsterPanel, R.id.hp));
        monsterPanel.findViewById(R.id.setfire).performClick();
        assertTrue(monster.flagged);

        // the enemy data of the chapter
        main.findViewById(R.id.layout_enemy).performClick();
        assertEquals("小鬼", text(popup().getContentView(), R.id.name));
        assertEquals("10", text(popup().getContentView(), R.id.hp));

        // the castle panel, and a repair for 500 gold
        GameState.damagePlayer(10);
        GameState.gold = 500;
        pause(250);
        AppStart.click(root, "城堡");
        AppStart.idleUntil(() -> main.lastShown == main);
        View castle = ((ViewGroup) main.findViewById(R.id.datalayout)).getChildAt(0);
        // After 10 damage the castle panel shows 90. A repair costs all 500 gold and raises the
        // castle's hp above 90 by at most 5.
        assertEquals("90", text(castle, R.id.hp));
        castle.findViewById(R.id.fix).performClick();
        assertTrue(GameState.castleHp > 90 && GameState.castleHp <= 95);
        assertEquals(0, GameState.gold);
    }

    @Test
    public void commandsRefusedWhenGoldIsShortOrTheTimeIsWrong() {
        MainActivity main = battle();
        View panel = select(main, 1, 8);
        GameState.gold = 0;
        panel.findViewById(R.id.skill_inspire).performClick();
        assertEquals("金币不足！", ShadowToast.getTextOfLatestToast());
        assertFalse(selected().inspired);

        pause(250);
        AppStart.click(main.getWindow().getDecorView(), "城堡");
        AppStart.idleUntil(() -> main.lastShown == main);
        View fix = ((ViewGroup) main.findViewById(R.id.datalayout)).getChildAt(0).findViewById(R.id.fix);
        fix.performClick();
        assertEquals("城堡未受到攻击", ShadowToast.getTextOfLatestToast());
        GameState.damagePlayer(10);
        fix.performClick();
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
        GameState.gold = 1000;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // past the cooldown of an earlier repair
        // The first repair spends 500 of the 1000 gold. The second, made at once, is refused for
        // the cooldown and leaves the gold at 500.
        fix.performClick();
        fix.performClick();
        assertEquals("城堡修复冷却时间未到", ShadowToast.getTextOfLatestToast());
        assertEquals(500, GameState.gold);
    }

    @Test
    public void clearingTheTargetLockShowsTheLockNotTheHold() {
        MainActivity main = battle();
        View panel = select(main, 1, 8);
        panel.findViewById(R.id.hold).performClick();
        ViewGroup firstChoose = panel.findViewById(R.id.firstchoose);
        firstChoose.performClick();
        // Tapping firstchoose after hold gives its label this colour, the lock's rather than the
        // hold's.
        assertEquals(0xFFDD8C00, ((TextView) firstChoose.getChildAt(0)).getCurrentTextColor());
    }
}
