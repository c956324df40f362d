/*
 * Describes a choice that removes enemies from non-boss levels, never leaving fewer than one. The
 * weight comes from getLevel(), which must be 0 to 2, while the count shown comes from val.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class ReduceEnemy extends Choice {
    @Override
    public int getWeight() {
        int lvl = getLevel();
        // Level 0 has weight 60, level 1 has 30 and level 2 has 10.
        return (new int[]{60, 30, 10})[lvl];
    }

    @Override
    public String getDescription(int val) {
        // Unlike the weight, this text uses val directly: val 3 reads as three fewer enemies.
        return "在非boss关卡中，减少遇到" + val +
                "个敌人" +
                "\n减少的敌人数量最终不会低于1个" +
                "\n\n“别打我”";
    }

    @Override
    public int[] getValues() {
        return new int[]{1, 2, 3};
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getIcon() {
        return "choice/choice_reduceenemy.png";
    }

    @Override
    public String getName() {
        return "投降";
    }
}
