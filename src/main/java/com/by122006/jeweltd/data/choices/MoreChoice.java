/*
 * Defines a non-stackable choice with a single value of 1 and weight 20. It only supplies name,
 * image, text and weight.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class MoreChoice extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_morechoice.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        // The number of extra options shown comes from getValues()[getTier()], so this choice is
        // used at tier 0.
        return "获得此效果后，以后每次进行选择时，你都会额外获得" + getValues()[getTier()] + "个选项。" +
                "\n\n“眼花缭乱”";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }

    @Override
    public int getWeight() {
        return 20;
    }


    @Override
    public String getName() {
        return "更多项";
    }
}
