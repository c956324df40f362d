/*
 * Declares a single-level choice with weight 100, the highest in this set, that heals the castle
 * once at the moment it is picked.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.GameState;

public class BreakFast extends ChoiceManager.Choice {
    @Override
    public void onPick() {
        // Index 0 is read rather than the level, so the heal is always the 20 from the one-entry
        // table; the description's level lookup gives the same number at level 0.
        GameState.healCastle(getValues()[0]);
    }

    @Override
    public String getDescription(int attLevel) {
        return "美好的一天，从美味的早餐开始\n选择时生效：恢复城堡 " + getValues()[getLevel()] + "% 的生命值\n\n“讨厌吃早餐！！！”";
    }

    @Override
    public int getWeight() {
        return 100;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_breakfast.png";
    }

    @Override
    public String getName() {
        return "早餐";
    }

    @Override
    public int[] getValues() {
        return new int[]{20};
    }
}
