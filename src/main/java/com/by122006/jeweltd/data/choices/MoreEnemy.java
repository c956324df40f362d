/*
 * Describes a choice that adds extra enemies to non-boss levels, using the val passed to
 * getDescription as the count. It only supplies display data, a fixed weight of 60 and values 1 to
 * 3, and reports itself as not selectable.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class MoreEnemy extends Choice {
    @Override
    public String getDescription(int val) {
        return "在非boss关卡中，你会遇到额外" + val +
                "个敌人" +
                "\n\n" +
                "“水温刚刚好”";
    }

    @Override
    public int[] getValues() {
        // Each entry is an enemy count, so val 2 reads as two extra enemies.
        return new int[]{1, 2, 3};
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 60;
    }

    @Override
    public String getIcon() {
        return "choice/choice_moreenemy.png";
    }

    @Override
    public String getName() {
        return "挑战腰带";
    }
}
