/*
 * Choice with draw weight 45, not cursed, supplying display data only; its one value, 1, is shown
 * as the castle HP restored per kill, so getLevel must be 0.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AchieveHpByEnemy extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "每当击杀一个怪物，你都会恢复"+getValues()[getLevel()]+"点城堡生命值\n\n“倒不了的城堡”";
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public int getWeight() {
        return 45;
    }

    @Override
    public String getImage() {
        return "choice/choice_achievehpbyenemy.png";
    }

    @Override
    public String getName() {
        return "掠夺宝石";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }
}
