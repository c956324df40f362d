/*
 * Choice with draw weight 20 that explicitly reports itself as not cursed and only supplies
 * display data. Its one value, 12, is shown as a per-mille chance per destroyed stone, i.e. 1.2%,
 * so getLevel must be 0.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AchieveChoiceWhenDestroyStone extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "每当你摧毁一个石头，你有"+getValues()[getLevel()]+"‰的概率获得一个宝箱\n\n“村口梧桐树下的油纸包”";
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getImage() {
        return "choice/choice_achievechoicewhendestroystone.png";
    }

    @Override
    public String getName() {
        return "铲子";
    }

    @Override
    public int[] getValues() {
        return new int[]{12};
    }
}
