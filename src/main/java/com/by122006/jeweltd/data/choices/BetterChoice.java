/*
 * Declares a single-level, non-consumable choice with weight 10 and value 5, whose text promises
 * better chest options; it has no hook here, only ownership and value.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class BetterChoice extends ChoiceManager.Choice {
    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public String getDescription(int attLevel) {
        return "宝箱选项品质大幅提升\n\n”对着星星许个愿吧“";
    }

    @Override
    public String getIconPath() {
        return "choice/choice_betterchoice.png";
    }

    @Override
    public String getName() {
        return "许愿星";
    }

    @Override
    public int[] getValues() {
        return new int[]{5};
    }
}
