/*
 * Describes a choice that, on each kept jewel, has a level-based chance to keep one more random
 * jewel. Weight and percent are both indexed by getLevel(), which must be 0 to 2.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceRegistry.Choice;

public class RandomKeepJewel extends Choice {

    @Override
    public int getWeight() {
        int lvl = getLevel();
        // Level 0 has weight 20, level 1 has 10 and level 2 has 5.
        return (new int[]{20, 10, 5})[lvl];
    }

    @Override
    public String getDescription(int val) {
        // The percent comes from the level: level 2 reads 50%, and val is ignored.
        return "每当你保留宝石时，你都有" + getValues()[getLevel()] + "%概率额外保留一个随机宝石" +
                "\n每次概率独立计算" +
                "\n\n“有时候错过的东西还能回头拾起”";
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
        return "choice/choice_randomkeepjewel.png";
    }

    @Override
    public String getName() {
        return "额外的命运";
    }
}
