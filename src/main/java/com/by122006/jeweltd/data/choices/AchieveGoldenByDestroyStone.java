/*
 * Choice with draw weight 40, not cursed, supplying display data only. Its description reads
 * getValues()[0] directly rather than by level, so it always shows the range 100 to 200 gold.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AchieveGoldenByDestroyStone extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "每当你摧毁一个石头，会获得"+getValues()[0]+"~"+getValues()[0]*2+"金币\n\n“点石成金”";
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    public String getImage() {
        return "choice/choice_achievegoldenbydestroystone.png";
    }

    @Override
    public String getName() {
        return "黄金石";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
