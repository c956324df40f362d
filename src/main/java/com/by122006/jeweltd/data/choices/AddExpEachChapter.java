/*
 * Choice with three levels whose draw weights fall from 15 to 10 to 5, so stronger levels are
 * rarer; it supplies display data only, with values 7, 10 and 12 shown as per-mille experience.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AddExpEachChapter extends Choices.Choice {

    @Override
    public int getWeight() {
        return new int[]{15, 10, 5}[getLevel()];
    }

    @Override
    public String getDescription(int i) {
        return "当获得此效果后:\n每回合结束时，你的所有宝石都会获得" + getValues()[getLevel()] + "‰总经验加成\n\n" +
                "“随着时间过去，我们更强了！”";
    }

    @Override
    public int[] getValues() {
        return new int[]{7, 10, 12};
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public String getImage() {
        return "choice/choice_addexpeachchapter.png";
    }

    @Override
    public String getName() {
        return "身经百战";
    }
}
