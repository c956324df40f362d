/*
 * Defines a non-stackable two-tier choice in which the value (20 or 25) and the weight (6 or 3)
 * are both picked by tier. The stronger tier therefore carries the lower weight.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

//给予怪物一个减防效果,提升100%夜间时间
public class MoonReduceMagicDefence extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_moonreducemagicdefence.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        return "降低怪物" + getValues()[getTier()] + "点魔法抵抗值\n" +
                "提升100%夜间时间(多个叠乘)" +
                "\n\n“月夜如水，在梦境中睡去吧”";
    }

    @Override
    public int[] getValues() {
        return new int[]{20, 25};
    }

    @Override
    public int getWeight() {
        // Tiers 0 and 1 are the ones covered by both this array and getValues.
        return (new int[]{6, 3})[getTier()];
    }


    @Override
    public String getName() {
        return "夜梦魔法礼帽";
    }
}
