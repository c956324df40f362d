/*
 * Describes a choice that lowers monster dodge by a level-based percentage of the current value.
 * Weight and percent are both indexed by getLevel(), which must be 0 to 2.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class ReduceDodge extends Choice {

    @Override
    public int getWeight() {
        int lvl = getLevel();
        // Level 0 has weight 60, level 1 has 30 and level 2 has 20.
        return (new int[]{60, 30, 20})[lvl];
    }

    @Override
    public String getDescription(int val) {
        // The percent comes from the level, not val: level 2 shows 30%.
        return "降低怪物" + getValues()[getLevel()] + "%闪避" +
                "\n当前闪避值以百分比降低" +
                "\n\n“精准命中”";
    }

    @Override
    public int[] getValues() {
        return new int[]{20, 25, 30};
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getIcon() {
        return "choice/choice_reducedodge.png";
    }

    @Override
    public String getName() {
        return "精准打击";
    }
}
