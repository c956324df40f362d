/*
 * Three-level choice that widens each jewel's range by a percentage in apply after the base
 * handling; weights 60, 30 and 10 pair with values 10, 20 and 30.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;
import unnamed.Jewel;

public class AddJewelAttRange extends Choices.Choice {
    @Override
    public void apply(Jewel jewel, int level) {
        super.apply(jewel,level);
        // Same multiply-then-divide order as the damage choice: range 300 at level 20 gives 300 *
        // 120 / 100 = 360.
        jewel.range = jewel.range*(level+100)/100;
    }

    @Override
    public int getWeight() {
        return new int[]{60, 30, 10}[getLevel()];
    }

    @Override
    public String getDescription(int i) {
        return "额外增加所有宝石塔" + getValues()[getLevel()] + "%的攻击距离\n\n“更清晰了”";
    }

    @Override
    public int[] getValues() {
        return new int[]{10, 20, 30};
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public String getImage() {
        return "choice/choice_addjewelattrange.png";
    }

    @Override
    public String getName() {
        return "望远镜";
    }
}
