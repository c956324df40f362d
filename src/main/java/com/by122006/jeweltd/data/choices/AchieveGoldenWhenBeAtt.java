/*
 * Choice with draw weight 40 that reports itself as cursed and supplies display data only. Its
 * description shows a gold range of the value to twice the value, 100 to 200 for its single entry.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AchieveGoldenWhenBeAtt extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "每当你收到伤害时，获得"+getValues()[getLevel()]+"-"+getValues()[getLevel()]*2+"金币\n\n“光头恶霸的小金库”";
    }

    @Override
    public boolean isCursed() {
        return true;
    }

    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    public String getImage() {
        return "choice/choice_getmoneywhenbeatt.png";
    }

    @Override
    public String getName() {
        return "小猪储钱罐";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }
}
