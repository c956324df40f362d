/*
 * Declares a three-level, non-consumable choice whose values 8, 9 and 10 are the attack percent
 * per ten jewel levels; its pick weight falls from 30 to 15 to 5 as its level rises.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class AddLevelAtt extends ChoiceManager.Choice {
    @Override
    public int getWeight() {
        int level = getLevel();
        // getLevel() indexes this table directly, so it must stay in 0..2, the same range
        // getValues() covers.
        return (new int[]{30, 15, 5})[level];
    }

    @Override
    public String getDescription(int attLevel) {
        return "获得此效果后，你的宝石每10级会获得" + getValues()[getLevel()] + "%额外攻击力。\n\n“荣耀！”";
    }

    @Override
    public int[] getValues() {
        return new int[]{8, 9, 10};
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_addlevelatt.png";
    }

    @Override
    public String getName() {
        return "荣耀大剑";
    }
}
