/*
 * Defines a choice with a single value of 10 and weight 10. It only supplies display text, image
 * and weight, with no game hooks overridden.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class MagicSwords extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_magicswords.png";
    }

    /**
     * The percentage comes from getValues()[getTier()], which needs tier 0 because the array has
     * one entry.
     */
    @Override
    public String getDescription(int i) {
        return "初始拥有范围魔抗降低的宝石\n会额外加成附近的宝石攻击力\n" +
                "对拥有魔力打击的宝石无效\n" +
                "对施法者宝石无效\n" +
                "加成的数值为魔抗基数的" + getValues()[getTier()] + "%\n" +
                "对固定魔抗效果翻倍\n\n" +
                "“闪耀魔法之光”";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }

    @Override
    public int getWeight() {
        return 10;
    }


    @Override
    public String getName() {
        return "魔法剑";
    }
}
