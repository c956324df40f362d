/*
 * Defines a three-tier choice whose onSelected cuts the monster health boost once. The tier's
 * value of 20, 25 or 30 is used as the percentage.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.Monster;

public class Milk extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_milk.png";
    }

    @Override
    public String getDescription(int i) {
        return "选择时生效：降低当前游戏" + getValues()[getTier()] + "%的怪物血量增强\n" +
                "同时击杀精英获得的怪物血量惩罚降低" + getValues()[getTier()] + "%" +
                "\n\n“不含三聚氰胺”";
    }

    @Override
    public int[] getValues() {
        return new int[]{20, 25, 30};
    }

    @Override
    public int getWeight() {
        return 30;
    }


    @Override
    public String getName() {
        return "牛奶";
    }

    @Override
    public void onSelected() {
        // only the part of the boost above 100 is reduced
        if (Monster.hpBoost > 100) Monster.hpBoost = Monster.hpBoost - (Monster.hpBoost - 100) * getValues()[getTier()] / 100;
    }
}
