/*
 * Choice with draw weight 40, not cursed, supplying display data only; its one value, 5, is shown
 * as the durability restored at each round's end, so getLevel must be 0.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AddHpEachChapter extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "当获得此效果后:\n每回合结束时，城堡获得" + getValues()[getLevel()] + "点耐久值修复\n\n“保持优良的状态”";
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    public String getImage() {
        return "choice/choice_addhpeachchapter.png";
    }

    @Override
    public String getName() {
        return "红宝石戒";
    }

    @Override
    public int[] getValues() {
        return new int[]{5};
    }
}
