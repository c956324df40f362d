/*
 * Describes a choice that strengthens all heroes' active skills; the class only returns its text,
 * icon, weight and a single value.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class MoreHeroSkillCount extends Choice {
    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 10;
    }

    /**
     * val is ignored, so every level shows the same description.
     */
    @Override
    public String getDescription(int val) {
        return "增强所有英雄的主动技能" +
                "\n\n" +
                "“回首的期盼”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_moreheroskillcount.png";
    }

    @Override
    public String getName() {
        return "长子权";
    }

    @Override
    public int[] getValues() {
        // There is one value, so there is only one level.
        return new int[]{1};
    }
}
