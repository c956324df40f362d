/*
 * Describes a choice that lets pure damage take a percentage origin bonus. Both the weight and the
 * shown percentage are indexed by getLevel(), so the level must be 0 to 2.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class PureDamageMore extends Choice {

    @Override
    public int getWeight() {
        int lvl = getLevel();
        // Higher levels are rarer: level 0 gives 80, level 1 gives 50, level 2 gives 20.
        return (new int[]{80, 50, 20})[lvl];
    }

    @Override
    public String getDescription(int val) {
        // The shown percent comes from the level, not from val: level 1 reads 30%.
        return "获得此效果后，你的宝石造成的纯粹伤害也会获得" + getValues()[getLevel()] + "%本源加成计算。" +
                "\n\n“传说中勇者的长剑，拥有无视盔甲的锋锐和直击本源的精准”";
    }

    @Override
    public int[] getValues() {
        return new int[]{20, 30, 50};
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getIcon() {
        return "choice/choice_puredamagemore.png";
    }

    @Override
    public String getName() {
        return "湛蓝大剑";
    }
}
