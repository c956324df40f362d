/*
 * Three-level choice that raises each jewel's damage by a percentage in apply, after the base
 * Choice handling. Weights 60, 20 and 5 make higher levels rarer, and getValues supplies the 10,
 * 15 and 20 shown in the description.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;
import unnamed.Jewel;

public class AddJewelAttPer extends Choices.Choice {
    @Override
    public void apply(Jewel jewel, int level) {
        super.apply(jewel,level);
        // Multiplying before dividing keeps the percentage: 200 damage at level 15 gives 200 * 115
        // / 100 = 230, whereas (level + 100) / 100 alone is integer 1.
        jewel.damage = jewel.damage*(level+100)/100;
    }

    @Override
    public int getWeight() {
        return new int[]{60, 20, 5}[getLevel()];
    }

    @Override
    public String getDescription(int i) {
        return "额外增加所有宝石塔" + getValues()[getLevel()] + "%的基础攻击力\n" +
                        "\n“巨神的力量融入宝石之中”";
    }

    @Override
    public int[] getValues() {
        return new int[]{10, 15, 20};
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public String getImage() {
        return "choice/choice_addjewelattper.png";
    }

    @Override
    public String getName() {
        return "巨神残铁";
    }
}
