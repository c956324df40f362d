/*
 * Evens out the three highest-level towers. On choice, it shifts each one's levelBonus by the gap
 * between its level and their average, then adds 10 more. At each round start it applies the same
 * shift again without the 10, and gives every other tower a TowerBuff sized to the average minus
 * that tower's level.
 */
package com.by122006.jeweltd.data.choices;

import j$.util.Collection$_EL;
import j$.util.Comparator$_CC;
import j$.util.Comparator$_EL;

import java.util.List;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.JewelTower;
import unnamed.TowerBuff;

public class Equality extends ChoiceManager.Choices {
    @Override
    public void onChoose() {
        super.onChoose();
        // Sorts in descending order by level cast to int and keeps at most 3, so with fewer towers
        // the average covers only those.
        List<JewelTower> v = GameData.towers().sorted(Comparator$_EL.reversed(Comparator$_CC.comparing((JewelTower p) -> (int) p.getLevel()))).limit(3).toList();
        if (v.size() == 0) return;
        double avg = Collection$_EL.stream(v).mapToDouble(JewelTower::getLevel).average().orElse(0);
        for (JewelTower tower : v) {
            // Example: levels 20, 14 and 11 average 15, so levelBonus changes by -5, +1 and +4
            // before the added 10.
            tower.levelBonus -= tower.getLevel() - avg;
            tower.levelBonus += 10;
            tower.updateLevel();
        }
    }

    @Override
    public void onRoundStart(int round) {
        super.onRoundStart(round);
        // Re-sorted every round because levels may have moved since the last call.
        List<JewelTower> v = GameData.towers().sorted(Comparator$_EL.reversed(Comparator$_CC.comparing((JewelTower p) -> (int) p.getLevel()))).limit(3).toList();
        if (v.size() == 0) return;
        double avg = Collection$_EL.stream(v).mapToDouble(JewelTower::getLevel).average().orElse(0);
        for (JewelTower tower : v) {
            tower.levelBonus -= tower.getLevel() - avg;
            tower.updateLevel();
        }
        // Buff size is avg minus the tower's level; a tower at level 8 with an average of 15 gets
        // 7.
        GameData.towers().filter(p -> !v.contains(p)).forEach(p -> new TowerBuff(9, getIcon(), p, -1, avg - p.getLevel()).apply());
    }

    @Override
    public String getDescription(int index) {
        return "选择时生效，等级最高的3个宝石平分等级后，提升"+getValues()[getLevel()]+"级\n" +
                "每回合生效，所有宝石提升至3个最高等级宝石的基础等级平均值\n" +
                "\n“少数的正义”";
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public String getIcon() {
        return "choice/choice_equality.png";
    }

    @Override
    public String getName() {
        return "平等";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }
}
