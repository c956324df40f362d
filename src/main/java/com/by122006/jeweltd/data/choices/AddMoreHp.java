/*
 * Declares a single-level, non-consumable choice worth 50, shown as the percent of extra castle
 * healing; it defines no hook of its own, only a value and text.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class AddMoreHp extends ChoiceManager.Choice {
    @Override
    public String getDescription(int atts) {
        return "当回复城堡生命值时，额外获得" + getValues()[getLevel()] + "%回复\n\n”`了不起`草药大师出品“";
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_addmorehp.png";
    }

    @Override
    public String getName() {
        return "妖精炼药秘方";
    }

    @Override
    public int[] getValues() {
        return new int[]{50};
    }
}
