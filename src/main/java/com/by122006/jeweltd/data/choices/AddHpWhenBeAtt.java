/*
 * Choice with draw weight 20 that reports itself as cursed and supplies display data only; its one
 * value, 5, is shown as the HP restored on a 50% roll when damaged.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Choices;

public class AddHpWhenBeAtt extends Choices.Choice {
    @Override
    public String getDescription(int i) {
        return "每当你受到伤害时，50%概率回复" + getValues()[getLevel()] + "点生命值\n\n“体力上升”";
    }

    @Override
    public boolean isCursed() {
        return true;
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getImage() {
        return "choice/choice_addhpwhenbeatt.png";
    }

    @Override
    public String getName() {
        return "旧绷带";
    }

    @Override
    public int[] getValues() {
        return new int[]{5};
    }
}
