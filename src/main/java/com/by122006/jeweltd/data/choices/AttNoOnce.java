/*
 * Declares a three-level, non-consumable choice whose values 1, 3 and 10 go with text saying
 * jewels that attack once per round now attack at a slow rate; its weights are 15, 10 and 2.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class AttNoOnce extends ChoiceManager.Choice {
    @Override
    public int getWeight() {
        int level = getLevel();
        return (new int[]{15, 10, 2})[level];
    }

    @Override
    public int[] getValues() {
        return new int[]{1, 3, 10};
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public String getDescription(int attLevel) {
        return "获得此效果后，每回合只攻击一次的宝石现在会以低攻速攻击\n多次获得叠加不同的攻击速度\n\n“尘封宝石潜能的释放”";
    }

    @Override
    public String getIconPath() {
        return "choice/choice_attnoonce.png";
    }

    @Override
    public String getName() {
        return "潜能释放";
    }
}
