/*
 * Defines a non-stackable choice with two tiers that match the values 1 and 2. Tier 0 uses the
 * silver-spoon name and first image, and any other tier uses the gold name and second image.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class InitJewelLevel extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return getTier() == 0 ? "choice/choice_initjewellevel.png" : "choice/choice_initjewellevel2.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        // The level in the text is the argument i, not a lookup in getValues, so the caller
        // decides which value is shown.
        return "你放置的宝石都会获得" + i + "初始等级\n\n“有些宝石赢在了起跑线”";
    }

    @Override
    public int[] getValues() {
        return new int[]{1, 2};
    }

    @Override
    public int getWeight() {
        return 60;
    }

    @Override
    public String getName() {
        return getTier() == 0 ? "银汤勺" : "金汤勺";
    }
}
