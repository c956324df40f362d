/*
 * Declares a single-level, non-consumable choice with the high pick weight 60 and value 100, whose
 * text says a long press on the shop picture opens a second shop while the mystery shop is open.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class AlwaysShop extends ChoiceManager.Choice {
    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 60;
    }

    @Override
    public String getDescription(int attLevel) {
        return "获得此效果后，当神秘商店开门时，你可以长按商店图片打开秘法商店\n\n“从此，你就是本商店的vvip客户，打骨折！”";
    }

    @Override
    public String getIconPath() {
        return "choice/choice_alwaysshop.png";
    }

    @Override
    public String getName() {
        return "购物券";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
