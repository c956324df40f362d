/*
 * Declares a single-level, non-consumable choice with pick weight 12 and value 15, the percent of
 * pure damage its text says becomes magic damage, read through getCurrentValue().
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class AttPure2Magic extends ChoiceManager.Choice {
    @Override
    public String getDescription(int attLevel) {
        return "获得此效果后，造成的所有纯粹伤害都会转化为" + getCurrentValue() + "%数值的魔法伤害。\n\n“闪耀着魔力光辉”";
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 12;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_attpure2magic.png";
    }

    @Override
    public String getName() {
        return "魔法闪耀";
    }

    @Override
    public int[] getValues() {
        return new int[]{15};
    }
}
