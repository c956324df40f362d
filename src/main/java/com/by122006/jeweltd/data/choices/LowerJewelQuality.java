/*
 * Defines a non-stackable three-tier choice in which getValues and getWeight are both indexed by
 * tier. Tier 0 has value 0 and weight 60, tier 1 has 30 and 20, and tier 2 has 50 and 10.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class LowerJewelQuality extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        // Tiers 1 and 2 share the second image.
        return getTier() == 0 ? "choice/choice_lowerjewelquality.png" : "choice/choice_lowerjewelquality2.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        // Tier 0's value is 0, so its text leaves out the extra-jewel chance that the higher tiers
        // print from getValues.
        if (getTier() == 0) {
            return "获得此效果后，当你选择降级保留宝石时，该宝石一定会降低一级\n\n“从不手抖矮人大师的不传之秘”";
        }
        return "获得此效果后，当你选择降级保留宝石时，该宝石一定会降低一级。\n" +
                "且" + getValues()[getTier()] + "%概率会额外获得一个更低一级的宝石\n" +
                "额外宝石等级最低为1级\n\n" +
                "“从不手抖矮人大师的不传之秘”\n" +
                "“他不会告诉你他扣下多少边角料”";
    }

    @Override
    public int[] getValues() {
        return new int[]{0, 30, 50};
    }

    @Override
    public int getWeight() {
        return (new int[]{60, 20, 10})[getTier()];
    }


    @Override
    public String getName() {
        return "能工巧匠之锤";
    }
}
